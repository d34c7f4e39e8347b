/*
 * Forwards each of the seven platform activity lifecycle events to an optional compat callback,
 * passing the activity and bundle unchanged, and drops the events when no callback was given.
 */
package image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;

/**
 * Application.ActivityLifecycleCallbacks first appears at API level 14, so the class is marked for
 * that level.
 */
@TargetApi(14)
public class ActivityCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
	/**
	 * Stays null when the constructor gets null. Every forwarding method checks it first, so an
	 * adapter built with null can still be registered and will ignore all events.
	 */
	private ActivityLifecycleCallbacksCompat callback = null;

	/**
	 * callback may be null.
	 */
	public ActivityCallbacksAdapter(ActivityLifecycleCallbacksCompat callback) {
		this.callback = callback;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		if (callback != null) {
			callback.onActivityCreated(activity, bundle);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (callback != null) {
			callback.onActivityStarted(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (callback != null) {
			callback.onActivityResumed(activity);
		}

	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (callback != null) {
			callback.onActivityPaused(activity);
		}

	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (callback != null) {
			callback.onActivityStopped(activity);
		}

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		if (callback != null) {
			callback.onActivitySaveInstanceState(activity, bundle);
		}

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (callback != null) {
			callback.onActivityDestroyed(activity);
		}
	}

}
