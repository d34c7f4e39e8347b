/*
 * Process-wide singleton that forwards login, logout, registration, SMS and kick calls to one
 * AuthProvider. One of the init overloads must run first: it records the "au" module version,
 * starts LWP with either the default or a given service class, and subscribes the provider to the
 * "/push/kickout" push topic. Most public calls throw IllegalStateException before init. The
 * package-private helpers used by AuthExtension return null or do nothing instead.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import app.auth.AuthProvider;
import app.auth.KickOutReceiver;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;

/**
 * Authentication Service
 */
public final class AuthService {

    private static final String TAG = "AuthService";

    public static final String VERSION = "2.0.8.7";
    /**
     * Registered as the version of module "au", so it shows up as "au:6" in the version string
     * AuthExtension builds.
     */
    public static final int VERSION_INT = 6;

    private static final String VERSION_MODULE = "au";

    /**
     * A null value means init has not run; every guard in this class checks this field.
     */
    private AuthProvider authProvider;

    private AuthService() {}

    /**
     * The holder class creates the instance on first use of getInstance, through JVM class
     * initialization.
     */
    static class InstanceHolder {
        public static AuthService sInstance = new AuthService();

        private InstanceHolder() {}
    }

    public static AuthService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Only the first init of either overload takes effect; later calls, even with another service
     * class, are ignored.
     */
    public synchronized void init(Context applicationContext) {
        if (authProvider == null) {
            doInit(applicationContext, true, null);
            Log.d(TAG, "init success.");
        }
    }

    public synchronized void init(Context applicationContext, Class<? extends LWPService> serviceClass) {
        if (authProvider == null) {
            doInit(applicationContext, false, serviceClass);
            Log.d(TAG, "init success with service.");
        }
    }

    private void doInit(Context applicationContext, boolean useDefault,
            Class<? extends LWPService> serviceClass) {
        setVersion(VERSION_MODULE, VERSION_INT);
        // The application context is stored instead of the caller's context, so the provider and
        // LWP do not keep an Activity alive.
        applicationContext = applicationContext.getApplicationContext();
        authProvider = new AuthProvider(applicationContext);
        if (useDefault) {
            LWP.initialize(applicationContext);
        } else {
            LWP.initialize(applicationContext, serviceClass);
        }
        // Subscription comes after LWP.initialize, because the push channel must exist before a
        // receiver is attached.
        LWP.subscribe("/push/kickout", new KickOutReceiver(authProvider));
    }

    private void checkInitialize() {
        if (authProvider == null) throw new IllegalStateException("init should be invoked first!");
    }

    public void login(LoginParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.login(param, callback);
    }

    public void logout() {
        checkInitialize();
        // The provider's session is cleared before the LWP connection logs out.
        authProvider.logout();
        LWP.logout();
    }

    public boolean isLogin() {
        checkInitialize();
        return authProvider.isLogin();
    }
    
    public AuthInfo latestAuthInfo() {
        checkInitialize();
        return authProvider.getAuthInfo();
    }

    /**
     * Passes true to refresh; this is the path the registration's refreshToken callback uses.
     */
    void refreshToken() {
        if (authProvider != null) {
            authProvider.refresh(true);
        }
    }

    String getDeviceId() {
        return authProvider == null ? null : authProvider.getDeviceId();
    }

    String getAccessToken() {
        return authProvider == null ? null : authProvider.getActiveAccessToken();
    }

    public void autoLogin(long openId) {
        checkInitialize();
        authProvider.autoLogin(openId);
    }

    /**
     * register and login(AuthParam) go through the same provider call; the boolean tells them
     * apart (true for register, false for login).
     */
    public void register(AuthParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.register(param, true, callback);
    }

    public void login(AuthParam param, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.register(param, false, callback);
    }

    public void sendLoginSms(SmsParam params, Callback<Void> callback) {
        checkInitialize();
        authProvider.sendLoginSms(params, callback);
    }

    public void loginBySms(SmsParam params, Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginBySms(params, callback);
    }

    /**
     * Silently ignored before init, unlike most public calls, which throw.
     */
    public void setNickname(String nickname) {
        if (authProvider != null) {
            authProvider.setNickname(nickname);
        }
    }

    /**
     * Forwards to the provider's kick.
     */
    public void kickout(int type, String msg, Callback<Void> callback) {
        checkInitialize();
        authProvider.kick(type, msg, callback);
    }

    /**
     * Set the version of a module.
     * @param name the module name you want to set
     * @param v the version of module
     * @deprecated delegates to {@link WKManager#setVersion(String, int)}.
     */
    @Deprecated
    public void setVersion(String name, int v) {
        // Static delegation: the value goes to WKManager's shared module version table whatever
        // the instance.
        WKManager.setVersion(name, v);
    }

    /**
     * Register a listener to be notified of connection state changes.
     * @param listener the listener
     * @deprecated delegates to {@link WKManager#registerConnectionListener(ConnectionListener)}.
     */
    @Deprecated
    public void registerConnectionListener(ConnectionListener listener) {
        WKManager.registerConnectionListener(listener);
    }
}
