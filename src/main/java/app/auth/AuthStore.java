/*
 * A process-wide singleton over one SharedPreferences file; init must run before any other method,
 * because every other method uses prefs. Tokens and the user are kept as separate groups of keys
 * and written with apply, which returns before the write reaches disk. Each load builds a new
 * model from those keys. getString and putString give raw access to any other key of the same
 * file.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.wukong.idl.auth.models.OAuthModel;

/**
 * Keeps the login (tokens and user) and the device id in the private preferences "wk_auth", so
 * that autoLogin and the next /reg find them after a restart.
 */
public class AuthStore {

    private static final AuthStore INSTANCE = new AuthStore();

    private SharedPreferences prefs;

    public static AuthStore instance() {
        return INSTANCE;
    }

    /**
     * Only the assignment is synchronized; a second call replaces prefs with a new handle for the
     * same file name.
     */
    public synchronized void init(Context context) {
        prefs = context.getSharedPreferences("wk_auth", Context.MODE_PRIVATE);
    }

    public void saveToken(OAuthModel token) {
        prefs.edit().putString("access_token", token.accessToken)
                .putString("refresh_token", token.refreshToken)
                .putString("token_cmd", token.cmd)
                .putLong("token_open_id", token.openId == null ? 0 : token.openId)
                .apply();
    }

    /**
     * Null when no access token is stored.
     */
    public OAuthModel loadToken() {
        String accessToken = prefs.getString("access_token", null);
        // Only the access token decides whether a token exists; the other three fields may come
        // back null or 0.
        if (accessToken == null) {
            return null;
        }
        OAuthModel token = new OAuthModel();
        token.accessToken = accessToken;
        token.refreshToken = prefs.getString("refresh_token", null);
        token.cmd = prefs.getString("token_cmd", null);
        token.openId = prefs.getLong("token_open_id", 0);
        return token;
    }

    public void saveUser(AuthInfoImpl user) {
        prefs.edit().putLong("open_id", user.openId)
                .putString("domain", user.domain)
                .putString("nickname", user.nickname)
                .putString("cmd", user.cmd)
                .putString("mobile", user.mobile)
                .apply();
    }

    /**
     * Null when no user is stored.
     */
    public AuthInfoImpl loadUser() {
        // Testing for the key, not the value, tells "no user" apart from a stored openId of 0.
        if (!prefs.contains("open_id")) {
            return null;
        }
        AuthInfoImpl user = new AuthInfoImpl();
        user.openId = prefs.getLong("open_id", 0);
        user.domain = prefs.getString("domain", null);
        user.nickname = prefs.getString("nickname", null);
        user.cmd = prefs.getString("cmd", null);
        user.mobile = prefs.getString("mobile", null);
        return user;
    }

    public void updateNickname(String nickname) {
        // Writes only this key; if no open_id is stored, loadUser still returns null.
        prefs.edit().putString("nickname", nickname).apply();
    }

    /**
     * Drops the tokens and the user; the device id stays.
     */
    public void clearCredentials() {
        prefs.edit().remove("access_token").remove("refresh_token").remove("token_cmd")
                .remove("token_open_id").remove("open_id").remove("domain").remove("nickname")
                .remove("cmd").remove("mobile").apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
