/*
 * Reads encoded values from an InputStream while counting the bytes taken, so hasMore can stop at
 * the input size the caller declared. read and readByte count their bytes at once. Fixed-size
 * numbers go through an 8-byte scratch buffer read big-endian, and their bytes are counted only
 * when advance is called.
 */
package app.auth;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamUnpacker implements Unpacker {

    private final InputStream in;
    private int consumed = 0;
    /**
     * The caller's bound on bytes to read, which hasMore compares against consumed.
     */
    private int limit = 0;

    private byte[] buffer;
    private ByteBuffer byteBuffer;
    /**
     * Bytes now in buffer that have not yet been added to consumed.
     */
    private int pending;

    public StreamUnpacker(InputStream in, int maxInBytes) {
        this.in = in;
        this.buffer = new byte[8];
        this.byteBuffer = ByteBuffer.wrap(this.buffer);
        this.pending = 0;
        this.limit = maxInBytes;
    }

    public boolean hasMore() {
        return this.consumed < this.limit;
    }

    /**
     * Blocks until exactly len bytes have arrived, looping over short reads. If the stream ends
     * first, it throws EOFException even though part of b may already be filled.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int remain = len;

        while (remain > 0) {
            int n = this.in.read(b, off, remain);
            if (n <= 0) {
                throw new EOFException();
            }

            this.addConsumed(n);
            remain -= n;
            off += n;
        }

        return len;
    }

    public byte readByte() throws IOException {
        int n = this.in.read();
        if (n < 0) {
            throw new EOFException();
        } else {
            this.incrementConsumed();
            return (byte) n;
        }
    }

    /**
     * Call this after each getShort, getInt or similar call so the value's bytes are counted and
     * the next one fills from position 0. Without it, pending stays large enough that the next
     * fill reads nothing and the old bytes are decoded again.
     */
    public void advance() {
        this.addConsumed(this.pending);
        this.pending = 0;
    }

    /**
     * Reads until the first len bytes of buffer are present, keeping whatever is already there.
     * For example, after getInt pending is 4, so a getShort with no advance in between reads no
     * new bytes.
     */
    private void fill(int len) throws IOException {
        while (this.pending < len) {
            int n = this.in.read(this.buffer, this.pending, len - this.pending);
            if (n < 0) {
                throw new EOFException();
            }

            this.pending += n;
        }

    }

    /**
     * ByteBuffer is big-endian by default, so the bytes 0x01 0x02 give 258.
     */
    public short getShort() throws IOException {
        this.fill(2);
        return this.byteBuffer.getShort(0);
    }

    public int getInt() throws IOException {
        this.fill(4);
        return this.byteBuffer.getInt(0);
    }

    public long getLong() throws IOException {
        this.fill(8);
        return this.byteBuffer.getLong(0);
    }

    public float getFloat() throws IOException {
        this.fill(4);
        return this.byteBuffer.getFloat(0);
    }

    public double getDouble() throws IOException {
        this.fill(8);
        return this.byteBuffer.getDouble(0);
    }

    protected final void addConsumed(int size) {
        this.consumed += size;
    }

    protected final void incrementConsumed() {
        ++this.consumed;
    }

    public void close() throws IOException {
        this.in.close();
    }
}
