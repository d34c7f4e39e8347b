/*
 * Reads the app key and trace token from the manifest meta-data and supplies the connection
 * settings a WK session needs: server URIs, certificates, the token refresh path and the
 * registration request. The constructor calls initData once, and the encoded values are then read
 * through getAppKey and getTraceToken. The registration headers also use a cached user agent, the
 * value fetched under "set-ver" and the module version string. The signed-in user comes from
 * AuthService, so vipServerUri only works after AuthService.init has run.
 */
package com.alibaba.wukong.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.auth.CertCache;
import app.auth.KeyValueStore;
import app.auth.RegistrationHandler;

import com.alibaba.wukong.AuthConstants;
import com.alibaba.wukong.WKManager;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AuthExtension extends WKManager implements Extension {

    protected Context mContext;
    /**
     * Static, so it is built once per process and shared by every instance; it is filled lazily by
     * getUserAgent.
     */
    private static String USER_AGENT = null;
    /**
     * Cached by getVersion on its first call; it is never cleared afterwards.
     */
    private String version;
    private String traceToken;

    public AuthExtension(Context context) {
        this.mContext = context;
        initData();
    }

    /**
     * Static and overwritten by each constructor, so the last AuthExtension created decides the
     * value every instance returns.
     */
    public static String appKey = null;

    /**
     * Any failure here is only printed, and appKey and traceToken then keep their earlier values.
     * A missing application meta-data bundle counts as declaring neither value.
     */
    private void initData() {
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            appKey = metaData == null ? null : metaData.getString("wk.appKey");
            // An empty or missing "wk.appKey" falls back to the "appKey" entry on the LWPService
            // component's own meta-data.
            if (TextUtils.isEmpty(appKey)) {
                // fall back to the app key declared on the LWP service
                Bundle serviceMetaData = pm.getServiceInfo(
                        new ComponentName(mContext, LWPService.class), PackageManager.GET_META_DATA).metaData;
                if (serviceMetaData != null) {
                    appKey = serviceMetaData.getString("appKey");
                }
            }
            // The key is URL-encoded as UTF-8 because it is appended raw into the VIP server query
            // string and sent as a header.
            if (appKey != null) {
                appKey = URLEncoder.encode(appKey, "UTF-8");
            }

            // The trace token is read only from the application meta-data and has no service-level
            // fallback.
            traceToken = metaData == null ? null : metaData.getString("wk.traceToken");
            if (traceToken != null) {
                traceToken = URLEncoder.encode(traceToken, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getAppKey() {
        return appKey;
    }

    protected String getTraceToken() {
        return traceToken;
    }

    /**
     * Returns null when no fetcher is registered under "set-ver" or when it yields null; otherwise
     * returns the fetched object's toString.
     */
    protected String getSetVersion() {
        String res = null;
        DataFetcher fetcher = mDataFetchers.get("set-ver");
        if (fetcher != null) {
            Object set = fetcher.fetch();
            if (set != null) {
                res = set.toString();
            }
        }
        return res;
    }

    /**
     * Synchronized so concurrent first callers build the string once; module versions set after
     * the first call never appear in it.
     */
    protected synchronized String getVersion() {
        if (version == null) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            // Each entry becomes "name:version", separated by commas, in the map's iteration
            // order; for example, one entry au=6 gives "au:6", and a second entry im=3 gives
            // "au:6,im:3".
            for (Map.Entry<String, Integer> ent : moduleVersion.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(',');
                }
                builder.append(ent.getKey()).append(':').append(ent.getValue());
            }
            version = builder.toString();
        }
        return version;
    }

    @Override
    public URI fixedServerURI() {
        return null;
    }

    @Override
    public final URI vipServerUri() {
        StringBuilder builder = new StringBuilder();
        // The environment picks the base URL, which already has a query string, so every later
        // parameter begins with '&'.
        builder.append(Config.getVipServer(getEnvironment()));
        builder.append("&ver=").append(getVersion());
        // A null app key is appended as the literal text "null".
        builder.append("&appkey=").append(getAppKey());

        // latestAuthInfo throws IllegalStateException if AuthService.init has not been called.
        AuthInfo info = AuthService.getInstance().latestAuthInfo();
        long openId = info == null ? 0 : info.getOpenId();

        // An openId of 0, including the case where there is no auth info, leaves the uid parameter
        // out.
        if (openId != 0) {
            builder.append("&uid=").append(openId);
            // The encoded "@domain" follows the numeric id directly, so for openId 42 and domain d
            // the query gets "&uid=42%40d".
            String domain = "@" + info.getDomain();
            try {
                domain = URLEncoder.encode(domain, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append(domain);
        }
        return URI.create(builder.toString());
    }

    @Override
    public URI defaultServerURI() {
        return URI.create(Config.getDefaultServerUrl(getEnvironment()));
    }

    @Override
    public final String refreshTokenUri() {
        return "/r/OAuthI/refreshToken";
    }

    @Override
    public String getVhost() {
        return "WK";
    }

    @Override
    public KeyValueStore getDNSForHttp() {
        return null;
    }

    @Override
    public final Map<String, byte[]> pubkeys() {
        return CertCache.getCertificates();
    }

    /**
     * Each call builds a new anonymous Registration; it holds no state of its own and reads
     * current values through the outer getters.
     */
    @Override
    public final RegistrationHandler.Registration registration() {
        return reg();
    }

    private RegistrationHandler.Registration reg() {
        return new RegistrationHandler.Registration() {

            @Override
            public Request.Builder request() {
                Request.Builder builder = Request.request("/reg");
                // All header values are read at build time, so a token or device id that changes
                // later needs a new request; AuthService returns null for these before init.
                builder.header("token", AuthService.getInstance().getAccessToken(), true);
                builder.header("ua", getUserAgent(), true);
                builder.header("did", AuthService.getInstance().getDeviceId(), true);
                builder.header("app-key", getAppKey(), true);
                builder.header("trace", getTraceToken(), true);
                builder.header("set-ver", getSetVersion(), true);
                builder.header("wv", getVersion(), true);
                return builder;
            }

            @Override
            public void apply(Response response) {

            }

            @Override
            public List<String> noAuthUrls() {
                // Only these three paths are listed; the first is the same path that
                // refreshTokenUri returns.
                return Arrays.asList("/r/OAuthI/refreshToken", "/r/OAuthI/login",
                        "/r/OAuthI/sendLoginSms");
            }

            @Override
            public void refreshToken() {
                // Does nothing if AuthService has not been initialized.
                AuthService.getInstance().refreshToken();
            }
        };
    }

    /**
     * Builds "Android/<release> (<model>;<locale>) App/<versionName>" once, then reuses it for the
     * rest of the process.
     */
    private String getUserAgent() {
        if (USER_AGENT == null) {
            StringBuilder ua = new StringBuilder("Android/").append(Build.VERSION.RELEASE);
            ua.append(" (").append(Build.MODEL).append(";");
            ua.append(Locale.getDefault().toString()).append(")");
            ua.append(" App/").append(getVersionName(mContext));
            USER_AGENT = ua.toString();
        }
        return USER_AGENT;
    }

    /**
     * Returns the empty string when the package cannot be found.
     */
    private String getVersionName(Context context) {
        String ret = "";
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            ret = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each array is indexed by Environment.getValue(): index 0 holds the standard host and index 1
     * the sandbox host. Any other value throws ArrayIndexOutOfBoundsException.
     */
    static class Config {
        private static final String[] VIP_SERVER_URL = new String[] { "http://vip.messaging.example/lws?os=android",
                "http://vip.messaging.example/lws?sandbox=true&os=android" };

        private static final String[] DEFAULT_SERVER_URL = new String[] { "lws://gateway.messaging.example:443",
                "lws://gateway-sandbox.messaging.example:443" };

        private Config() {
        }

        public static String getVipServer(AuthConstants.Environment env) {
            return VIP_SERVER_URL[env.getValue()];
        }

        public static String getDefaultServerUrl(AuthConstants.Environment env) {
            return DEFAULT_SERVER_URL[env.getValue()];
        }
    }
}
