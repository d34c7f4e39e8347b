package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the request engine's cached answers (the CACHE artifact) as snapshots: value 0 is the
 * body, value 1 its description.
 */
public class DiskLruCache {

    /**
     * Null when nothing is cached under the key.
     */
    public Snapshot openSnapshot(String key) {
        CacheEntity entity = ((Cache) Doraemon.getArtifact("CACHE")).read(key);
        return entity == null ? null : new Snapshot(entity.getCacheData(), entity.getCacheDescription());
    }

    public static class Snapshot {
        private final byte[][] values;

        Snapshot(byte[]... values) {
            this.values = values;
        }

        public long getLength(int index) {
            return values[index] == null ? 0 : values[index].length;
        }

        public InputStream getInputStream(int index) {
            return new ByteArrayInputStream(values[index] == null ? new byte[0] : values[index]);
        }
    }
}
