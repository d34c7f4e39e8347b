package app.auth;

import java.io.IOException;

/**
 * Reads the big-endian primitives of a packed stream, one after another.
 */
public interface Unpacker {

    boolean hasMore();

    int read(byte[] b, int off, int len) throws IOException;

    byte readByte() throws IOException;

    void advance();

    short getShort() throws IOException;

    int getInt() throws IOException;

    long getLong() throws IOException;

    float getFloat() throws IOException;

    double getDouble() throws IOException;

    void close() throws IOException;
}
