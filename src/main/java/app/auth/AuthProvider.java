/*
 * Manages a client sign-in session. Login, registration and SMS sign-in validate their parameters,
 * call OAuthIService, save the returned token and user in AuthStore, then send a "/subscribe"
 * request over LWP with the access token before reporting success. The status field gates the
 * flow: no sign-in starts while it is LOGINING, and isLogin and getActiveAccessToken answer
 * positively only in SUCCESS. Refresh, logout and kick-out replace or clear the same in-memory
 * token and AuthInfoImpl. Local broadcasts announce login, logout and kick-out.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.auth.AuthExtension;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthParam;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.auth.SmsParam;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

public class AuthProvider {

    private static final String TAG = "DefaultAuthProvider";
    /**
     * Intent actions sent through broadcast(); they are package-visible because KickOutReceiver
     * sends ACTION_KICKOUT itself.
     */
    static final String ACTION_LOGIN = "com.alibaba.wukong.auth.LOGIN";
    static final String ACTION_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";
    static final String ACTION_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";

    private Context mContext;
    /**
     * Read by every sign-in entry point; it starts UNKNOWN, so isLogin is false until a login
     * completes or autoLogin accepts the stored session.
     */
    private LoginStatus status = LoginStatus.UNKNOWN;
    /**
     * Filled in place by each successful sign-in and cleared by logout and kickOut; getAuthInfo
     * may replace the instance with the user loaded from AuthStore.
     */
    private AuthInfoImpl authInfo = new AuthInfoImpl();
    /**
     * In-memory copy of the access token; null after logout or kickOut, and refilled lazily from
     * AuthStore by getAccessToken.
     */
    private String accessToken;

    public AuthProvider(Context context) {
        mContext = context;
        // AuthStore is initialised here, before any load or save in the methods below can run.
        AuthStore.instance().init(mContext);
    }

    public synchronized void login(final LoginParam param, final Callback<AuthInfo> callback) {
        Log.v(TAG, "login start ...");
        // Only one sign-in may be in flight: a second call fails at once with code "100" and the
        // running attempt keeps its own callback.
        if (status == LoginStatus.LOGINING) {
            Log.v(TAG, "login is running");
            CallbackUtils.onException(callback, "100", "TRYING_ERR, login is running");
            return;
        }

        // Validation runs before status changes, so a bad parameter reports "101002" and leaves
        // the session state as it was.
        String err = validateLoginParam(param);
        if (null != err) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR: " + err);
            return;
        }

        synchronized (this) {
            // Set before the RPC is issued so concurrent calls and outside refreshes see the
            // attempt; it stays LOGINING until the RPC fails or the subscribe reply arrives.
            status = LoginStatus.LOGINING;
            Callback<OAuthModel> cb = new Callback<OAuthModel>() {
                @Override
                public void onSuccess(OAuthModel t) {
                    Log.v(TAG, "login success.");
                    authInfo.openId = param.openId;
                    authInfo.domain = param.domain;
                    authInfo.nickname = param.nickname;
                    authInfo.cmd = t.cmd;
                    accessToken = t.accessToken;

                    AuthStore.instance().saveToken(t);
                    AuthStore.instance().saveUser(authInfo);
                    // The caller's callback is not completed here; subscribeLogin finishes it
                    // after the "/subscribe" reply, so a granted token can still end in failure.
                    subscribeLogin(t.accessToken, callback);
                }

                @Override
                public void onException(String code, String reason) {
                    Log.v(TAG, "login failed, " + code + " " + reason);
                    // FAILED lets the next sign-in attempt through; authInfo keeps whatever it
                    // held before.
                    status = LoginStatus.FAILED;
                    CallbackUtils.onException(callback, code, reason);
                }

                @Override
                public void onProgress(OAuthModel data, int progress) {
                }
            };
            CallbackRequestHandler<OAuthModel> rpcHandler = new CallbackRequestHandler<OAuthModel>(cb) {
            };
            OAuthIService manager = ServiceFactory.get(OAuthIService.class);
            manager.loginWithToken(AuthModelMapper.toTokenLoginModel(param, mContext), rpcHandler);
        }
    }

    /**
     * Same flow as login, but the request is built from AuthParam and isReg is passed to
     * AuthModelMapper.
     */
    public synchronized void register(final AuthParam param, final boolean isReg, final Callback<AuthInfo> callback) {
        Log.v(TAG, "login start ...");
        if (status == LoginStatus.LOGINING) {
            Log.v(TAG, "login is running");
            CallbackUtils.onException(callback, "100", "TRYING_ERR, login is running");
            return;
        }

        String err = validateAuthParam(param);
        if (null != err) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR: " + err);
            return;
        }

        synchronized (this) {
            status = LoginStatus.LOGINING;
            Callback<OAuthModel> cb = new Callback<OAuthModel>() {
                @Override
                public void onSuccess(OAuthModel t) {
                    Log.v(TAG, "register success.");
                    authInfo.openId = param.openId;
                    authInfo.domain = param.domain;
                    authInfo.nickname = param.nickname;
                    authInfo.cmd = t.cmd;
                    accessToken = t.accessToken;

                    AuthStore.instance().saveToken(t);
                    AuthStore.instance().saveUser(authInfo);
                    subscribeLogin(t.accessToken, callback);
                }

                @Override
                public void onException(String code, String reason) {
                    Log.v(TAG, "login failed, " + code + " " + reason);
                    status = LoginStatus.FAILED;
                    CallbackUtils.onException(callback, code, reason);
                }

                @Override
                public void onProgress(OAuthModel data, int progress) {
                }
            };
            CallbackRequestHandler<OAuthModel> rpcHandler = new CallbackRequestHandler<OAuthModel>(cb) {
            };
            OAuthIService manager = ServiceFactory.get(OAuthIService.class);
            // isReg affects only the request model; success and failure handling are identical for
            // both values.
            manager.login(AuthModelMapper.toLoginModel(param, mContext, isReg), rpcHandler);
        }
    }

    /**
     * auth by sms
     */
    public void sendLoginSms(final SmsParam param, final Callback<Void> callback) {
        // Not synchronized and not gated by status, so a code can be requested while a sign-in
        // runs; no session state changes here or on the reply.
        Log.v(TAG, "send sms ...");

        String err = validateSmsParam(param);
        if (null != err) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR: " + err);
            return;
        }
        // The caller's callback goes straight to the handler, so the send result reaches the
        // caller with no local handling.
        CallbackRequestHandler<Void> rpcHandler = new CallbackRequestHandler<Void>(callback, true) {
        };
        OAuthIService manager = ServiceFactory.get(OAuthIService.class);
        manager.sendLoginSms(AuthModelMapper.toSmsRequestModel(param, mContext), rpcHandler);
    }

    public synchronized void loginBySms(final SmsParam param, final Callback<AuthInfo> callback) {
        Log.v(TAG, "login start ...");
        if (status == LoginStatus.LOGINING) {
            Log.v(TAG, "login is running");
            CallbackUtils.onException(callback, "100", "TRYING_ERR, login is running");
            return;
        }

        String err = validateSmsParam(param);
        if (null != err) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR: " + err);
            return;
        }

        synchronized (this) {
            status = LoginStatus.LOGINING;
            Callback<OAuthModel> cb = new Callback<OAuthModel>() {
                @Override
                public void onSuccess(OAuthModel t) {
                    Log.v(TAG, "login success.");
                    // Unlike login and register, the openId comes from the server reply rather
                    // than from the parameter, and nickname is not set here.
                    authInfo.openId = t.openId;
                    authInfo.domain = param.domain;
                    authInfo.cmd = t.cmd;
                    authInfo.mobile = param.mobile;
                    accessToken = t.accessToken;

                    AuthStore.instance().saveToken(t);
                    AuthStore.instance().saveUser(authInfo);
                    subscribeLogin(t.accessToken, callback);
                }

                @Override
                public void onException(String code, String reason) {
                    Log.v(TAG, "login failed, " + code + " " + reason);
                    status = LoginStatus.FAILED;
                    CallbackUtils.onException(callback, code, reason);
                }

                @Override
                public void onProgress(OAuthModel data, int progress) {
                }
            };
            CallbackRequestHandler<OAuthModel> rpcHandler = new CallbackRequestHandler<OAuthModel>(cb) {
            };
            OAuthIService manager = ServiceFactory.get(OAuthIService.class);
            manager.loginBySms(AuthModelMapper.toSmsRequestModel(param, mContext), rpcHandler);
        }
    }

    /**
     * Checks fields in a fixed order and returns only the first failure, with a leading space so
     * it reads after "PARAMETER_ERR:"; null means valid. Example: empty domain and openId 0
     * together yield " domain is empty".
     */
    private String validateLoginParam(LoginParam param) {
        if (null == param) {
            return " login param is null";
        } else if (TextUtils.isEmpty(param.domain)) {
            return " domain is empty";
        } else if (param.openId == 0L) {
            return " openId can not be zero";
        } else if (TextUtils.isEmpty(param.secretToken)) {
            return " secretToken is empty";
        } else if (TextUtils.isEmpty(param.appKey)) {
            return " appKey is empty";
        }
        return null;
    }

    /**
     * Reuses the org, domain, appKey and appSecret checks shared with the SMS path, then requires
     * a non-zero openId and an openSecret.
     */
    private String validateAuthParam(AuthParam param) {
        if (null == param) {
            return " register param is null";
        }

        String err = validateAppCredentials(param.org, param.domain, param.appKey, param.appSecret);
        if (null != err) {
            return err;
        } else if (param.openId == 0L) {
            return " openId can not be zero";
        } else if (TextUtils.isEmpty(param.openSecret)) {
            return " openSecret is empty";
        }
        return null;
    }

    private String validateSmsParam(SmsParam param) {
        if (null == param) {
            return " sms param is null";
        }

        String err = validateAppCredentials(param.org, param.domain, param.appKey, param.appSecret);
        if (null != err) {
            return err;
        } else if (TextUtils.isEmpty(param.mobile)) {
            return " mobile is empty";
        }
        return null;
    }

    /**
     * Returns null only when all four are non-empty; TextUtils.isEmpty treats null and "" alike.
     */
    private String validateAppCredentials(String org, String domain, String appKey, String appSecret) {
        if (TextUtils.isEmpty(org)) {
            return " org is empty";
        } else if (TextUtils.isEmpty(domain)) {
            return " domain is empty";
        } else if (TextUtils.isEmpty(appKey)) {
            return " appKey is empty";
        } else if (TextUtils.isEmpty(appSecret)) {
            return " appSecret is empty";
        }
        return null;
    }

    public synchronized void logout() {
        Log.v(TAG, "logout success, status: " + status.getStatus());

        AuthStore.instance().clearCredentials();
        accessToken = null;
        authInfo.clear();
        // This check must run before status becomes FAILED: only a SUCCESS session broadcasts
        // LOGOUT, so a subscribe failure during sign-in, where status is still LOGINING, sends
        // none.
        if (isLogin()) {
            broadcast(ACTION_LOGOUT);
        }
        status = LoginStatus.FAILED;
    }

    /**
     * Clears the same state as logout but broadcasts nothing; KickOutReceiver sends ACTION_KICKOUT
     * right after calling this. Unlike logout it is not synchronized.
     */
    void kickOut() {
        Log.v(TAG, "kickOut success.");
        AuthStore.instance().clearCredentials();
        accessToken = null;
        authInfo.clear();
        status = LoginStatus.FAILED;
    }

    public boolean isLogin() {
        return status == LoginStatus.SUCCESS;
    }

    /**
     * subscribe calls this with false; with true, the refresh is skipped while a sign-in is
     * running so the stored token is not replaced mid sign-in.
     */
    public void refresh(final boolean outside) {
        if (outside && status == LoginStatus.LOGINING) {
            Log.v(TAG, "refresh canceled, login running");
            return;
        }
        OAuthModel token = AuthStore.instance().loadToken();
        String refreshToken = token == null ? null : token.refreshToken;
        // Without a stored refresh token the session cannot be renewed, so it is ended through
        // logout.
        if (TextUtils.isEmpty(refreshToken)) {
            logout();
            Log.w(TAG, "refresh failed, token is empty");
            return;
        }

        Callback<OAuthModel> callback = new Callback<OAuthModel>() {
            @Override
            public void onSuccess(OAuthModel t) {
                Log.v(TAG, "refresh success.");
                accessToken = t.accessToken;
                AuthStore.instance().saveToken(t);
                // Resubscribes only when logged in, and with retry false, so a second auth error
                // ends in logout instead of another refresh; otherwise the new token is just
                // stored.
                if (isLogin()) {
                    subscribe(t.accessToken, false);
                }
            }

            @Override
            public void onException(String code, String reason) {
                Log.v(TAG, "refresh failed, " + code + " " + reason);
                // status is read again at reply time, so if a sign-in started after this refresh
                // began, the refresh failure does not log that sign-in out.
                if (outside && status == LoginStatus.LOGINING) {
                    Log.v(TAG, "refresh failed but do nothing, status: " + status.getStatus());
                } else {
                    int iCode = AuthModelMapper.parseIntOrZero(code);
                    // Auth errors end the session; any other code keeps status and only marks
                    // authInfo OFFLINE. Example: "110001" is at least 110000 and causes logout.
                    if (isAuthError(iCode)) {
                        logout();
                    } else {
                        authInfo.status = AuthInfo.AuthStatus.OFFLINE;
                    }
                }
            }

            @Override
            public void onProgress(OAuthModel data, int progress) {
            }
        };
        CallbackRequestHandler<OAuthModel> rpcHandler = new CallbackRequestHandler<OAuthModel>(callback) {
        };
        OAuthIService manager = ServiceFactory.get(OAuthIService.class);
        // The app key comes from AuthExtension's static field, not from the last login parameter.
        manager.refreshToken(AuthModelMapper.toRefreshTokenModel(refreshToken, this.getAppKey(), mContext), rpcHandler);
    }

    private String getAppKey() {
        return AuthExtension.appKey;
    }

    public AuthInfoImpl getAuthInfo() {
        // This openId check runs outside the lock; AuthStore is read only when memory holds no
        // user, and a stored user with openId 0 counts as none, giving null.
        if (authInfo.getOpenId() == 0) {
            synchronized (this) {
                AuthInfoImpl info = AuthStore.instance().loadUser();
                if (null == info || info.openId == 0) {
                    return null;
                }
                // Replaces the instance instead of copying fields, so later sign-ins fill in the
                // loaded object.
                authInfo = info;
            }
        }
        return authInfo;
    }

    void broadcast(final String action) {
        // LocalBroadcastManager delivers only within this app's process; the intent has no extras,
        // so receivers learn only the action.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(action);
        mgr.sendBroadcast(intent);
    }

    /**
     * Restores a session from storage: status becomes SUCCESS as soon as the stored user matches
     * openId and a token exists, and the subscribe reply then confirms or corrects it.
     */
    public synchronized void autoLogin(long openId) {
        Log.v(TAG, "auth login start ...");

        if (status == LoginStatus.LOGINING) {
            Log.v(TAG, "auth login running");
            return;
        }

        synchronized (this) {
            // openId 0, no stored user, or a stored user with a different openId all fall through
            // to logout, so the stored token is reused only for the matching user.
            if (openId != 0) {
                AuthInfoImpl info = getAuthInfo();
                if (info != null && info.openId == openId) {
                    String token = getAccessToken();
                    if (TextUtils.isEmpty(token)) {
                        Log.v(TAG, "auto login failed, token is empty");
                        logout();
                        return;
                    }
                    // Set before subscribing so refresh's success path, which resubscribes only
                    // when isLogin is true, can run. Trace: subscribe(retry true) gets an auth
                    // error, refresh(false) gets a new token, subscribe(retry false) gets another
                    // auth error, then logout.
                    status = LoginStatus.SUCCESS;
                    subscribe(token, true);
                    return;
                }
            }
            logout();
        }
    }

    /**
     * retry true allows one refresh on an auth error; any other non-OK status still counts as
     * logged in but OFFLINE, so the session is kept.
     */
    private void subscribe(String token, final boolean retry) {
        sendSubscribe(token, new Reply<Response>() {
            @Override
            public void on(Response response) {
                if (response.status() == Constants.Status.OK) {
                    Log.v(TAG, "subscribe success.");
                    status = LoginStatus.SUCCESS;
                    authInfo.status = AuthInfo.AuthStatus.ONLINE;
                } else if (isAuthError(response.status().code)) {
                    Log.v(TAG, "subscribe failed.");
                    if (retry) {
                        refresh(false);
                    } else {
                        String code = String.valueOf(response.status().code);
                        // The payload bytes are decoded with the platform default charset; a
                        // missing payload becomes "UNKNOWN_ERR".
                        String reason = response.payload() != null ? new String(response.payload())
                                                                   : "UNKNOWN_ERR";
                        Log.v(TAG, "subscribe failed, " + code + " " + reason);
                        logout();
                    }
                } else {
                    Log.d(TAG, "subscribe success offline.");
                    status = LoginStatus.SUCCESS;
                    authInfo.status = AuthInfo.AuthStatus.OFFLINE;
                }
            }
        });
    }

    /**
     * Unlike subscribe, any non-OK reply, auth error or not, logs out and fails the caller, so a
     * fresh sign-in succeeds only in the ONLINE state.
     */
    private void subscribeLogin(String token, final Callback<AuthInfo> callback) {
        sendSubscribe(token, new Reply<Response>() {
            @Override
            public void on(Response response) {
                if (response.status() == Constants.Status.OK) {
                    Log.v(TAG, "login subscribe success.");
                    status = LoginStatus.SUCCESS;
                    authInfo.status = AuthInfo.AuthStatus.ONLINE;
                    // ACTION_LOGIN is broadcast only here, before the caller's callback; autoLogin
                    // restores a session without it.
                    broadcast(ACTION_LOGIN);
                    CallbackUtils.onSuccess(callback, authInfo);
                } else {
                    String code = String.valueOf(response.status().code);
                    String reason = response.payload() != null ? new String(response.payload())
                                                               : "UNKNOWN_ERR";
                    Log.v(TAG, "login subscribe failed, " + code + " " + reason);
                    // logout runs while status is still LOGINING, so no LOGOUT broadcast goes out,
                    // and status is FAILED by the time the caller is notified.
                    logout();
                    CallbackUtils.onException(callback, code, reason);
                }
            }
        });
    }

    /**
     * Shared by both subscribe paths: one request to "/subscribe" with the token in a "token"
     * header, answered once through the given Reply.
     */
    private void sendSubscribe(String token, Reply<Response> reply) {
        Request.Builder sub = Request.request("/subscribe");
        sub.header("token", token);
        LWP.askOnce(sub.build(), reply);
    }

    public String getDeviceId() {
        return DeviceIds.getDeviceId(mContext);
    }

    public String getActiveAccessToken() {
        // Returns null while signing in, after a failure or after logout, even if a token is still
        // stored.
        return isLogin() ? getAccessToken() : null;
    }

    private String getAccessToken() {
        // Falls back to AuthStore when the field is null or empty and caches the result; it can
        // still return null if nothing is stored.
        if (TextUtils.isEmpty(accessToken)) {
            OAuthModel token = AuthStore.instance().loadToken();
            accessToken = token != null ? token.accessToken : null;
        }
        return accessToken;
    }


    public void setNickname(String nickname) {
        // Null or empty names are ignored; otherwise memory and AuthStore are updated together,
        // with no server call.
        if (!TextUtils.isEmpty(nickname)) {
            authInfo.nickname = nickname;
            AuthStore.instance().updateNickname(nickname);
        }
    }

    enum LoginStatus {
        /**
         * The numeric values are used here only in log messages; comparisons use the constants
         * themselves.
         */
        UNKNOWN(0), SUCCESS(1), FAILED(-1), LOGINING(2);
        private int status;

        LoginStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    // error codes after which the session is dropped
    private boolean isAuthError(int code) {
        // Example: 110005 and 101002, the PARAMETER_ERR code used above, both count; 109999 counts
        // only if it equals UNAUTHORIZED's code.
        return Constants.Status.UNAUTHORIZED.code == code
               || code >= 110000
               || code == 101002
               || code == 101004;
    }

    /**
     * Sends the kick request and reports its result to callback; no local status or token changes
     * here.
     */
    public void kick(int kickCause, String reason, Callback<Void> callback) {
        Log.v(TAG, "send kick ...");

        CallbackRequestHandler<Void> rpcHandler = new CallbackRequestHandler<Void>(callback, true) {
        };
        OAuthIService manager = ServiceFactory.get(OAuthIService.class);
        manager.kick(kickCause, reason, rpcHandler);
    }
}
