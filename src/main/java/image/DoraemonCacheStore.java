/*
 * Adapts the "CACHE" artifact to CacheStore by storing each entry's body as the cached data and
 * its metadata as a JSON description beside it. put turns the metadata into JSON through
 * serializeEntry and writes it with the body bytes; get reads both back, rebuilds the metadata
 * through parseEntry and wraps the body bytes in a stream.
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.request.OutInputStream;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DoraemonCacheStore implements CacheStore {

  Cache cache = null;

  public DoraemonCacheStore() {
    this.cache = (Cache) Doraemon.getArtifact("CACHE");
  }

  @Override
  public Entry get(String key) {
    Entry ret = null;
    CacheEntity entity = this.cache.read(key);
    // Only an absent cache record yields null; a missing or unparsable description still produces
    // an Entry with ttl 0, which isExpired then reports as expired.
    if (entity != null) {
      byte[] description = entity.getCacheDescription();
      // Decoded with the platform default charset, matching the getBytes() call in put.
      ret = parseEntry(description != null ? new String(description) : null);
      if (ret == null) {
        ret = new Entry();
      }
      ret.data = OutInputStream.fromBytes(entity.getCacheData());
    }

    return ret;
  }

  @Override
  public void put(String key, Entry entry) {
    String json = serializeEntry(entry);
    byte[] description = null;
    // Empty or failed serialization is written as a null description, which get treats like
    // unparsable metadata.
    if (json != null && json.length() > 0) {
      description = json.getBytes();
    }
    byte[] data = null;
    if (entry.data != null) {
      data = entry.data.toBytes();
    }

    this.cache.write(key, data, description);
  }

  private String serializeEntry(Entry entry) {
    String ret = null;
    if (entry != null) {
      JSONObject jo = null;
      try {
        jo = new JSONObject();
        // An empty etag is left out; parseEntry's optString then reads it back as an empty string.
        if (entry.etag != null && entry.etag.length() > 0) {
          jo.put("etag", entry.etag);
        }
        jo.put("serverdate", entry.serverDate);
        jo.put("ttl", entry.ttl);
        jo.put("softttl", entry.softTtl);
        // With org.json, a null type removes the key, so parseEntry falls back to "datacache".
        jo.put("cachedcontenttype", entry.type);
        if (entry.headers != null && !entry.headers.isEmpty()) {
          JSONObject headers = new JSONObject();
          Set<Map.Entry<String, String>> nodes = entry.headers.entrySet();
          for(Map.Entry<String, String> node : nodes) {
            headers.put(node.getKey(), node.getValue());
          }
          jo.put("headers", headers);
        }
        ret = jo.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return ret;
  }

  public Entry parseEntry(String json) {
    Entry ret = null;
    JSONObject jo = null;
    if (json != null && json.length() > 0) {
      try {
        jo = new JSONObject(json);
        // Created only after the JSON parses, so malformed text leaves ret null.
        ret = new Entry();
        ret.etag = jo.optString("etag");
        // Absent numeric keys read back as 0.
        ret.serverDate = jo.optLong("serverdate");
        ret.ttl = jo.optLong("ttl");
        ret.softTtl = jo.optLong("softttl");
        ret.type = jo.optString("cachedcontenttype", "datacache");

        // Headers are only written when present.
        JSONObject headers = jo.optJSONObject("headers");

        if (headers != null) {
          for (final Iterator<?> it = headers.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            ret.headers.put(key, headers.optString(key));
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return ret;
  }

  public void setCacheDir(String cacheDir) {
    this.cache.setCacheDir(cacheDir);
  }
}
