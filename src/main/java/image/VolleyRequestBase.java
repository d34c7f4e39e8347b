/*
 * Runs one HTTP GET as a Request2 on a pool thread. perform() checks cancellation, then a cache
 * (the caller's CacheClient, or the HTTP cache through CacheDispatcher), then performNetwork with
 * its timeout retries. It stores a cacheable success and passes the Response2 to the shared
 * ResponseDelivery, which calls deliverResponse or deliverError. The builder-style setters are
 * meant to be called before start(). The tags map is synchronized, so tags can be set and read
 * from different threads.
 */
package image;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.InnerRequestListener;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.threadpool.Thread;

import org.apache.http.client.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request engine behind the REQUEST artifact. start() runs the request on the THREAD pool, in
 * its group and at its priority: a request with a CacheClient asks it first and gives it every
 * successful answer; one without uses the HTTP cache (the CACHE artifact, through
 * DoraemonCacheStore), which keeps answers for as long as their Cache-Control max-age or Expires
 * header allows. Otherwise it GETs the url, trying again after a timeout as DefaultRetryPolicy
 * says. The answer, or the failure with its description, goes to the ResponseReceiver on the pool
 * thread.
 */
public class VolleyRequestBase extends Request2<Response> implements Request {
    /**
     * States sent to InnerRequestListener.onRequestStateListener: START just before the network
     * fetch, FINISH when an answer is delivered, FAILED when an error is delivered.
     */
    public static final int STATE_START = 1;
    public static final int STATE_FINISH = 3;
    public static final int STATE_FAILED = 4;

    /**
     * A single delivery object serves every request; it holds no state and delivers on the calling
     * thread.
     */
    private static final ResponseDelivery delivery = new ResponseDelivery();

    private String requestUrl;
    private String cacheKey;
    private String groupName;
    private Priority priority = Priority.NORMAL;
    private final Map<Integer, Object> tags = Collections.synchronizedMap(new HashMap<Integer, Object>());
    private CacheClient cacheClient;
    private ResponseReceiver responseReceiver;
    private InnerRequestListener requestListener;
    /**
     * Each request gets its own DefaultRetryPolicy, whose timeout and retry count govern
     * performNetwork.
     */
    private final RetryPolicy retryPolicy = new DefaultRetryPolicy();
    /**
     * The THREAD artifact this request was started on, kept so cancel() can reach it; it is null
     * before start().
     */
    private Thread thread;

    protected VolleyRequestBase() {
    }

