package image;

import com.alibaba.doraemon.request.RequestInputStream;

import java.util.HashMap;
import java.util.Map;

/**
 * get returns null on a miss. put adds or replaces the entry for the key.
 */
interface CacheStore {
    /**
     * Retrieves an entry from the cache.
     *
     * @param key Cache key
     * @return An Entry or null in the event of a cache miss
     */
    Entry get(String key);

    /**
     * Adds or replaces an entry to the cache.
     *
     * @param key   Cache key
     * @param entry Data to store and metadata for cache coherency, TTL, etc.
     */
    void put(String key, Entry entry);
    /**
     * Represents a cache entry.
     */
    public static class Entry {

        /**
         * Stream over the cached body; DoraemonCacheStore sets a new one on every read.
         */
        public RequestInputStream data;
        /**
         * ETag for cache coherence.
         */
        public String etag;

        public String type;
        /**
         * Date of this response as reported by the server.
         */
        public long serverDate;

        /**
         * TTL for this record.
         */
        public long ttl;

        /**
         * Soft TTL for this record.
         */
        public long softTtl;

        /**
         * Response headers of the cached record.
         */
        public Map<String, String> headers = new HashMap<String, String>();

        /**
         * True if the entry is expired.
         */
        public boolean isExpired() {
            // ttl is an absolute epoch-millisecond deadline, not a duration; e.g. now + 60000
            // stays valid for one minute. An entry with ttl 0 is always expired.
            return this.ttl < System.currentTimeMillis();
        }

        /**
         * True if a refresh is needed from the original data source.
         */
        public boolean isSoftExpired() {
            // Same absolute-time rule as ttl. CacheDispatcher still delivers a soft-expired entry
            // but then asks for a fetch.
            return this.softTtl < System.currentTimeMillis();
        }
    }
}
