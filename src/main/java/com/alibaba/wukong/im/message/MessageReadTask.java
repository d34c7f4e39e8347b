/*
 * Batches read reports. Message ids are collected per conversation id, and each execute call
 * restarts a 500 ms timer on the main looper. When the timer fires and ids are pending, the flush
 * moves to the IMContext executor. There it takes each conversation's list out of the map and
 * sends it with markMessagesRead, marking the cache read on success and logging the ids on
 * failure. addPendingMid and the flush are synchronized on this instance, so no id is added to a
 * list while lists are being taken out.
 */
package com.alibaba.wukong.im.message;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.trace.TraceUtil;

import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageReadTask {

    @Inject
    protected MessageRpc mMessageRpc;
    @Inject
    protected MessageCache mMessageCache;
    @Inject
    protected IMContext mIMContext;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ConcurrentHashMap<String, List<Long>> pendingMidsByCid = new ConcurrentHashMap<String, List<Long>>();

    @Inject
    protected MessageReadTask() {

    }

    public synchronized void addPendingMid(String cid, Long mid) {
        List<Long> midList = pendingMidsByCid.get(cid);
        if (midList == null) {
            midList = new ArrayList<Long>();
            pendingMidsByCid.put(cid, midList);
        }
        midList.add(mid);
    }

    public void execute() {
        // Removing before posting debounces the flush: calls less than 500 ms apart push it back,
        // so their ids go out in one batch.
        mHandler.removeCallbacks(flushRunnable);
        mHandler.postDelayed(flushRunnable, 500);
    }

    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // This emptiness check runs on the main thread and only decides whether to start a
            // flush. The executor task does the actual draining under the lock.
            if (pendingMidsByCid.size() > 0) {
                mIMContext.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        flushReadReports();
                    }
                });
            }
        }
    };

    private synchronized void flushReadReports() {
        Iterator<Map.Entry<String, List<Long>>> iterator = pendingMidsByCid.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> entry = iterator.next();
            final String cid = entry.getKey();
            // The list is taken out of the map before the RPC is made, so ids added later for this
            // cid start a new list and are not lost or sent twice.
            final List<Long> tmp = pendingMidsByCid.remove(cid);

            mMessageRpc.markMessagesRead(tmp, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    mMessageCache.markRead(cid, tmp);
                }

                @Override
                public void onProgress(Void data, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                    Log.v("MessageReadTask", "read message failed " + code + " " + reason);
                    String mids;
                    if (tmp == null) {
                        mids = "[API] read err, mids is null";
                    } else {
                        mids = "[API] err mids: " + tmp.toString();
                    }
                    TraceUtil.logError("[TAG] MsgRead", mids);
                }
            });
        }
    }
}