    @Override
    public Request setRequestUrl(String url) {
        requestUrl = url;
        return this;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public Request setCacheKey(String key) {
        cacheKey = key;
        return this;
    }

    /**
     * The url when no key was set.
     */
    @Override
    public String getCacheKey() {
        return cacheKey != null ? cacheKey : requestUrl;
    }

    @Override
    public Request setTag(int key, Object tag) {
        tags.put(key, tag);
        return this;
    }

    @Override
    public Object getTag(int key) {
        return tags.get(key);
    }

    @Override
    public Request setCacheClient(CacheClient client) {
        cacheClient = client;
        return this;
    }

    @Override
    public Request setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public Request setResponseReceiver(ResponseReceiver receiver) {
        responseReceiver = receiver;
        return this;
    }

    @Override
    public Request setRequestListener(InnerRequestListener listener) {
        requestListener = listener;
        return this;
    }

    @Override
    public void start() {
        // start() fetches the artifact anew and sets the priority and group on that object before
        // its start call.
        thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.setPriority(priority);
        if (groupName != null) {
            thread.addThread2Group(groupName);
        }
        thread.start(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so perform() and the delivery see the cancellation even if the
        // task is not interrupted. Before start() only the flag is set.
        markCanceled();
        if (thread != null) {
            thread.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Takes effect on a request not started yet; the group calls below reach every request of it.
     */
    @Override
    public void addReqest2Group(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public void pauseGroupRequset() {
        groupThread().pauseGroupThread();
    }

    @Override
    public void resumeGroupRequest() {
        groupThread().resumeGroupThread();
    }

    @Override
    public void cancelGroupRequest(boolean mayInterruptIfRunning) {
        groupThread().cancelGroupThread(mayInterruptIfRunning);
    }

    /**
     * Each group call fetches the THREAD artifact and names this request's group on it, so
     * groupName should already be set by addReqest2Group.
     */
    private Thread groupThread() {
        Thread group = (Thread) Doraemon.getArtifact("THREAD");
        group.addThread2Group(groupName);
        return group;
    }

    private void perform() {
        // A request cancelled while still waiting in the pool ends here with a canceled marker and
        // gets no answer.
        if (isCanceled()) {
            finish("canceled");
            return;
        }
        // A CacheClient hit is delivered as the answer and the network is not used, while a miss
        // falls through to the network. Without a client the HTTP cache is asked, and when
        // processCacheRequest returns true the request goes no further here.
        if (cacheClient != null) {
            Response cached = cacheClient.onReadData(this);
            if (cached != null) {
                addMarker("cache-client-hit");
                delivery.postResponse(this, Response2.success(cached));
                return;
            }
        } else if (CacheDispatcher.processCacheRequest(this, new DoraemonCacheStore(), delivery)) {
            return;
        }
        // START is reported only when the network is about to be used, never for a cache hit.
        notifyState(STATE_START);
        Response2<Response> response = performNetwork();
        if (response.isSuccess()) {
            // Only successes are stored. A CacheClient takes them its own way; otherwise
            // cacheEntry decides from the headers whether, and for how long, the HTTP cache keeps
            // the answer.
            if (cacheClient != null) {
                cacheClient.onSaveData(response.result, this);
            } else {
                CacheStore.Entry entry = cacheEntry(response.result);
                if (entry != null) {
                    new DoraemonCacheStore().put(getCacheKey(), entry);
                }
            }
        }
        delivery.postResponse(this, response);
    }

    private Response2<Response> performNetwork() {
        // Counts socket timeouts only; any other IOException or a non-2xx status ends the loop at
        // once.
        int timeouts = 0;
        while (true) {
            HttpURLConnection connection = null;
            try {
                addMarker("network-http");
                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                // Both timeouts take the policy's current value, read afresh on each attempt.
                connection.setConnectTimeout(retryPolicy.getCurrentTimeout());
                connection.setReadTimeout(retryPolicy.getCurrentTimeout());
                int status = connection.getResponseCode();
                // Any status outside 200 to 299 becomes an error carrying the status and reason
                // phrase, for example RequestError(404, "HTTP 404 Not Found").
                if (status < 200 || status > 299) {
                    return Response2.error(new RequestError(status, "HTTP " + status + " " + connection.getResponseMessage()));
                }
                // HttpURLConnection lists the status line under a null key, which is skipped. For
                // a repeated header, getHeaderField returns only the last value.
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), connection.getHeaderField(header.getKey()));
                    }
                }
                // getContentLength gives -1 when the length is unknown; readBody then starts with
                // 256 bytes and reports no progress.
                byte[] body = readBody(connection.getInputStream(), connection.getContentLength());
                return Response2.<Response>success(new CachedResponseData(status, OutInputStream.fromBytes(body), headers,
                        connection.getContentType(), null));
            } catch (SocketTimeoutException e) {
                // With a retry count of 1, the first timeout (timeouts 0) retries and the second
                // (timeouts 1) fails. That makes retry count plus one attempts in all.
                if (timeouts++ >= retryPolicy.getRetryCount()) {
                    return Response2.error(new RequestError(0, e.toString()));
                }
                addMarker("socket-timeout-retry");
            } catch (IOException e) {
                return Response2.error(new RequestError(0, e.toString()));
            } finally {
                // Runs after every attempt: on the returns inside try, on error returns and before
                // a retry.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private byte[] readBody(InputStream in, int length) throws IOException {
        ByteArrayPool pool = RequestEnvironment.getInstance(null).getBufferPool();
        // The array starts at the Content-Length, or at least 256, so a body of known size needs
        // no growing.
        PooledByteArrayOutputStream out = new PooledByteArrayOutputStream(pool, length);
        byte[] buffer = pool.getBuffer(1024);
        try {
            long read = 0;
            int count;
            int percent = -1;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                read += count;
                // Progress is reported only when the length is known and the whole percent
                // changes. With length 2000, reads of 1024 and 976 report 51 and then 100.
                if (length > 0 && requestListener != null && read * 100 / length != percent) {
                    percent = (int) (read * 100 / length);
                    requestListener.onProgressListener(this, percent);
                }
            }
            // toByteArray copies out of the pooled array, so the result stays valid after close
            // returns that array.
            return out.toByteArray();
        } finally {
            // Both pooled arrays go back and the input closes on every path, including when read
            // throws.
            pool.returnBuffer(buffer);
            out.close();
            in.close();
        }
    }

    /**
     * The HTTP cache entry of an answer; null when its headers forbid keeping it or it would be
     * stale at once.
     */
    private static CacheStore.Entry cacheEntry(Response response) {
        // max-age, in seconds, wins over Expires: max-age=60 gives ttl now + 60000. Otherwise
        // Expires minus Date is added to the local clock. A max-age that does not parse becomes 0,
        // which, like max-age=0, Expires equal to Date or no freshness header at all, yields null.
        long now = System.currentTimeMillis();
        long maxAge = -1;
        String cacheControl = response.getResponseHeader("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                // Tokens are trimmed and compared case-sensitively.
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException e) {
                        maxAge = 0;
                    }
                }
            }
        }
        long serverDate = headerDate(response, "Date");
        long expires = headerDate(response, "Expires");
        long ttl = 0;
        if (maxAge >= 0) {
            ttl = now + maxAge * 1000;
        } else if (serverDate > 0 && expires >= serverDate) {
            ttl = now + (expires - serverDate);
        }
        if (ttl <= now) {
            return null;
        }
        CacheStore.Entry entry = new CacheStore.Entry();
        entry.data = response.getResponseBody();
        entry.etag = response.getResponseHeader("ETag");
        entry.serverDate = serverDate;
        entry.ttl = ttl;
        entry.softTtl = ttl;
        entry.type = response.getResponseHeader("Content-Type");
        entry.headers = response.getResponseHeaders();
        return entry;
    }

    /**
     * A missing or unparseable date gives 0, which cacheEntry treats as an absent header.
     */
    private static long headerDate(Response response, String name) {
        String value = response.getResponseHeader(name);
        Date date = value == null ? null : DateUtils.parseDate(value);
        return date == null ? 0 : date.getTime();
    }

    @Override
    public Response2<Response> parseResponse(CachedResponseData data) {
        // Every cache entry is accepted as it is, so none is rejected as unusable.
        return Response2.<Response>success(data);
    }

    @Override
    protected void deliverResponse(Response response) {
        // FINISH is reported before the receiver runs, for cache answers as well as network ones.
        notifyState(STATE_FINISH);
        if (responseReceiver != null) {
            responseReceiver.onRequestFinsh(this, response);
        }
    }

    @Override
    protected void deliverError(RequestError error) {
        notifyState(STATE_FAILED);
        if (responseReceiver != null) {
            // Errors reach the receiver as an ordinary Response with the status code, no body or
            // headers, and the message as the last argument. String.valueOf turns a null message
            // into "null".
            responseReceiver.onRequestFinsh(this, new CachedResponseData(error.getStatusCode(), null, null, null,
                    String.valueOf(error.getMessage())));
        }
    }

    private void notifyState(int state) {
        if (requestListener != null) {
            requestListener.onRequestStateListener(this, state);
        }
    }
}
