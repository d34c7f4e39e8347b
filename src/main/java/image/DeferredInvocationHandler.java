/*
 * Backs a dynamic proxy that forwards interface calls to a delegate only while a given activity is
 * not stopped. Calls made while it is stopped are recorded and replayed on resume. After destroy
 * the delegate is dropped, and every call except equals returns a default value. invoke and the
 * lifecycle methods share the delegate, the paused flag and the pending map under this handler's
 * lock.
 */
package image;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeferredInvocationHandler extends
		ActivityLifecycleCallbacksCompat implements InvocationHandler {
	private Object delegate;
	private Activity activity;
	/**
	 * Keyed by Method.toGenericString(), so repeated calls to one method while paused keep only
	 * the latest arguments.
	 */
	private Map<String, PendingInvocation> pendingCalls = new HashMap<String, PendingInvocation>();
	private boolean paused = false;

	public DeferredInvocationHandler(Object delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
		LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
				.getArtifact("LIFECYCLE");
		lifecycleMonitor.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		synchronized (this) {
			Object ret = null;
			// equals is answered here: two proxies are equal when their invocation handlers are
			// equal, and a non-proxy or null argument gives false.
			if ("equals".equals(method.getName())) {
				if (args[0] != null && Proxy.isProxyClass(args[0].getClass())) {
					ret = Proxy.getInvocationHandler(proxy).equals(
							Proxy.getInvocationHandler(args[0]));
				} else {
					ret = false;
				}
			} else if (delegate != null) {
				if (paused) {
					// The deferred call returns a default value to the caller at once.
					pendingCalls.put(method.toGenericString(),
							new PendingInvocation(method, args));
				} else {
					ret = method.invoke(delegate, args);
				}
			}
			// A proxy cannot return null for a primitive return type, so null results are replaced
			// by that type's zero value.
			if (ret == null) {
				ret = defaultValue(method.getReturnType());
			}
			return ret;
		}
	}

	/**
	 * Returns the zero value for each primitive type and null for every other type, including void
	 * and object types.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == char.class) return '\0';
		if (type == byte.class) return (byte) 0;
		if (type == short.class) return (short) 0;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		if (type == double.class) return 0d;
		return null;
	}

	class PendingInvocation {
		public Method method;
		public Object[] args;

		public PendingInvocation(Method method, Object[] args) {
			this.method = method;
			this.args = args;
		}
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
				if (pendingCalls.size() != 0) {
					Collection<PendingInvocation> values = pendingCalls
							.values();
					Iterator<PendingInvocation> it = values.iterator();
					while (it.hasNext()) {
						PendingInvocation next = it.next();
						// If the replayed call throws, the entry is not removed and is tried again
						// on the next resume.
						try {
							next.method.invoke(delegate, next.args);
							it.remove();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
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
				delegate = null;
				this.activity = null;
				pendingCalls.clear();
				LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon
						.getArtifact("LIFECYCLE");
				lifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
