/*
 * Counts the holders of one trace id: a total count, a count per thread keyed by thread id, and a
 * separate count of cross-thread transfers. Every change runs under this object's lock and then
 * notifies each registered listener while still holding that lock. When the calling thread's own
 * count drops to zero, release also clears that thread's current trace id in TraceIdManager, so
 * retain and release must be paired on the same thread.
 */
package image;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceIdReference {
    private static List<ReferenceListener> listeners = new CopyOnWriteArrayList<ReferenceListener>();
    private Map<Long, Integer> threadRefCounts = new HashMap<Long, Integer>();
    private String traceId;
    /**
     * 跨线程引用
     */
    private int transferRefCount = 0;
    private int refCount = 0;


    protected TraceIdReference(String traceid) {
        this.traceId = traceid;
    }

    public synchronized void retain() {
        refCount++;

        long threadId = Thread.currentThread().getId();
        Integer threadRef = threadRefCounts.get(threadId);

        if (threadRef == null) {
            threadRef = 1;
            threadRefCounts.put(threadId, threadRef);
        } else {
            int v = threadRef.intValue() + 1;
            threadRefCounts.put(threadId, v);
        }

        for (ReferenceListener l : listeners) {
            l.onRefChanged(this);
        }
    }

    /**
     * Each counter only logs an error instead of dropping below zero. For example, a thread that
     * retained twice goes from 2 to 1 on its first release, and on the second its entry is removed
     * and its current id cleared.
     */
    public synchronized void release() {
        if (refCount > 0) {
            refCount--;
        } else {
            Log.e("TraceIdReference", "ref is 0,can't dec");
        }

        long threadId = Thread.currentThread().getId();
        Integer threadRef = threadRefCounts.get(threadId);

        if (threadRef != null) {
            int v = threadRef.intValue() - 1;
            if (v > 0) {
                threadRefCounts.put(threadId, v);
            } else {
                threadRefCounts.remove(threadId);
                TraceIdManager.setCurrentTraceId(null);
            }
        } else {
            Log.e("TraceIdReference", "thread ref is 0,can't dec");
        }

        for (ReferenceListener l : listeners) {
            l.onRefChanged(this);
        }
    }

    public synchronized void addTransferRef() {
        transferRefCount++;
        for (ReferenceListener l : listeners) {
            l.onRefChanged(this);
        }
    }

    public synchronized void removeTransferRef() {
        if (transferRefCount > 0) {
            transferRefCount--;
        } else {
            Log.e("TraceIdReference", "TransferRefCount is 0,can't dec");

        }
        for (ReferenceListener l : listeners) {
            l.onRefChanged(this);
        }
    }

    public synchronized int getTransferRefCount() {
        return transferRefCount;
    }

    public synchronized int getRefCount() {
        return refCount;
    }

    public String getTraceId() {
        return traceId;
    }

    public interface ReferenceListener {
        void onRefChanged(TraceIdReference reference);
    }

    /**
     * The listeners are shared by all references, and the copy-on-write list lets the notification
     * loops iterate while another thread adds a listener.
     */
    public static synchronized void addListener(ReferenceListener l) {
        listeners.add(l);
    }

}
