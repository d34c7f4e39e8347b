/*
 * Creates lifecycle-aware wrappers for callbacks, receivers and handlers, each bound to one
 * activity and cleaned up when that activity is destroyed.
 */
package image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.eventbus.EventButler;

import java.lang.reflect.Proxy;

public class EventButlerImpl implements EventButler {

	@Override
	public <T> T newCallback(Object appCallback, Class<T> interface_class, Activity activity) {
		// The proxy implements only interface_class, which Proxy requires to be an interface, and
		// is defined in appCallback's class loader.
		return (T) Proxy.newProxyInstance(appCallback.getClass().getClassLoader(),
				new Class<?>[] { interface_class }, new DeferredInvocationHandler(appCallback, activity));
	}

	@Override
	public void registerReceiver(BroadcastReceiver receiver, Activity activity,
			IntentFilter filter) {
		// No reference is returned, so the registration ends only when the activity is destroyed.
		new DeferredReceiver(activity, receiver, filter, false).start();
	}

	@Override
	public void registerLocalReceiver(BroadcastReceiver receiver,
			Activity activity, IntentFilter filter) {
		new DeferredReceiver(activity, receiver, filter, true).start();
	}

	@Override
	public Handler newHandler(Handler.Callback callback, Activity activity, Looper looper) {
		return new DeferredHandler(activity, callback, looper).getHandler();
	}
}
