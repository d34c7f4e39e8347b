/*
 * Sends each Logger call to the matching android.util.Log level under a fixed tag. It does so only
 * when the platform reports that tag loggable at VERBOSE, and otherwise drops the call.
 * debugFormat formats the message first and then takes the debug path.
 */
package app.auth;

public class AndroidLogger  implements Logger {

    static String TAG = "lwp";

    public void debug(String message) {
        if (isDebugLoggable()) {
            android.util.Log.d("lwp", message);
        }
    }

    public void debugFormat(String format, Object... values) {
        debug(String.format(format, values));
    }

    public void warn(String message) {
        if (isDebugLoggable()) {
            android.util.Log.w("lwp", message);
        }
    }

    public void info(String message) {
        if (isDebugLoggable()) {
            android.util.Log.i("lwp", message);
        }
    }

    public void error(String message) {
        if (isDebugLoggable()) {
            android.util.Log.e("lwp", message);
        }
    }

    public void errorWithCause(String message, Throwable throwable) {
        if (isDebugLoggable()) {
            android.util.Log.e("lwp", message, throwable);
        }
    }

    @SuppressWarnings("deprecation")
	private boolean isDebugLoggable() {
        // This is asked on every call and not cached, so a tag level changed while the app runs
        // takes effect at once.
        return android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
    }

}
