package com.alibaba.doraemon.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Callbacks, receivers and handlers bound to an activity: what arrives while it is stopped is held
 * until it resumes, and everything is dropped when it is destroyed.
 */
public interface EventButler {
	public <T> T newCallback(Object appCallback, Class<T> interfaceClass, Activity activity);

	public void registerReceiver(BroadcastReceiver receiver, Activity activity, IntentFilter filter);

	public void registerLocalReceiver(BroadcastReceiver receiver, Activity activity, IntentFilter filter);

	public Handler newHandler(Handler.Callback callback, Activity activity, Looper looper);
}
