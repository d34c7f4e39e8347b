/*
 * Wraps a Handler.Callback in a Handler whose delivery follows one activity's lifecycle, using
 * lifecycle callbacks registered with the LIFECYCLE monitor. While the activity is stopped,
 * incoming messages are held instead of dispatched, and on resume they are replayed. On destroy
 * the callback and held messages are dropped and the callbacks are unregistered. The handler and
 * the lifecycle methods share the paused flag, the callback and the pending map under the
 * DeferredHandler lock.
 */
package image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.ThreadStatistics;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeferredHandler extends ActivityLifecycleCallbacksCompat {
	private Handler.Callback callback;
	private Activity activity;
	private Handler mHandler;
	private boolean paused = false;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Message> pendingMessages = new HashMap<Integer, Message>();

	@SuppressLint("HandlerLeak")
	class CallbackHandler extends Handler {

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		public CallbackHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (DeferredHandler.this) {
				// A null callback means the activity was destroyed, so later messages are silently
				// dropped.
				if (callback != null) {
					if (paused) {
						// the looper recycles msg after dispatch, so keep a copy
						pendingMessages.put(msg.what, Message.obtain(msg));
					} else {
						StringBuilder name = new StringBuilder();
						name.append(callback.getClass().getName()).append(":")
								.append(msg.what);
						ThreadStatistics.recordStartLog(name.toString(),
								callback);
						callback.handleMessage(msg);
						ThreadStatistics.recordendLog(name.toString(), callback);
					}
				}

			}
		}
	}

	/**
	 * A null looper makes the no-argument Handler constructor bind to the calling thread's looper.
	 */
	public DeferredHandler(Activity activity, Handler.Callback callback, Looper looper) {
		this.activity = activity;
		this.callback = callback;
		if (looper == null) {
			mHandler = new CallbackHandler();
		} else {
			mHandler = new CallbackHandler(looper);
		}
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
				.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (this) {
			if (activity == this.activity) {
				paused = false;
				// Held messages are dispatched on the thread that reports the resume, each logged
				// under the callback class name only, then removed through the iterator.
				if (pendingMessages.size() != 0) {
					Collection<Message> values = pendingMessages.values();
					Iterator<Message> it = values.iterator();
					while (it.hasNext()) {
						Message next = it.next();
						StringBuilder name = new StringBuilder();
						name.append(callback.getClass().getName());
						ThreadStatistics.recordStartLog(name.toString(),
								callback);
						callback.handleMessage(next);
						ThreadStatistics.recordendLog(name.toString(), callback);
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity == this.activity) {
			paused = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			if (activity == this.activity) {
				// Clearing the callback and activity drops their references, and unregistering
				// stops further lifecycle events for this instance.
				callback = null;
				this.activity = null;
				pendingMessages.clear();
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
						.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
