/*
 * Wraps an InputStream as a RequestInputStream with a recorded length, and forwards every stream
 * call to the wrapped stream. Factories build instances from a byte array, any stream, a
 * DiskLruCache entry or a local file. They return null when the input is empty or cannot be
 * opened. toBytes reads the whole content through a pooled buffer and then resets, so the stream
 * can be read again. The disk-cache and file subclasses implement reset by reopening their source
 * rather than rewinding a mark.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import com.alibaba.doraemon.request.RequestInputStream;

import image.ByteArrayPool;
import image.DiskLruCache;
import image.PooledByteArrayOutputStream;
import image.RequestEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用作图片转化的
 * Note:需要自己控制close,注意防止泄露
 */
public class OutInputStream extends RequestInputStream {

    /**
     * Size requested from the pool for the toBytes copy buffer, and the buffer size of the
     * disk-cache and file streams.
     */
    public static final int MAX_BUFFER_STREAM_SIZE = 1024;

    // 8K
    public static final int MaxBufferedSize = 8 * 1024;
    protected InputStream mInputStream = null;
    protected int mLength;
    /**
     * Buffer pool taken from the RequestEnvironment singleton at construction; toBytes both
     * borrows and returns its buffers here.
     */
    private final ByteArrayPool mPool;
    /**
     * 禁止构造,只能采用包内创建的方式
     */
    protected OutInputStream(){
        this(null, 0);
    }

    /**
     * 禁止构造,只能采用包内创建的方式
     */
    protected OutInputStream(InputStream stream, int len){
        mInputStream = stream;
        mLength = len;
        mPool = RequestEnvironment.getInstance(null).getBufferPool();
    }

    @Override
    public byte[] toBytes() {
        byte[] value = null;
        PooledByteArrayOutputStream pbaos = new PooledByteArrayOutputStream(mPool, mLength);
        byte[] buf = null;
        try{
            // Marks the current position with the recorded length as read limit so that reset in
            // finally can rewind to it. The subclasses instead reopen from byte 0.
            mark(mLength);
            buf = mPool.getBuffer(MAX_BUFFER_STREAM_SIZE);
            int length;
            while ((length = read(buf)) != -1) {
                pbaos.write(buf, 0, length);
            }
            // If reading fails, value stays null, but the buffer is still returned and the stream
            // still reset in finally.
            value = pbaos.toByteArray();
        } catch (IOException e){
            e.printStackTrace();
        } finally{
            mPool.returnBuffer(buf);
            try {
                reset();
                pbaos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Do Not close the stream
     */
    public static OutInputStream fromBytes(byte[] data){
        // Null or empty arrays give null; otherwise the recorded length is the array length.
        OutInputStream stream = null;
        if(data != null && data.length > 0) {
            ByteArrayInputStream baos = new ByteArrayInputStream(data);
            stream = new OutInputStream(baos, data.length);
        }
        return stream;
    }


    /**
     * Need close the stream when the Instance Will Recycling
     */
    public static OutInputStream fromInputStream(InputStream stream, long length){
        OutInputStream instance = null;
        if(stream != null){
            // Streams without mark support are wrapped so that toBytes can reset them. The buffer
            // size is length cast to int, or MaxBufferedSize when that is not positive (for
            // example, an unknown length of -1 or 0).
            if(!stream.markSupported()) {
                int bufferSize = (int)length > 0 ? (int)length : MaxBufferedSize;
                instance = new OutInputStream(new BufferedInputStream(stream, bufferSize), (int)length);
            } else {
                // Streams that support mark are used as they are; the long length is truncated to
                // int for mLength.
                instance = new OutInputStream(stream, (int)length);
            }
        }
        return instance;
    }

    public static OutInputStream fromDiskLruCache(String cacheKey){
        OutInputStream instance = null;
        if(!TextUtils.isEmpty(cacheKey)){
            instance = new DiskCacheInputStream(cacheKey);
            // A missing cache, a missing entry or a failed open leaves mInputStream null, and such
            // an instance is dropped so callers get null.
            if(instance.mInputStream == null){
                instance = null;
            }
        }
        return instance;
    }

    public static OutInputStream fromLocalFile(String filePath){
        OutInputStream instance = null;
        if(!TextUtils.isEmpty(filePath)){
            File file = new File(filePath);
            // The file must exist. If it cannot be opened, the constructor leaves mInputStream
            // null and the instance is dropped.
            if(file.exists()){
                instance = new LocalFileInputStream(file);
                if(instance.mInputStream == null){
                    instance = null;
                }
            }
        }
        return instance;
    }

    @Override
    public int length() {
        // For fromInputStream this is the caller's length and may be zero or negative; for the
        // subclasses it is refreshed on each reopen.
        return mLength;
    }

    @Override
    public int read() throws IOException {
        // Every stream method forwards to mInputStream, which the subclasses swap for a fresh
        // stream on reset.
        return mInputStream.read();
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        mInputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mInputStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return mInputStream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public synchronized void reset() throws IOException {
        mInputStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    /**
     * Reads the value at index 0 of a DiskLruCache snapshot. reset closes the current stream and
     * opens a new snapshot, so reading restarts at the first byte whatever was marked.
     */
    static class DiskCacheInputStream extends OutInputStream {

        private final String cacheKey;

        public DiskCacheInputStream(String cacheKey) {
            this.cacheKey = cacheKey;
            try {
                reloadSnapshot();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void reset() throws IOException {
            reloadSnapshot();
        }

        /**
         * The old stream is closed and the state cleared first, so a cache entry that has gone
         * leaves mLength 0 and mInputStream null.
         */
        private void reloadSnapshot() throws IOException {
            if(mInputStream != null){
                mInputStream.close();
                mInputStream = null;
                mLength = 0;
            }
            RequestEnvironment instance = RequestEnvironment.getInstance(null);
            DiskLruCache lruCache = instance.getDiskCache();
            if(lruCache != null){
                DiskLruCache.Snapshot snapshot = lruCache.openSnapshot(cacheKey);
                if(snapshot != null){
                    // Length of the value at index 0, truncated to int.
                    mLength = (int)snapshot.getLength(0);
                    mInputStream = new BufferedInputStream(snapshot.getInputStream(0), MAX_BUFFER_STREAM_SIZE);
                }
            }
        }

    }

    /**
     * Streams a local file; reset closes the stream and reopens the file from its start.
     */
    static class LocalFileInputStream extends OutInputStream {

        private final File file;

        public LocalFileInputStream(File file){
            this.file = file;
            try {
                reloadFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void reset() throws IOException {
            reloadFile();
        }

        private void reloadFile() throws IOException {
            if(mInputStream != null){
                mInputStream.close();
                mInputStream = null;
                mLength = 0;
            }
            // The length is read again on every reopen. mLength is set before the FileInputStream
            // is created, so if opening throws, mLength keeps the file length while mInputStream
            // stays null.
            mLength = (int)file.length();
            mInputStream = new BufferedInputStream(new FileInputStream(file), MAX_BUFFER_STREAM_SIZE);
        }

    }
}
