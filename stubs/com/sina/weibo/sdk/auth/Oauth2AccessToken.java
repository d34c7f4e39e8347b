/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here: the access token
 * read from an authorization result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
	private String muid = "";
	private String mtoken = "";
	private long mexpiresAt = 0;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (values != null) {
			token.muid = values.getString("uid", "");
			token.mtoken = values.getString("access_token", "");
			try {
				long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
				token.mexpiresAt = System.currentTimeMillis() + expiresIn * 1000L;
			} catch (NumberFormatException e) {
				token.mexpiresAt = 0;
			}
		}
		return token;
	}

	/** A token that is there and has not expired. */
	public boolean isSessionValid() {
		return !mtoken.isEmpty() && System.currentTimeMillis() < mexpiresAt;
	}

	public String getToken() {
		return mtoken;
	}

	public String getUid() {
		return muid;
	}
}
