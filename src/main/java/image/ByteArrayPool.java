package image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Byte array pool used to minimize memory allocations.
 */
public class ByteArrayPool {

    /** Orders buffers by their length. */
    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Array lengths are never negative, so this difference cannot overflow.
            return lhs.length - rhs.length;
        }
    };

    /** The maximum size of the pool, in bytes. */
    private final int sizeLimit;
    /** The pooled buffers in the order they were returned. */
    private List<byte[]> insertionOrder = new LinkedList<byte[]>();
    /** The pooled buffers sorted by length. */
    private List<byte[]> sizeSorted = new ArrayList<byte[]>(64);
    /** The total amount of memory currently in the pool */
    private int totalSize = 0;

    /** Construct a new byte array pool with the given memory threshold.
     * @param sizeLimit
     *            The maximum size of the pool, in bytes.
     */
    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Returns a buffer of at least the given len if one is available, and allocates a new one otherwise.
     * @param len
     *            the buffer length to retrieve.
     *
     * @return a byte[] buffer
     */
    public synchronized byte[] getBuffer(int len) {
        byte[] buf = null;
        // The list is sorted by ascending length, so the first fit is the smallest buffer of at
        // least len. It may be longer than asked, e.g. a 128-byte array for len 100.
        for (int i = 0; i < sizeSorted.size(); i++) {
            buf = sizeSorted.get(i);
            if (buf.length >= len) {
                totalSize -= buf.length;
                sizeSorted.remove(i);
                // Arrays compare by identity, so only this exact buffer is removed.
                insertionOrder.remove(buf);
                return buf;
            }
        }

        // Fresh buffers are not counted in totalSize until they are returned.
        buf = new byte[len];
        return buf;
    }

    /**
     * Returns a buffer to the pool, throwing away old buffers if the pool would exceed its allotted
     * size.
     *
     * @param buf
     *            the buffer to return to the pool.
     */
    public synchronized void returnBuffer(byte[] buf) {
        // A buffer larger than the whole limit is dropped instead of evicting every other buffer.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }

        insertionOrder.add(buf);
        // When no equal length exists, binarySearch returns -(insertion point) - 1, e.g. -3
        // becomes index 2. Either way ascending order is kept.
        int pos = Collections.binarySearch(sizeSorted, buf, SIZE_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        sizeSorted.add(pos, buf);
        totalSize += buf.length;
        trim();
    }

    /** Trims the pool to keep the total pool size within the limit. */
    private synchronized void trim() {
        // Evicts the oldest returned buffers first, whatever their size.
        while (totalSize > sizeLimit) {
            byte[] buf = insertionOrder.remove(0);
            sizeSorted.remove(buf);
            totalSize -= buf.length;
        }
    }
}
