/*
 * Stand-in for the Tencent QQ sign-in SDK (com.tencent.tauth), which can't be had here. It signs
 * in no one at QQ: login answers at once with the open id and access token of a QQ account of the
 * stand-ins' user store (standin.users.UserStore), the one the setting standin.qq.openid names
 * (default: the store's first QQ account), as long as the app id is the store's QQ app id.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.users.UserStore;

public class Tencent {
	/** Setting: the open id of the QQ account that signs in. */
	public static final String OPENID_PROPERTY = "standin.qq.openid";

	private final String mappId;

	private Tencent(String appId) {
		mappId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Signs in and calls the listener on the main thread; returns 0. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final Object result = signIn();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result instanceof UiError)
					listener.onError((UiError) result);
				else
					listener.onComplete(result);
			}
		});
		return 0;
	}

	private Object signIn() {
		UserStore store = UserStore.open();
		String appId = store.apps().get("qq");
		if (appId == null || !appId.equals(mappId))
			return new UiError(100044, "appid is not valid: " + mappId, null);
		UserStore.ThirdAccount account = store.thirdAccount("qq", System.getProperty(OPENID_PROPERTY));
		if (account == null)
			return new UiError(100046, "no such QQ account", null);
		try {
			JSONObject o = new JSONObject();
			o.put("ret", 0);
			o.put("openid", account.openid);
			o.put("access_token", account.accessToken);
			o.put("expires_in", 7776000);
			return o;
		} catch (JSONException e) {
			return new UiError(-1, e.getMessage(), null);
		}
	}

	/** Nothing to end: the stand-in keeps no session. */
	public void logout(Context context) {
	}
}
