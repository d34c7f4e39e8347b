package image;

import com.alibaba.doraemon.DoraemonLog;

/**
 * The request engine's side of a request: its cache key, how to read a cached answer, and where
 * the answer goes. Markers trace the request's way through the engine in the debug log.
 */
public abstract class Request2<T> {
    private volatile boolean canceled = false;

    public void addMarker(String tag) {
        DoraemonLog.d("Request", tag + " " + getCacheKey());
    }

    public void finish(String tag) {
        addMarker(tag);
    }

    protected void markCanceled() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public abstract String getCacheKey();

    /**
     * The answer made from a cache entry; null when the entry cannot be used.
     */
    public abstract Response2<T> parseResponse(CachedResponseData data);

    protected abstract void deliverResponse(T response);

    protected abstract void deliverError(RequestError error);
}
