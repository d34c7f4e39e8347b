/*
 * Calls KeepAliveCallback.onKeepAlive from a task that reschedules itself on the IoExecutor, only
 * while LwpConfig.reconnectEnabled is set. stop only raises a flag, so the task ends at its next
 * run without calling the callback. start and restartIfNeeded clear the flag and launch a new
 * task.
 */
package app.auth;

public class KeepAlive {
    IoExecutor ioExecutor;
    KeepAliveCallback callback;
    KeepAliveTask keepAliveTask;
    private volatile boolean stopped = false;

    public KeepAlive(IoExecutor ioExecutor, KeepAliveCallback callback) {
        this.ioExecutor = ioExecutor;
        this.callback = callback;
    }

    // keep alive flow control
    public void start() {
        // Does nothing unless reconnectEnabled is set.
        if (LwpConfig.reconnectEnabled) {
            // Any earlier task is stopped first, so only the new one keeps rescheduling.
            if (keepAliveTask != null)
                keepAliveTask.stop();
            stopped = false;
            keepAliveTask = new KeepAliveTask();
            ioExecutor.execute(keepAliveTask);
        }
    }

    public void restartIfNeeded() {
        if (LwpConfig.reconnectEnabled) {
            // A task that is still running is left alone, so repeated calls do not start a second
            // loop.
            if (keepAliveTask != null && !keepAliveTask.isStopped())
                return;
            stopped = false;
            start();
        }
    }

    public void stop() {
        this.stopped = true;
    }

    class KeepAliveTask extends IoExecutor.IoTask {
        KeepAliveTask() {
            super("keep-alive", 1000L, 0L);
        }

        @Override
        public void run() {
            if (stopped || KeepAlive.this.stopped) {
                stopped = true;
                return;
            }
            callback.onKeepAlive();
            // back off by 2s per run, up to 5 minutes
            if (delay < 300000L)
                delay += 2000L;
            ioExecutor.execute(this);
        }

    }

    public interface KeepAliveCallback {
        void onKeepAlive();
    }
}
