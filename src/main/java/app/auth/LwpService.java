/*
 * Sets up and tears down a process-wide connection service on Android. init wires logging, a
 * ConnectionManager and a LogManager together, registers receivers for connectivity changes and a
 * repeating alarm tick, and subscribes a command receiver. Each tick drives
 * ConnectionManager.keepAlive and then LogManager.execute. Connectivity broadcasts forward the
 * current network state to the connection manager. onDestroy cancels the alarm, unregisters both
 * receivers and clears the singleton.
 */
package app.auth;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.selrovel.protocol.android.AbstractExtension;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPAgent;

import java.io.File;

@TargetApi(9)
public class LwpService {

    private static LwpService instance;

    /**
     * Action string shared by the alarm's PendingIntent and the tickReceiver filter; start and
     * stop both build their intent from it, so the cancel matches the scheduled alarm.
     */
    public static String TICK = "tick";
    private AlarmManager alarmManager;

    private volatile boolean initialized = false;

    private Logger logger;
    private Context context;
    private ConnectionManager transmission;
    private LogManager logManager;

    private LwpService() {

    }

    /**
     * Synchronized so concurrent first callers still share one instance.
     */
    public static synchronized LwpService getInstance() {
        if (instance == null) {
            instance = new LwpService();
        }
        return instance;
    }

    public void init(Context context) {
        if (initialized) {
            throw new RuntimeException("LWP initialized");
        }

        // The device-info context is set first, so network state can be queried by the components
        // built below.
        DeviceInfo.setContext(context);

        this.context = context;

        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        LoggerRegistry.setDefaultLogger(new AndroidLogger());


        FileLogger fileLogger = new FileLogger(context.getExternalFilesDir("logs"), "sdk");
        LoggerRegistry.installFileLogger(fileLogger);

        IoExecutor ioExecutor = new HandlerIoExecutor();

        // The logger is fetched only after the default and file loggers are registered, and before
        // createExtension, which logs through it on failure.
        this.logger = LoggerRegistry.getLogger();

        // Known hosts are persisted in hosts.txt under the app's private files directory.
        this.transmission = new ConnectionManager(ioExecutor, createExtension(context),
                new FileStorage(new File(context.getFilesDir(), "hosts.txt")) {});

        this.logManager = new LogManager(ioExecutor, transmission);

        this.logManager.addFileLogger(fileLogger);

        LWPAgent.setTransmission(transmission);

        // Both receivers are registered before the alarm starts, so the first tick already has a
        // receiver.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(tickReceiver, new IntentFilter(TICK));

        startKeepAlive();

        LWP.subscribe("/push/lwp", new CommandReceiver(ioExecutor));

        CommandReceiver.register("log", logManager);

        logger.error("[Init] LWP created");
    }

    public void onTick() {
        transmission.keepAlive();
        logManager.execute();
    }

    /**
     * Loads an Extension class named by the application meta-data key lwp.extension, which must
     * have a public constructor taking a Context. If the key is absent, or the class cannot be
     * loaded or constructed, the error is logged. The method then falls back to an anonymous
     * AbstractExtension that reports version 0.0.0 and a null token and uid.
     */
    private Extension createExtension(Context context) {
        try {
            String extensionClassName = getMetaData("lwp.extension");
            if (extensionClassName != null) {
                Class<? extends Extension> extensionClass = (Class<? extends Extension>) Class.forName(extensionClassName);
                return extensionClass.getConstructor(Context.class).newInstance(context);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.errorWithCause("[Init] get extension error", e);
            }
        }

        return new AbstractExtension(context) {
            @Override
            public String appVersion() {
                return "0.0.0";
            }

            @Override
            public String token() {
                return null;
            }


            @Override
            public String uid() {
                return null;
            }
        };
    }


    /**
     * Forwards each connectivity broadcast's current network state to the connection manager.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            transmission.onNetworkChange(DeviceInfo.getNetworkState(context));
        }
    };

    public BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LwpService.this.onTick();
        }
    };

    private String getMetaData(String name) {
        String s = null;
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    ).metaData;
            // When the app declares no meta-data at all, data is null; the resulting exception
            // escapes this method and is caught in createExtension, giving the same fallback.
            s = data.getString(name);

        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    private void startKeepAlive() {
        try {
            Intent intent = new Intent(TICK);

            // Request code 0 and flags 0 give the same PendingIntent identity in start and stop,
            // which lets cancel find the alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

            // Both branches first fire one interval from now (5 minutes with the default
            // keepAliveInterval) and then repeat at that interval, waking the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LwpConfig.keepAliveInterval, LwpConfig.keepAliveInterval, pi);
            } else {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LwpConfig.keepAliveInterval, LwpConfig.keepAliveInterval, pi);
            }


        } catch (Exception e) {
            if (logger != null) {
                logger.errorWithCause("[KeepAlive] start error", e);
            }
        }
    }

    private void stopKeepAlive() {
        try {
            Intent intent = new Intent(TICK);

            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

            alarmManager.cancel(pi);
        } catch (Exception e) {
            if (logger != null) {
                logger.errorWithCause("[KeepAlive] stop error", e);
            }
        }
    }

    public void onDestroy() {
        // If init never ran, transmission and context are null and only the singleton is cleared.
        if (transmission != null) {
            transmission.destroy();
        }

        if (context != null) {
            stopKeepAlive();

            context.unregisterReceiver(connectivityReceiver);
            context.unregisterReceiver(tickReceiver);
        }
        // Clearing instance lets the next getInstance create a fresh service that can be
        // initialized again.
        instance = null;
    }

    public ConnectionManager getTransmission() {
        return transmission;
    }

}
