/*
 * Byte sink for an encoder that can be flushed and closed. write and writeByte send raw ranges and
 * single bytes, and each writeKeyed overload sends a one-byte key together with a value of the
 * given primitive type.
 */
package app.auth;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Output extends Closeable, Flushable {
    /**
     * Writes len bytes of b, starting at off.
     */
    void write(byte[] b, int off, int len) throws IOException;

    void writeByte(byte value) throws IOException;

    void writeKeyed(byte key, byte value) throws IOException;

    void writeKeyed(byte key, short value) throws IOException;

    void writeKeyed(byte key, int value) throws IOException;

    void writeKeyed(byte key, long value) throws IOException;

    void writeKeyed(byte key, float value) throws IOException;

    void writeKeyed(byte key, double value) throws IOException;
}
