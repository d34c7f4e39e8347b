/*
 * Process-wide settings held as plain mutable statics and read directly elsewhere; for example,
 * LwpService schedules its keep-alive alarm from keepAliveInterval. A change takes effect only for
 * code that reads the field afterwards.
 */
package app.auth;

import android.annotation.TargetApi;

import java.util.concurrent.TimeUnit;

@TargetApi(9)
public class LwpConfig {
    //keep-alive interval, ms
    public static long keepAliveInterval = TimeUnit.MINUTES.toMillis(5);

    /**
     * Durations are stored in milliseconds, so 90 seconds becomes 90000.
     */
    public static long reconnectDelay = TimeUnit.SECONDS.toMillis(90);

    public static long connectTimeout = TimeUnit.MINUTES.toMillis(2);
    public static long idleTimeout = TimeUnit.MINUTES.toMillis(12);


    public static long retryInterval = TimeUnit.MINUTES.toMillis(2);


    public static Connection.IoType ioMode = Connection.IoType.BIO;

    public static boolean reconnectEnabled = true;

    public static FileLogger.LogLevel logLevel = FileLogger.LogLevel.INFO;
    public static boolean debugMode = false;
    public static boolean logUploadEnabled = false;

    public static String regUid = "";
    public static int bundleChunkSize = 40000;


}
