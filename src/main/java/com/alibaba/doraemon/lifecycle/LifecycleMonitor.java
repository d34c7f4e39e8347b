package com.alibaba.doraemon.lifecycle;

/**
 * The LIFECYCLE artifact: hands every activity's lifecycle events to the registered callbacks.
 */
public interface LifecycleMonitor {
	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback);

	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback);
}
