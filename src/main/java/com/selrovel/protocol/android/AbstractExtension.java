/*
 * Base for connection configurations. It gives default answers for most Extension hooks, reads an
 * app key from the application's manifest meta-data, and builds the registration request from the
 * uid, token and app version that subclasses supply. The app key feeds both the vip server address
 * and the registration headers.
 */
package com.selrovel.protocol.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.auth.ByteStore;
import app.auth.DeviceInfo;
import app.auth.KeyValueStore;
import app.auth.RegistrationHandler;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract  class AbstractExtension implements Extension {
    /**
     * Static, so the user agent is built once per process, using the appVersion of whichever
     * instance builds it first, and then reused by all later instances.
     */
    private static String USER_AGENT;
    private Context context;
    private String appKey;
    public AbstractExtension(Context context){
        this.context = context;
        // Null when the lwp.app.key entry is missing or the package cannot be found.
        appKey = getMetaData("lwp.app.key");
    }

    public abstract String uid();

    public abstract String token();

    public abstract String appVersion();

    public KeyValueStore getDNSForHttp(){
        return null;
    }

    public URI defaultServerURI() {
        return null;
    }

    public URI vipServerUri() {
        // The app key goes in as the vhost query parameter, and uid() is read again on every call,
        // alongside fixed sdk and os values.
        return URI.create(String.format("http://vip.push.example/lws?sdk=%s&vhost=%s&os=android&uid=%s", "1.0.0", appKey, uid()));
    }

    public URI fixedServerURI() {
        return null;
    }
    public Map<String, byte[]> pubkeys() {
        return ByteStore.entries;
    }
    public String getVhost() {
        String vhost = DeviceInfo.getVhost();
        // Falls back to WK when DeviceInfo gives a null or empty vhost.
        if(vhost == null || "".equals(vhost)) {
            vhost = "WK";
        }
        return vhost;
    }
    public String refreshTokenUri() {
        return null;
    }

    public RegistrationHandler.Registration registration() {
        return new RegistrationHandler.Registration() {
            // token() is read again each time this builds a request, so every registration carries
            // the current token.
            public Request.Builder request() {
                Request.Builder request = Request.request("/reg");
                request.header("token", token(), true);
                request.header("ua",  getUserAgent(), true);
                request.header("app-key", appKey, true);
                request.header("sdk-ver", "1.0.0", true);
                return request;
            }
            public List<String> noAuthUrls() {
                return Collections.emptyList();
            }
            public void apply(Response response) {

            }
            public void refreshToken() {

            }
        };
    }

    private String getUserAgent(){
        if(USER_AGENT == null){
            // For app version 3.1 and the en_US locale this yields "android 3.1
            // (1.0.0;<model>;<release>;en_US)".
            StringBuilder ua = new StringBuilder();
            ua.append("android ");
            ua.append(appVersion());
            ua.append(" (");
            ua.append("1.0.0").append(";");
            ua.append(Build.MODEL).append(";");
            ua.append(Build.VERSION.RELEASE).append(";");
            ua.append(Locale.getDefault().toString()).append(")");
            USER_AGENT = ua.toString();
        }
        return USER_AGENT;
    }

    private String getMetaData(String key){
        String value = null;
        try {
            Bundle metaData =  context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                value = metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }



}
