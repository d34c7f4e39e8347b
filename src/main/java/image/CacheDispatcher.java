package image;

import java.io.IOException;

/**
 * Resolves requests from the cache and posts any deliverable cached response to the caller.
 */
public class CacheDispatcher {

    /**
     * Looks up the request in the cache and delivers a cached response if one is available.
     * @param request
     * @return true if the request was fully handled (canceled or served from a fresh cache entry),
     *         false if it still has to be fetched.
     */
    public static boolean processCacheRequest(Request2<?> request, CacheStore store, ResponseDelivery delivery) {
        request.addMarker("cache-queue-take");
        // Stays true only for a canceled request or a fresh, successful hit. Every other path sets
        // false so the caller fetches.
        boolean handled = true;

        // If the request has been canceled, don't bother dispatching it.
        if (request.isCanceled()) {
            request.finish("cache-discard-canceled");
        } else {
            // Attempt to retrieve this item from cache.
            CacheStore.Entry entry = store.get(request.getCacheKey());
            if (entry == null) {
                request.addMarker("cache-miss");
                handled = false;
            } else if (entry.isExpired()) {
                // The expired entry is never parsed, so its stream is closed here. A close failure
                // is only logged.
                if(entry.data != null) {
                    try {
                        entry.data.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                request.addMarker("cache-hit-expired");
                handled = false;
            } else {
                request.addMarker("cache-hit");
                // We have a cache hit; parse its data for delivery back to the request.
                Response2<?> response = request.parseResponse(new CachedResponseData(entry.data, entry.headers, entry.type));
                request.addMarker("cache-hit-parsed");
                if (!entry.isSoftExpired() && response != null && response.isSuccess()) {
                    delivery.postResponse(request, response);
                } else {
                    // Soft-expired hit or unusable response: deliver it as an intermediate
                    // response and report that the request still has to be fetched.
                    request.addMarker("cache-hit-refresh-needed");
                    if (response != null) {
                        // Marked intermediate because returning false means a fetched response
                        // follows for the same request.
                        response.intermediate = true;
                    }
                    // Posted even when the parse returned null.
                    delivery.postResponse(request, response);
                    handled = false;
                }
            }
        }
        return handled;
    }
}
