/*
 * Maps trace id strings to shared TraceIdReference objects and records each thread's current trace
 * id in a ThreadLocal. getOrCreateReference is synchronized on the class and returns the one
 * cached reference per id. When no id is passed, it uses the thread's own id, creating it if
 * needed.
 */
package image;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceIdManager {

    public static final ThreadLocal<String> traceIdHolder = new ThreadLocal<String>();

    private static Map<String, TraceIdReference> traceIdCache = new HashMap<String, TraceIdReference>();

    private static AtomicInteger traceIdCounter = new AtomicInteger();

    /**
     * An empty id means the calling thread's current id, which is generated and bound to the
     * thread if absent. A non-empty id is looked up or added but not bound to the thread.
     */
    public static synchronized TraceIdReference getOrCreateReference(String traceid) {
        TraceIdReference traceIdRef;
        if (TextUtils.isEmpty(traceid)) {
            String id = traceIdHolder.get();
            if (TextUtils.isEmpty(id)) {
                id = generateTraceId();
                setCurrentTraceId(id);
                traceIdRef = new TraceIdReference(id);
                traceIdCache.put(id, traceIdRef);
            } else {
                traceIdRef = traceIdCache.get(id);
                if (traceIdRef == null) {
                    Log.e("TraceId", "an thread has traceid,but cache loss it");
                    traceIdRef = new TraceIdReference(id);
                    traceIdCache.put(id, traceIdRef);
                }
            }
        } else {
            traceIdRef = traceIdCache.get(traceid);
            if (traceIdRef == null) {
                traceIdRef = new TraceIdReference(traceid);
                traceIdCache.put(traceid, traceIdRef);
            }
        }
        return traceIdRef;
    }

    private static String generateTraceId() {
        // The counter wraps from 46,656 (36 cubed) back to 0 before incrementing, so suffixes run
        // from 1 to 46,656. The id is the millisecond time in base 36 followed directly by that
        // suffix in base 36.
        traceIdCounter.compareAndSet(Character.MAX_RADIX * Character.MAX_RADIX * Character.MAX_RADIX, 0);
        return Long.toString(System.currentTimeMillis(), Character.MAX_RADIX) + Long.toString(traceIdCounter.incrementAndGet(), Character.MAX_RADIX);
    }

    public static String getCurrentTraceId() {
        return traceIdHolder.get();
    }

    public static void setCurrentTraceId(String traceId) {
        traceIdHolder.set(traceId);
    }
}
