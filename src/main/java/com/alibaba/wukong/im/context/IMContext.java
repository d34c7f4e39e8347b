/*
 * Holds the per-login IM state built from an injected Context and AuthService. It derives the
 * current account's database file name from the latest auth info, caches that name, and records
 * whether the auth info showed a logged-in account. getDbName computes the name lazily through
 * refreshDbName, and isAccountActive relies on that call having run.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.utils.Utils;

import image.DatabaseRepair;
import image.ThreadGroupExecutor;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class IMContext {

    @Inject
    public IMContext(@Named("wukongim") Context context, AuthService authService) {
        this.context = context;
        this.authService = authService;
    }

    protected Context context;

    /**
     * Starts true and is only rewritten by refreshDbName, so it is meaningful only after getDbName
     * has run, as isAccountActive ensures.
     */
    private boolean loggedIn = true;

    private String dbName;

    AuthService authService;

    private Executor executor = new ThreadGroupExecutor();

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        if (executor != null)
            this.executor = executor;
    }

    public String getDbName() {
        // Returns the cached name without consulting auth again; refreshDbName must be called to
        // pick up a different account.
        return dbName != null ? dbName : refreshDbName();
    }

    public synchronized String refreshDbName() {
        AuthInfo authInfo = authService.latestAuthInfo();
        // An openId of 0 counts as no account; e.g. openId 42 with domain d gives the md5 of
        // "42@d" followed by ".db".
        if (authInfo != null && authInfo.getOpenId() != 0) {
            loggedIn = true;
            dbName = Utils.md5(authInfo.getOpenId() + "@" + authInfo.getDomain()) + ".db";
        } else {
            loggedIn = false;
            dbName = "logout.db";
        }
        // begin checking db is ok

        DatabaseRepair.checkDatabase(context, dbName);

        return dbName;
    }

    public boolean isAccountActive() {
        getDbName();
        return loggedIn;
    }

    public long getUid() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? 0 : authInfo.getOpenId();
    }

    public String getNickname() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? null : authInfo.getNickname();
    }

    public boolean isLogin() {
        return authService.isLogin();
    }

    public String getDomain() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? null : authInfo.getDomain();
    }
}
