package image;

import android.content.Context;

/**
 * What all requests of the request engine share: the buffer pool and the disk cache reader.
 */
public class RequestEnvironment {
    private static RequestEnvironment instance;

    private final ByteArrayPool bufferPool = new ByteArrayPool(64 * 1024);
    private final DiskLruCache diskCache = new DiskLruCache();

    private RequestEnvironment() {
    }

    /**
     * context may be null.
     */
    public static synchronized RequestEnvironment getInstance(Context context) {
        if (instance == null) {
            instance = new RequestEnvironment();
        }
        return instance;
    }

    public ByteArrayPool getBufferPool() {
        return bufferPool;
    }

    public DiskLruCache getDiskCache() {
        return diskCache;
    }
}
