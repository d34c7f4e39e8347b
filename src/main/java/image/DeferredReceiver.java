/*
 * Registers a forwarding BroadcastReceiver that passes broadcasts to a delegate receiver only
 * while the activity is not stopped, either globally on the activity or through
 * LocalBroadcastManager. Nothing is registered until start() runs. Broadcasts arriving while the
 * activity is stopped are held and replayed on resume. On destroy the forwarding receiver and
 * lifecycle callbacks are unregistered, and the delegate and held broadcasts are dropped.
 */
package image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DeferredReceiver extends ActivityLifecycleCallbacksCompat {
	private IntentFilter filter;
	private Activity activity;
	private BroadcastReceiver delegate;
	private BroadcastReceiver receiver;
	private boolean isLocalReceiver = false;
	/**
	 * Keyed by intent action, or "default" when the intent or its action is null, so only the last
	 * held broadcast per action survives until resume.
	 */
	private HashMap<String, PendingBroadcast> pendingBroadcasts = new HashMap<String, DeferredReceiver.PendingBroadcast>();
	private boolean paused = false;

	class PendingBroadcast {
		public Context context;
		public Intent intent;

		public PendingBroadcast(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}
	}

	class ForwardingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (DeferredReceiver.this) {
				// A null delegate means the activity was destroyed, so the broadcast is ignored.
				if (delegate != null) {
					if (paused) {
						if (intent != null && intent.getAction() != null) {
							pendingBroadcasts.put(intent.getAction(),
									new PendingBroadcast(context, intent));
						} else {
							pendingBroadcasts.put("default",
									new PendingBroadcast(context, intent));
						}

					} else {
						delegate.onReceive(context, intent);
					}
				}
			}
		}
	}

	public DeferredReceiver(Activity target, BroadcastReceiver receiver,
			IntentFilter filter, boolean isLocalReceiver) {
		this.activity = target;
		this.delegate = receiver;
		this.isLocalReceiver = isLocalReceiver;
		this.receiver = new ForwardingReceiver();
		this.filter = filter;
	}

	/**
	 * Must be called once after construction; it registers both the forwarding receiver, with the
	 * stored filter, and the lifecycle callbacks that drive pausing and cleanup.
	 */
	public void start() {
		if (isLocalReceiver) {
			android.support.v4.content.LocalBroadcastManager.getInstance(
					activity).registerReceiver(receiver, filter);
		} else {
			activity.registerReceiver(receiver, filter);
		}
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
				.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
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
			if (this.activity == activity) {
				paused = false;
				if (pendingBroadcasts != null
						&& pendingBroadcasts.size() > 0) {
					Collection<PendingBroadcast> values = pendingBroadcasts
							.values();
					Iterator<PendingBroadcast> iterator = values.iterator();
					while (iterator.hasNext()) {
						PendingBroadcast next = iterator.next();
						// Each held broadcast is delivered with the context it originally arrived
						// with, then removed; null entries are just removed.
						if (next != null) {
							delegate.onReceive(next.context, next.intent);
							iterator.remove();
						} else {
							iterator.remove();
						}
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
		if (this.activity == activity) {
			paused = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			if (this.activity == activity) {
				// The receiver is unregistered from the same place start() registered it, and
				// before this.activity is cleared, since that call needs the activity.
				if (isLocalReceiver) {
					android.support.v4.content.LocalBroadcastManager
							.getInstance(this.activity).unregisterReceiver(
									receiver);
				} else {
					this.activity.unregisterReceiver(receiver);
				}
				delegate = null;
				this.activity = null;
				if (pendingBroadcasts != null) {
					pendingBroadcasts.clear();
				}
				filter = null;
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
						.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
