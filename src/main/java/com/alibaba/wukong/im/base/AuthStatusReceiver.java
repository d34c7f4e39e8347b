/*
 * Resets per-account IM state whenever the login status changes. The constructor registers an
 * inner receiver with LocalBroadcastManager for the LOGIN, KICKOUT and LOGOUT actions. On each
 * such broadcast it logs the action suffix and clears state through the injected IMContext and
 * caches, which it reads only when a broadcast arrives, after Dagger has filled them.
 */
package com.alibaba.wukong.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserCache;

import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Clears the cached IM data when the login status changes.
 */
@Singleton
public class AuthStatusReceiver {
    @Inject
    protected IMContext mIMContext;

    @Inject
    @Named("wukongim")
    protected android.content.Context mContext;

    @Inject
    protected ConversationCache mConversationCache;

    @Inject
    protected MessageCache mMessageCache;

    @Inject
    protected UserCache mUserCache;

    @Inject
    protected AuthStatusReceiver(@Named("wukongim") android.content.Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.wukong.auth.LOGIN");
        intentFilter.addAction("com.alibaba.wukong.auth.KICKOUT");
        intentFilter.addAction("com.alibaba.wukong.auth.LOGOUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(new AuthActionReceiver(), intentFilter);
    }

    class AuthActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Re-checks the action against the three names; a null action fails every equals, so
            // it never reaches lastIndexOf.
            if ("com.alibaba.wukong.auth.LOGIN".equals(action)
                    || "com.alibaba.wukong.auth.LOGOUT".equals(action)
                    || "com.alibaba.wukong.auth.KICKOUT".equals(action)) {
                int pos = action.lastIndexOf(".");
                // Keeps the text after the last dot, so com.alibaba.wukong.auth.KICKOUT is logged
                // as KICKOUT.
                String extra = pos != -1 ? action.substring(pos + 1) : action;
                TraceUtil.logInfo("[TAG] Login status change", "[Auth] change to " + extra);
                clearCaches();
            }
        }

        private void clearCaches() {
            // The database name is refreshed first, then the message, conversation and user caches
            // are cleared, and the cloud prefs are reopened last with mContext.
            mIMContext.refreshDbName();
            mMessageCache.clear();
            mConversationCache.clear();
            mUserCache.clear();
            CloudSettingPref.openPrefs(mContext);
        }
    }
}
