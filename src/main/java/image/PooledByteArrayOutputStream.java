/*
 * Collects written bytes in arrays borrowed from a ByteArrayPool. When an array fills up, it swaps
 * in a pooled array twice the needed size. On close it hands the last array back to the pool.
 */
package image;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffers come from a ByteArrayPool and go back to it on close.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        buf = pool.getBuffer(Math.max(size, 256));
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public void close() {
        pool.returnBuffer(buf);
        buf = new byte[0];
    }

    private void ensureCapacity(int len) {
        if (count + len > buf.length) {
            // The request doubles the needed size: with count 200 and len 100 it asks for 600, so
            // steady small writes rarely grow again. The old bytes are copied before the old array
            // goes back to the pool.
            byte[] bigger = pool.getBuffer((count + len) * 2);
            System.arraycopy(buf, 0, bigger, 0, count);
            pool.returnBuffer(buf);
            buf = bigger;
        }
    }
}
