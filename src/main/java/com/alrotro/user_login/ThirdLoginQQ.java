/*
 * Adds QQ login on top of ThirdLoginClass using the Tencent SDK. doThirdLogin opens the SDK login
 * and registers this object as its listener. onComplete copies openid and access_token into
 * mauthInfo and starts the server-side login. Cancellation and SDK errors go straight to the
 * listener.
 */
package com.alrotro.user_login;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginQQ extends ThirdLoginClass implements IUiListener {
	private static final String QQSCOPE = "get_simple_userinfo";
	
	private Tencent mappClass;
	
	public ThirdLoginQQ(ThirdLoginInfo appInfo, Activity context, ThirdLoginListener listener){
		super(appInfo, context, listener);
		
		mappClass = Tencent.createInstance(appInfo.appID, context);
	}
	
	public void onCancel() {
		mlistener.loginCancel(mappName);
	}

	/**
	 * If openid or access_token is missing, the JSONException is reported to the listener as a
	 * login error.
	 */
	public void onComplete(Object obj) {
		try {
			// The cast assumes the SDK delivers a JSONObject; any other type throws
			// ClassCastException, which is not caught here.
			JSONObject jso = (JSONObject)obj;
			mauthInfo.openID = jso.getString("openid");
			mauthInfo.accessToken = jso.getString("access_token");
			startLocalLogin();
		} catch (JSONException e) {
			mlistener.loginError(mappName, e.getMessage());
		}
	}

	public void onError(UiError err) {
		mlistener.loginError(mappName, err.errorMessage);
	}

	public void doThirdLogin(){
		mappClass.login(mcontext, QQSCOPE, this);
	}
	
	public void doThirdLogout(){
		mappClass.logout(mcontext);
	}
}
