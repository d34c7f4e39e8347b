/*
 * Collects device and app facts from a static Android Context: a cached user-agent string, the app
 * version name, a vhost from manifest meta-data, and the current network state. setContext must
 * run before the Context-based lookups, and until then each lookup falls back to its default.
 * getNetworkState reads the active connection. For a non-Wi-Fi link it turns the telephony network
 * type code into a name and a generation label using the two switch tables.
 */
package app.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DeviceInfo {

    /**
     * Shared by every static method; null until setContext is called.
     */
    private static Context context;
    private static final long startTime = System.currentTimeMillis();
    private static String cachedInfo = null;

    /**
     * Built on the first getUserAgent call and reused afterwards.
     */
    private static String USER_AGENT = null;

    /**
     * Returned by getVersion when there is no Context or the package lookup fails.
     */
    static String defaultVersion = "0.0.0";

    public static void setContext(Context context) {
        DeviceInfo.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static String getUserAgent() {
        // The string is built only once, so a call made before setContext keeps defaultVersion in
        // it for the life of the process. Example result: android 1.2.3
        // (1.0.0;MODEL;RELEASE;en_US), where the fixed 1.0.0 follows the app version.
        if (USER_AGENT == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("android").append(' ').append(getVersion()).append(" (");
            sb.append("1.0.0").append(";");
            sb.append(Build.MODEL).append(";");
            sb.append(Build.VERSION.RELEASE).append(";");
            sb.append(Locale.getDefault().toString()).append(")");

            USER_AGENT = sb.toString();
        }
        return USER_AGENT;
    }

    public static String getVersion() {
        String version;
        if (context == null) {
            version = defaultVersion;
        } else {
            try {
                // Flag 0 asks only for the basic package data; versionName comes from the app's
                // manifest and is null when the manifest sets none.
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = defaultVersion;
            }
        }
        return version;
    }

    public static String getVhost() {
        String s = null;
        if (context != null) {
            try {
                // Meta-data is null when the manifest declares none, and any exception here also
                // leaves the result null.
                Bundle meta = context.getApplicationInfo().metaData;
                if (meta != null)
                    s = meta.getString("lwp.vhost");
            } catch (Exception e) {
            }
        }
        return s;
    }

    public static NetworkStates.NetworkState getNetworkState(Context ctx) {
        // Starts as OTHER named none, so a missing Context or a failure returns this default.
        NetworkStates.NetworkState state = new NetworkStates.NetworkState(NetworkStates.NetworkType.OTHER, "none");
        // A null argument falls back to the Context given to setContext.
        if (ctx == null) {
            ctx = context;
        }
        if (ctx != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // With no active network the state is not connected, and type and name keep their
                // defaults.
                state.connected = networkInfo != null;
                if (networkInfo != null) {
                    int nType = networkInfo.getType();
                    // Every non-Wi-Fi connection type is described through TelephonyManager's
                    // network type code; code 13 gives the name LTE and the generation 4G.
                    if (ConnectivityManager.TYPE_WIFI != nType) {
                        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                        int type = telManager.getNetworkType();
                        state.name = getNetworkTypeName(type);
                        state.type = NetworkStates.NetworkType.fromName(getNetworkGeneration(type));
                    } else {
                        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            // The name is the SSID as WifiManager reports it; the type becomes
                            // WIFI even when the manager is unavailable, and the name then stays
                            // none.
                            state.name = wifiInfo.getSSID();
                        }
                        state.type = NetworkStates.NetworkType.WIFI;
                    }
                }
            } catch (Throwable e) {
            }
        }
        return state;
    }

    /**
     * Maps a telephony network type code to a label; unlisted codes keep their number, so 0 gives
     * Other_0.
     */
    public static String getNetworkTypeName(int type) {
        String s;
        switch (type) {
            case 1:
                s = "GPRS";
                break;
            case 2:
                s = "EDGE";
                break;
            case 3:
                s = "UMTS";
                break;
            case 4:
                s = "CDMA";
                break;
            case 5:
                s = "CDMA_0";
                break;
            case 6:
                s = "CDMA_A";
                break;
            case 7:
                s = "CDMA_1xRTT";
                break;
            case 8:
                s = "HSDPA";
                break;
            case 9:
                s = "HSUPA";
                break;
            case 10:
                s = "HSPA";
                break;
            case 11:
                s = "iDEN";
                break;
            case 12:
                s = "CDMA_B";
                break;
            case 13:
                s = "LTE";
                break;
            case 14:
                s = "CDMA_eHRPD";
                break;
            case 15:
                s = "HSPA+";
                break;
            default:
                s = "Other_" + type;
                break;
        }
        return s;
    }

    /**
     * Groups the same codes into generations: 13 gives 4G, 7 gives 2G, 8 gives 3G, and an unlisted
     * code such as 0 gives xG_0.
     */
    public static String getNetworkGeneration(int networkType) {
        String s;
        switch (networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                s = "2G";
                break;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                s = "3G";
                break;
            case 13:
                s = "4G";
                break;
            default:
                s = "xG_" + networkType;
                break;
        }
        return s;
    }
}
