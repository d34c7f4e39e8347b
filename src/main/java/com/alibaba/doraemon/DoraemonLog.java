package com.alibaba.doraemon;

import android.util.Log;

/**
 * Logcat output of the kernel. Debug and info lines appear only in debug mode
 * (Doraemon.setDebugMode); warnings and errors always.
 */
public class DoraemonLog {

	public static void d(String tag, String msg) {
		if (Doraemon.getDebugMode()) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (Doraemon.getDebugMode()) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (Doraemon.getDebugMode()) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
