/*
 * Holds a data payload and a description as byte arrays and returns them through the CacheEntity
 * getters.
 */
package image;

import com.alibaba.doraemon.cache.CacheEntity;

public class SimpleCacheEntity implements CacheEntity {

    private byte[] data;
    private byte[] description;

    /**
     * Stores the caller's arrays without copying, so later changes to them show through the
     * getters.
     */
    public SimpleCacheEntity(byte[] data, byte[] description) {
        this.data = data;
        this.description = description;
    }

    @Override
    public byte[] getCacheData() {
        return data;
    }

    @Override
    public byte[] getCacheDescription() {
        return description;
    }
}
