/*
 * Static helpers for main-thread checks, stack-trace text, and flat conversion between string maps
 * and JSON objects.
 */
package com.alibaba.doraemon.utils;

import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommonUtils {

	public static void throwExceptionNotMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("must be called on the main thread");
		}
	}

	public static String getStackMsg(Throwable throwable) {
		return Log.getStackTraceString(throwable);
	}

	/**
	 * Null values are left out.
	 */
	public static String map2JSONString(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * An empty map when the text is null or not a JSON object.
	 */
	public static Map<String, String> json2Map(String json) {
		Map<String, String> map = new HashMap<String, String>();
		// Null and empty text both return the empty map without parsing.
		if (json != null && json.length() > 0) {
			try {
				JSONObject object = new JSONObject(json);
				for (Iterator<String> it = object.keys(); it.hasNext(); ) {
					String key = it.next();
					// optString turns any value into text, for example {"a":1} gives "a" mapped to
					// "1"; only top-level keys are read.
					map.put(key, object.optString(key));
				}
			} catch (JSONException e) {
				// The parse fails in the constructor, before any key is added, so the map stays
				// empty.
				Log.w("CommonUtils", "not a json object: " + json);
			}
		}
		return map;
	}
}
