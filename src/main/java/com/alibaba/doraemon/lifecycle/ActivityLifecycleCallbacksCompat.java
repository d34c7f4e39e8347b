package com.alibaba.doraemon.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that also work below API 14; every method does nothing unless
 * overridden.
 */
public abstract class ActivityLifecycleCallbacksCompat {
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
