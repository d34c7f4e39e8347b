/*
 * Whole-buffer writes, reads to end of stream and null-tolerant closing for small streams.
 */
package app.auth;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-stream reads and writes for small files and buffers.
 */
public class StreamUtil {

    public static void write(byte[] bytes, OutputStream out) throws IOException {
        out.write(bytes);
        // Flushes so that a buffered stream passes the bytes on; the stream is left open.
        out.flush();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads 4096-byte chunks until read returns -1; an empty stream gives an empty array.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Like close, but a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException e) {
        }
    }
}
