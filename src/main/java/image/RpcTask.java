/*
 * Runs an asynchronous request in up to three stages and delivers its outcome on the main thread.
 * start queues work on the executor, where an optional buildRequestParam feeds doRequest. The
 * subclass reports through the inner Callback, and when needAfterRpc is set, processResult runs
 * back on the executor before the Result is posted. ResultDispatcher then calls the caller's
 * listener with the data or with the error code and reason, while progress skips processing and
 * goes straight to the main thread.
 */
package image;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.trace.TraceUtil;

import java.util.concurrent.Executor;

public abstract class RpcTask<V, T> {
    /**
     * Shared by all tasks and bound to the main looper, so every listener call happens on the UI
     * thread whichever thread the subclass reports from.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean needBeforeRpc;
    private boolean needAfterRpc;
    private Callback<? super T> listener;
    private Executor executor;

    public RpcTask(Callback<? super T> listener, boolean needBeforeRpc, boolean needAfterRpc, Executor executor) {
        this.needBeforeRpc = needBeforeRpc;
        this.needAfterRpc = needAfterRpc;
        this.listener = listener;
        this.executor = executor;
    }

    public void start() {
        Trace trace = null;
        try {
            // The trace is ended in finally as soon as the runnable is queued, not when the
            // request completes.
            trace = TraceUtil.beginTrace("[TAG] IMTask");
            executor.execute(trace.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    // Routes every outcome through a Result and the main handler. A null caller
                    // listener means outcomes are dropped at dispatch.
                    Callback<T> listener = new Callback<T>() {
                        @Override
                        public void onSuccess(final T data) {
                            // With needAfterRpc, processResult runs in a new executor task rather
                            // than on the thread that called onSuccess. The Result it returns
                            // replaces the original, so it can also turn a success into a failure.
                            if (needAfterRpc) {
                                Trace trace1 = null;
                                try {
                                    trace1 = TraceUtil.beginTrace("[TAG] IMTask suc");
                                    executor.execute(trace1.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            Result result = new Result();
                                            result.success = true;
                                            result.data = data;
                                            result = processResult(result);
                                            mainHandler.post(new ResultDispatcher(result));
                                        }
                                    }));
                                } finally {
                                    TraceUtil.endTrace(trace1);
                                }

                            } else {
                                // Without needAfterRpc, processResult is never called and the data
                                // is dispatched as received.
                                Result result = new Result();
                                result.success = true;
                                result.data = data;
                                mainHandler.post(new ResultDispatcher(result));
                            }
                        }

                        @Override
                        public void onProgress(final T data, final int progress) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (RpcTask.this.listener != null) {
                                        RpcTask.this.listener.onProgress(data, progress);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onException(final String code, final String reason) {
                            // Failures take the same path as successes, so processResult sees both
                            // and can rewrite the code and message.
                            if (needAfterRpc) {
                                Trace trace1 = null;
                                try {
                                    trace1 = TraceUtil.beginTrace("[TAG] IMTask exp");
                                    executor.execute(trace1.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            Result result = new Result();
                                            result.success = false;
                                            result.errorCode = code;
                                            result.errorMessage = reason;
                                            result = processResult(result);
                                            mainHandler.post(new ResultDispatcher(result));
                                        }
                                    }));
                                } finally {
                                    TraceUtil.endTrace(trace1);
                                }

                            } else {
                                Result result = new Result();
                                result.success = false;
                                result.errorCode = code;
                                result.errorMessage = reason;
                                mainHandler.post(new ResultDispatcher(result));
                            }
                        }
                    };
                    // With needBeforeRpc false, buildRequestParam is not called and doRequest
                    // always receives null.
                    if (needBeforeRpc) {
                        V param = buildRequestParam();
                        doRequest(param, listener);
                    } else {
                        doRequest(null, listener);
                    }
                }
            }));
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    /**
     * The default returns null, so a subclass that sets needBeforeRpc without overriding this
     * still gets a null param.
     */
    public V buildRequestParam() {
        return null;
    };
    public Result processResult(Result rpcResult) {
        return rpcResult;
    }
    /**
     * Must eventually call onSuccess or onException on the given callback, or the caller's
     * listener is never told of the outcome.
     */
    public abstract void doRequest(V param, Callback<T> listener);


    /**
     * A non-static inner class, so data is typed by the task's T. errorCode and errorMessage are
     * set only on failure.
     */
    public class Result {
        public boolean success;
        public T data;
        public String errorCode;
        public String errorMessage;
    }

    class ResultDispatcher implements Runnable {
        private RpcTask<V, T>.Result result;

        public ResultDispatcher(RpcTask<V, T>.Result result) {
            this.result = result;
        }

        @Override
        public void run() {
            // Only success decides the branch, so a Result whose success is false goes to
            // onException even if data is set.
            if (result.success) {
                if (listener != null) {
                    listener.onSuccess(result.data);
                }
            } else {
                if (listener != null) {
                    listener.onException(result.errorCode, result.errorMessage);
                }
            }
        }
    }
}
