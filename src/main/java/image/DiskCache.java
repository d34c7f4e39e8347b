/*
 * Every public method is synchronized on the instance and first calls open, which builds the index
 * lazily. write appends a record at the end of the file; trim may then evict entries and compact,
 * and compact moves records and updates their offsets in the index. Record offsets are positions
 * in the current file, so the file and the index change together under the lock.
 */
package image;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store behind CacheImpl: all entries of one cache in a single file, as appended records
 * (flag 1, key, description, data) and removals (flag 0, key). An index in memory, rebuilt from the
 * file on first use after close, keeps the entries least recently used first; past maxBytes the
 * oldest go, and the file is rewritten with the live entries only. One instance serves each path.
 */
public class DiskCache {

    public static class Entry {
        public byte[] data;
        public byte[] description;
    }

    /**
     * Where a live record sits: start is its offset, headerLength covers the flag byte and the
     * encoded key, and size is the whole record, including both length-prefixed blobs.
     */
    private static class Record {
        long start;
        int headerLength;
        long size;
    }

    /**
     * One instance per path, so callers sharing a path share its index and file handle; guarded by
     * the static synchronized create.
     */
    private static final Map<String, DiskCache> caches = new HashMap<String, DiskCache>();

    private final File file;
    private final long maxBytes;
    private RandomAccessFile store;
    /**
     * Kept in access order, so gets and writes move a key to the end and iteration starts with the
     * least recently used.
     */
    private LinkedHashMap<String, Record> index;
    private long liveBytes;

    private DiskCache(File file, long maxBytes) {
        this.file = file;
        this.maxBytes = maxBytes;
    }

    /**
     * Null when the file's directory cannot be made.
     */
    public static synchronized DiskCache create(String path, int maxBytes) {
        // A later call for an existing path returns the first instance, which keeps the maxBytes
        // it was made with.
        DiskCache cache = caches.get(path);
        if (cache == null) {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            cache = new DiskCache(file, maxBytes);
            caches.put(path, cache);
        }
        return cache;
    }

    public synchronized Entry get(String key) {
        try {
            open();
            Record record = index.get(key);
            if (record == null) {
                return null;
            }
            // Skips the flag and key; the blobs follow in the order write puts them, description
            // first.
            store.seek(record.start + record.headerLength);
            Entry entry = new Entry();
            entry.description = readBytes();
            entry.data = readBytes();
            return entry;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean write(String key, byte[] data, byte[] description) {
        try {
            open();
            // The record is built in memory first so the header length can be measured and the
            // whole record goes out in one write.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeUTF(key);
            // Flag byte, two-byte length and key bytes: for key "abc" this is 1 + 2 + 3 = 6.
            int headerLength = out.size();
            writeBytes(out, description);
            writeBytes(out, data);
            Record record = new Record();
            // Appended at the current end of the file; an older record for the same key stays
            // there as dead bytes until compact.
            record.start = store.length();
            record.headerLength = headerLength;
            record.size = out.size();
            store.seek(record.start);
            store.write(bytes.toByteArray());
            Record old = index.remove(key);
            if (old != null) {
                liveBytes -= old.size;
            }
            index.put(key, record);
            liveBytes += record.size;
            trim();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean remove(String key) {
        try {
            open();
            Record record = index.remove(key);
            if (record == null) {
                return false;
            }
            liveBytes -= record.size;
            // A removal marker is appended so that open, reading the file later, also drops the
            // key; markers only go away when a later write's trim compacts.
            store.seek(store.length());
            store.writeByte(0);
            store.writeUTF(key);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized long getCacheSize() {
        try {
            open();
            // Live bytes, headers included; the file itself can be larger while dead records
            // remain.
            return liveBytes;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public synchronized boolean clear() {
        try {
            open();
            store.setLength(0);
            index.clear();
            liveBytes = 0;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets go of the file; the next call reads it again.
     */
    public synchronized void close() {
        if (store != null) {
            try {
                store.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            store = null;
            index = null;
        }
    }

    private void open() throws IOException {
        if (store != null) {
            return;
        }
        index = new LinkedHashMap<String, Record>(16, 0.75f, true);
        liveBytes = 0;
        long position = 0;
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                while (true) {
                    Record record = new Record();
                    record.start = position;
                    int flag = in.read();
                    if (flag < 0) {
                        break;
                    }
                    String key = in.readUTF();
                    // Recomputed from the key rather than stored, and it matches the header length
                    // that write measured.
                    record.headerLength = 1 + 2 + utfLength(key);
                    // Any flag other than 1 is read as a removal with no body; for a null
                    // description and 10 data bytes the body is 4 + (4 + 10) = 18.
                    long body = flag == 1 ? skipBytes(in) + skipBytes(in) : 0;
                    // A later record or removal for the same key supersedes the earlier one, so
                    // the earlier bytes leave liveBytes.
                    Record old = index.remove(key);
                    if (old != null) {
                        liveBytes -= old.size;
                    }
                    if (flag == 1) {
                        record.size = record.headerLength + body;
                        index.put(key, record);
                        liveBytes += record.size;
                        position += record.size;
                    } else {
                        position += record.headerLength;
                    }
                }
            } catch (EOFException e) {
                // a record cut short by a crash: it is dropped below
            } finally {
                in.close();
            }
        }
        store = new RandomAccessFile(file, "rw");
        // position only advances past complete records, so a trailing partial record is cut off
        // here.
        store.setLength(position);
    }

    /**
     * Drops the least recently used entries past maxBytes, then rewrites the file once it holds
     * more dead records than live ones.
     */
    private void trim() throws IOException {
        boolean evicted = false;
        Iterator<Map.Entry<String, Record>> it = index.entrySet().iterator();
        // Evicts from the front of the access order: with maxBytes 100 and entries of 60 then 50
        // bytes, the 60-byte one goes and 50 remain.
        while (liveBytes > maxBytes && it.hasNext()) {
            liveBytes -= it.next().getValue().size;
            it.remove();
            evicted = true;
        }
        // Without eviction it needs the file above twice the live bytes, e.g. a 300-byte file
        // holding 120 live bytes.
        if (evicted || store.length() > liveBytes * 2) {
            compact();
        }
    }

    private void compact() throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        RandomAccessFile out = new RandomAccessFile(temp, "rw");
        try {
            out.setLength(0);
            // Copies records in index order and points each Record at its new offset, so removal
            // markers and superseded records are left behind.
            for (Record record : index.values()) {
                byte[] bytes = new byte[(int) record.size];
                store.seek(record.start);
                store.readFully(bytes);
                record.start = out.getFilePointer();
                out.write(bytes);
            }
        } finally {
            out.close();
        }
        store.close();
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
        store = new RandomAccessFile(file, "rw");
    }

    private byte[] readBytes() throws IOException {
        int length = store.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        store.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static long skipBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // DataInputStream.skipBytes may skip fewer bytes than asked, and 0 means the stream ended;
        // that is reported as EOF, so open treats the record as cut short.
        for (int left = length; left > 0; ) {
            int skipped = in.skipBytes(left);
            if (skipped <= 0) {
                throw new EOFException();
            }
            left -= skipped;
        }
        // Counts the 4-byte length plus the blob; a null blob, stored as -1, counts 4.
        return 4 + Math.max(length, 0);
    }

    private static int utfLength(String key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(key);
        // writeUTF prefixes two length bytes, which are removed here, leaving the key's modified
        // UTF-8 byte count.
        return bytes.size() - 2;
    }
}
