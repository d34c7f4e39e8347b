/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here. It authorizes no
 * one at Weibo: anthorize answers at once with the uid and access token of a Weibo account of the
 * stand-ins' user store (standin.users.UserStore), the one the setting standin.weibo.uid names
 * (default: the store's first Weibo account), as long as the app key is the store's Weibo app id.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import standin.users.UserStore;

public class WeiboAuth {
	/** Setting: the uid of the Weibo account that signs in. */
	public static final String UID_PROPERTY = "standin.weibo.uid";

	private final String mappKey;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		mappKey = appKey;
	}

	/** Authorizes and calls the listener on the main thread. */
	public void anthorize(final WeiboAuthListener listener) {
		UserStore store = UserStore.open();
		String appKey = store.apps().get("weibo");
		UserStore.ThirdAccount account = store.thirdAccount("weibo", System.getProperty(UID_PROPERTY));
		final Bundle values = new Bundle();
		final WeiboException error;
		if (appKey == null || !appKey.equals(mappKey)) {
			error = new WeiboException("appkey is not valid: " + mappKey);
		} else if (account == null) {
			error = new WeiboException("no such Weibo account");
		} else {
			error = null;
			values.putString("uid", account.openid);
			values.putString("access_token", account.accessToken);
			values.putString("expires_in", "157679999");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null)
					listener.onWeiboException(error);
				else
					listener.onComplete(values);
			}
		});
	}
}
