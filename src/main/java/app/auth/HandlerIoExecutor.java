/*
 * Implements IoExecutor's queue on one background HandlerThread named ioWorker, so posted tasks
 * run one at a time in post order, and delayed ones run once their delay passes.
 */
package app.auth;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerIoExecutor extends IoExecutor {
    Handler handler;

    public HandlerIoExecutor() {
        HandlerThread thread = new HandlerThread("ioWorker");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    protected void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    protected void postDelayed(Runnable runnable, long delayMS) {
        handler.postDelayed(runnable, delayMS);
    }

    /**
     * Removes only pending posts of this exact Runnable instance.
     */
    @Override
    public void remove(Runnable task) {
        handler.removeCallbacks(task);
    }
}
