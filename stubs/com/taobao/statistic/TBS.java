/*
 * Events before init() or after uninit() are neither logged nor counted, and the count is never
 * reset. The key, environment, debug, security and crash-handler calls have empty bodies here, so
 * they change nothing.
 */
package com.taobao.statistic;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the TBS user-track (UT) analytics SDK, which can't be had here: it sends nothing
 * anywhere. Between init() and uninit() it writes each event to logcat (tag "TBS"); forceUpload
 * reports how many events it saw.
 */
public class TBS {
	private static final String TAG = "TBS";
	private static boolean sInited = false;
	private static String sChannel;
	private static int sEvents = 0;

	public static void setEnvironment(Context context) {
	}

	public static void turnDebug() {
	}

	public static void setChannel(String channel) {
		sChannel = channel;
	}

	public static void turnOnSecuritySDKSupport() {
	}

	public static void setKey(String appKey, String secret) {
	}

	public static synchronized void init() {
		sInited = true;
		Log.i(TAG, "init, channel " + sChannel);
	}

	public static synchronized void uninit() {
		sInited = false;
	}

	public static void updateUserAccount(String account) {
		event("account " + account);
	}

	public static void userRegister(String account) {
		event("register " + account);
	}

	static synchronized void event(String text) {
		if (sInited) {
			sEvents++;
			Log.d(TAG, text);
		}
	}

	public static class Page {
		public static void itemSelected(CT type, String name, int index) {
			event("item " + type + " " + name + " " + index);
		}
	}

	public static class Adv {
		public static void ctrlClicked(CT type, String name, String... args) {
			event("click " + type + " " + name + " " + Arrays.toString(args));
		}

		public static void enter(String page, String... args) {
			event("enter " + page + " " + Arrays.toString(args));
		}

		public static void leave(String page, String... args) {
			event("leave " + page + " " + Arrays.toString(args));
		}

		public static void forceUpload() {
			Log.i(TAG, sEvents + " events, none sent");
		}
	}

	public static class Ext {
		public static void commitEventBegin(String name, Properties properties) {
			event("begin " + name + " " + properties);
		}

		public static void commitEventEnd(String name, Properties properties) {
			event("end " + name + " " + properties);
		}

		public static void commitEvent(String page, int eventId, Object arg1, Object arg2, Object arg3, String... args) {
			event(eventId + " " + page + " " + arg1 + " " + arg2 + " " + arg3 + " " + Arrays.toString(args));
		}
	}

	public static class CrashHandler {
		public static void disableEffect() {
		}

		public static void setSubmitToSystemFlag() {
		}

		public static void turnOff() {
		}
	}
}
