package com.alibaba.doraemon.utils;

import android.os.Handler;
import android.os.Looper;

public class CallbackUtils {
	private static Handler sMainHandler;

	/**
	 * Runs at once on the main thread, else posts to it.
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			synchronized (CallbackUtils.class) {
				if (sMainHandler == null) {
					sMainHandler = new Handler(Looper.getMainLooper());
				}
			}
			sMainHandler.post(runnable);
		}
	}
}
