/*
 * Stand-in for the UT analytics SDK (com.ut.mini), which can't be had here: the hook that adds
 * the app's own values to a crash report.
 */
package com.ut.mini.crashhandler;

import java.util.Map;

public interface IUTCrashCaughtListner {
	Map<String, String> onCrashCaught(Thread thread, Throwable ex);
}
