/*
 * Fans activity lifecycle events out to registered ActivityLifecycleCallbacksCompat listeners and
 * serves as the LifecycleMonitor through which they register. Each on* entry point forwards to the
 * matching onActivity* dispatcher, so both delivery paths reach listeners the same way.
 */
package image;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LIFECYCLE artifact. From API 14 the Application reports every activity through an
 * ActivityCallbacksAdapter; below it InstrumentationProxy calls the on* methods. Each event goes to
 * the registered callbacks in registration order; a callback may unregister itself while it runs.
 */
public class LifecycleCallbacks extends ActivityLifecycleCallbacksCompat implements LifecycleMonitor {
    /**
     * Copy-on-write: each dispatch loop walks a snapshot, so a callback may register or unregister
     * during dispatch without an exception, and one added mid-event first hears the next event.
     */
    private final List<ActivityLifecycleCallbacksCompat> callbacks = new CopyOnWriteArrayList<ActivityLifecycleCallbacksCompat>();

    public LifecycleCallbacks(Context context) {
        // Below API 14 nothing is registered here, so events arrive only through the on* methods.
        if (Build.VERSION.SDK_INT >= 14) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter(this));
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
        // Null is ignored, and the contains check keeps a callback from being added twice and so
        // from hearing each event twice.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
        // Removing a callback that isn't registered, or null, changes nothing.
        callbacks.remove(callback);
    }

    /**
     * Entry point for the path below API 14; it forwards unchanged, like the other on* methods
     * below.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        onActivityCreated(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        onActivityStarted(activity);
    }

    public void onResume(Activity activity) {
        onActivityResumed(activity);
    }

    public void onPause(Activity activity) {
        onActivityPaused(activity);
    }

    public void onStop(Activity activity) {
        onActivityStopped(activity);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        onActivitySaveInstanceState(activity, outState);
    }

    public void onDestroy(Activity activity) {
        onActivityDestroyed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Calls callbacks in registration order on the caller's thread; an exception from one
        // stops delivery to those after it.
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
    }
}
