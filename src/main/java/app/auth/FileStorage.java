/*
 * Saves and reads one whole file as a byte array, with StreamUtil doing the stream work. Both
 * methods treat a null file as a no-op: save returns false and read returns null.
 */
package app.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage {
    Logger logger = LoggerRegistry.getLogger();
    File file;

    protected FileStorage(File file) {
        this.file = file;
    }

    /**
     * Creates the file when missing; opening the output stream then truncates it, so each save
     * replaces the old content. Returns true only when no IOException escapes the write, and an
     * IOException is logged and yields false.
     */
    public boolean save(byte[] bytes) {
        boolean success = false;
        if (file != null) {
            try {
                if (!file.exists())
                    file.createNewFile();
                FileOutputStream os = new FileOutputStream(file);
                try {
                    StreamUtil.write(bytes, os);
                } finally {
                    StreamUtil.close(os);
                }
                success = true;
            } catch (IOException e) {
                logger.errorWithCause("save file error", e);
            }
        }
        return success;
    }

    /**
     * Returns null when the file is null or absent, and also when reading fails, since the
     * IOException is dropped.
     */
    public byte[] read() {
        byte[] bytes = null;
        if (file != null && file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                try {
                    bytes = StreamUtil.readAll(is);
                } finally {
                    StreamUtil.close(is);
                }
            } catch (IOException e) {
            }
        }
        return bytes;
    }
}
