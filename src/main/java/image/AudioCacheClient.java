/*
 * Links the request engine's cache hooks to the AUDIOCACHE artifact: onSaveData stores a response
 * body under the request's cache key, and onReadData turns a stored entry back into a response.
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;

/**
 * Keeps audio in AUDIOCACHE under the request's cache key (its url), as update2RemoteUrl does for
 * recordings: the bare bytes, no description.
 */
public class AudioCacheClient implements CacheClient {

    @Override
    public boolean onSaveData(Response response, Request request) {
        RequestInputStream body = response.getResponseBody();
        byte[] bytes = body == null ? null : body.toBytes();
        // A missing or empty body is not written, and false is returned.
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        return ((Cache) Doraemon.getArtifact("AUDIOCACHE")).write(request.getCacheKey(), bytes, null);
    }

    @Override
    public Response onReadData(Request request) {
        CacheEntity entity = ((Cache) Doraemon.getArtifact("AUDIOCACHE")).read(request.getCacheKey());
        // Null on a miss; a hit becomes a status-200 success with no headers, since no description
        // was stored.
        return entity == null ? null : new CachedResponseData(OutInputStream.fromBytes(entity.getCacheData()), null, null);
    }
}
