package com.alibaba.wukong.im.utils;

import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 内部工具方法
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes; null for null input.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isCompatibleApiLevel(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /**
     * A path on this device, as opposed to an http(s) URL or a media id ("@...").
     */
    public static boolean isLocalUrl(String url) {
        return !TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")
                && !url.startsWith("@");
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }

    public static long longValue(Long value) {
        return value == null ? 0L : value;
    }

    public static boolean booleanValue(Boolean value) {
        return value != null && value;
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * A map as a JSON object string (keys as strings); null for a null map.
     */
    public static String toJson(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * The inverse of toJson for string maps; null for empty or unparsable text.
     */
    public static Map<String, String> fromJson(String text) {
        JSONObject json = parse(text);
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.optString(key, null));
        }
        return map;
    }

    /**
     * What toJson wrote for a Map&lt;Long, String&gt; (the at-list: open id to nick) read back.
     */
    public static Map<Long, String> stringToMap(String text) {
        Map<String, String> strings = fromJson(text);
        if (strings == null) {
            return null;
        }
        Map<Long, String> map = new HashMap<Long, String>();
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            map.put(toLong(entry.getKey()), entry.getValue());
        }
        return map;
    }

    /**
     * Inserts the item into a list kept in ascending order, after the items equal to it.
     */
    @SuppressWarnings("unchecked")
    public static <T> void sortAdd(List<T> list, T item) {
        int i = list.size();
        while (i > 0 && ((Comparable<Object>) list.get(i - 1)).compareTo(item) > 0) {
            i--;
        }
        list.add(i, item);
    }

    private static JSONObject parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
