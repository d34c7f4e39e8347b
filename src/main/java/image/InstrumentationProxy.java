/*
 * Wraps an Instrumentation so each activity lifecycle call is first reported to the "LIFECYCLE"
 * artifact below API 14 and only then handed on. Each override keeps the same order: notify the
 * listener, then forward to the wrapped instance, or to the base Instrumentation when none was
 * supplied.
 */
package image;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;

/**
 * Instrumentation wrapper that reports activity lifecycle events to the "LIFECYCLE" artifact on
 * API levels below 14 and then forwards each call to the wrapped instrumentation.
 */
public class InstrumentationProxy extends Instrumentation {
    /**
     * May be null, in which case every override falls back to the base class behavior.
     */
    private Instrumentation delegate;

    public InstrumentationProxy(Instrumentation instrumentation) {
        delegate = instrumentation;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Application.ActivityLifecycleCallbacks exist only from API 14, so on older releases this
        // proxy is the reporting path; from 14 on it only forwards.
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onCreate(activity, icicle);
        }
        // The listener hears about creation before the activity's own onCreate runs.
        if (delegate != null) {
            delegate.callActivityOnCreate(activity, icicle);
        } else {
            super.callActivityOnCreate(activity, icicle);
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        // Reported before the activity's onDestroy runs, while it is still intact.
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onDestroy(activity);
        }
        if (delegate != null) {
            delegate.callActivityOnDestroy(activity);
        } else {
            super.callActivityOnDestroy(activity);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onPause(activity);
        }
        if (delegate != null) {
            delegate.callActivityOnPause(activity);
        } else {
            super.callActivityOnPause(activity);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onResume(activity);
        }
        if (delegate != null) {
            delegate.callActivityOnResume(activity);
        } else {
            super.callActivityOnResume(activity);
        }
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        // The listener receives outState before the activity writes its own state into it.
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onSaveInstanceState(activity,
                    outState);
        }
        if (delegate != null) {
            delegate.callActivityOnSaveInstanceState(activity, outState);
        } else {
            super.callActivityOnSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onStart(activity);
        }
        if (delegate != null) {
            delegate.callActivityOnStart(activity);
        } else {
            super.callActivityOnStart(activity);
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        // As with the other hooks, the stop is reported before the activity's onStop executes.
        if (Build.VERSION.SDK_INT < 14) {
            ((LifecycleCallbacks) Doraemon.getArtifact("LIFECYCLE")).onStop(activity);
        }
        if (delegate != null) {
            delegate.callActivityOnStop(activity);
        } else {
            super.callActivityOnStop(activity);
        }
    }

}
