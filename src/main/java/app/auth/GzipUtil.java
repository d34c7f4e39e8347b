/*
 * Compresses and decompresses whole byte arrays in memory with the JDK gzip streams, copying
 * through an 8192-byte buffer.
 */
package app.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        byte[] buf = new byte[8192];
        int size;
        while ((size = in.read(buf)) != -1)
            gzip.write(buf, 0, size);
        // finish writes the remaining compressed data and the gzip trailer before the bytes are
        // taken from out.
        gzip.finish();
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Input that is not gzip data fails with an IOException from the GZIPInputStream constructor,
     * before any output is produced.
     */
    public static byte[] gunzip(byte[] bytes) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int size;
        while ((size = in.read(buf)) != -1)
            out.write(buf, 0, size);
        in.close();
        return out.toByteArray();
    }

}
