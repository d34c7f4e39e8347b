/*
 * Stand-in for the Tencent QQ sign-in SDK (com.tencent.tauth), which can't be had here: the
 * callback of Tencent.login, with only the members the app calls.
 */
package com.tencent.tauth;

public interface IUiListener {
	/** The sign-in result: a JSONObject with "openid" and "access_token". */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
