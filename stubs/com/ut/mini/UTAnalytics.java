/*
 * Stand-in for the UT analytics SDK (com.ut.mini), which can't be had here. A plain stand-in:
 * analytics collects and sends nothing, so each setting is taken and dropped.
 */
package com.ut.mini;

import android.app.Application;
import android.content.Context;

import com.ut.mini.core.sign.UTBaseRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

public class UTAnalytics {
	private static final UTAnalytics sinstance = new UTAnalytics();

	public static UTAnalytics getInstance() {
		return sinstance;
	}

	public void setChannel(String channel) {
	}

	public void setContext(Context context) {
	}

	public void setAppApplicationInstance(Application application) {
	}

	public void setRequestAuthentication(UTBaseRequestAuthentication authentication) {
	}

	public void setCrashCaughtListener(IUTCrashCaughtListner listener) {
	}
}
