/*
 * Persists cloud settings in a SharedPreferences file of their own for each user. Each setting is
 * stored as a JSON string under the key module plus key, and the last server version is stored
 * under CLOUD_SETTING_VERSION_PREF. mergeSetting and bulkMergeSettings serialize settings and pass
 * them to saveString, and getSetting reads them back through loadString and rebuilds a
 * CloudSettingImpl. All file access goes through getPrefs, which reuses the cached file or opens
 * one named from the injected IMContext's uid and domain. A static read-write lock keeps writes
 * and reads of the file apart within this process.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.utils.Utils;

import com.alibaba.wukong.im.context.IMContext;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSettingPref {
    public static final String CLOUD_SETTING_VERSION_PREF = "cloud_setting_version";

    /**
     * Cached file shared by every method. openPrefs replaces it and leaves it null while the uid
     * is 0, so each getPrefs call tries to open the file again until a user is known.
     */
    private static SharedPreferences prefs;
    @Inject
    protected static IMContext sIMContext;
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Returns false without writing when no file is available or when the module or key is empty.
     * The key is plain concatenation: module "a_b" with key "c" is stored under "a_bc".
     */
    private static boolean saveString(Context context, String module, String pref, String value) {
        SharedPreferences cloudSettingPref = getPrefs(context);
        if (cloudSettingPref == null) {
            Log.d("CloudSetting", "cloudSettingPref is invalid");
            return false;
        }

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(pref)) {
            Log.d("CloudSetting", "param error: key is null");
            return false;
        }

        String key = module + pref;
        try {
            lock.writeLock().lock();
            SharedPreferences.Editor editor = cloudSettingPref.edit();
            editor.putString(key, value);

            // When Utils.isCompatibleApiLevel(9) holds, the asynchronous apply is used; otherwise
            // commit writes synchronously. Both run while the write lock is held.
            if (Utils.isCompatibleApiLevel(9)) {
                editor.apply();
            } else {
                editor.commit();
            }

            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the empty string, never null, for an unavailable file, bad parameters or an absent
     * key. getSetting treats the empty string as no stored setting.
     */
    private static String loadString(Context context, String module, String pref) {
        SharedPreferences cloudSettingPref = getPrefs(context);
        if (cloudSettingPref == null) {
            Log.d("CloudSetting", "cloudSettingPref is invalid");
            return "";
        }

        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(pref)) {
            Log.d("CloudSetting", "param error: key is null");
            return "";
        }

        String key = module + pref;
        try {
            lock.readLock().lock();
            return cloudSettingPref.getString(key, "");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The result reflects only whether the JSON could be built, because saveString's own boolean
     * is not passed on. The four JSON field names must match those getSetting reads back.
     */
    public static boolean mergeSetting(Context context, CloudSettingImpl setting) {
        if (setting == null) {
            Log.d("CloudSetting", "merge cloudSetting is empty");
            return false;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("moduleName", setting.getModuleName());
            obj.put("key", setting.getKey());
            obj.put("value", setting.getValue());
            // A null effect scope is stored as UNKNOWN, as toModel sends it.
            obj.put("effectScope", setting.getEffectScope() == null
                    ? CloudSetting.EffectScopeType.UNKNOWN.toValue() : setting.getEffectScope().toValue());

            saveString(context, setting.getModuleName(), setting.getKey(), obj.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each setting is written separately, so a JSONException part-way through leaves the earlier
     * settings saved and the method returns false.
     */
    public static boolean bulkMergeSettings(Context context, List<CloudSetting> settings) {
        if (settings == null || settings.isEmpty()) {
            Log.d("CloudSetting", "bulkMerge cloudSetting is empty");
            return false;
        }

        try {
            for (CloudSetting setting : settings) {
                JSONObject obj = new JSONObject();
                obj.put("moduleName", setting.getModuleName());
                obj.put("key", setting.getKey());
                obj.put("value", setting.getValue());
                obj.put("effectScope", setting.getEffectScope().toValue());
                saveString(context, setting.getModuleName(), setting.getKey(), obj.toString());
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for empty parameters, for a missing entry, or for stored JSON that lacks any of
     * the four fields. In the last case the JSONException is printed and swallowed.
     */
    public static CloudSetting getSetting(Context context, String module, String key) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            Log.d("CloudSetting", "param error: key is null");
            return null;
        }

        CloudSettingImpl setting;
        String jString = loadString(context, module, key);
        try {
            if (TextUtils.isEmpty(jString)) {
                return null;
            }

            JSONObject obj = new JSONObject(jString);
            setting = new CloudSettingImpl();
            setting.moduleName = obj.getString("moduleName");
            setting.key = obj.getString("key");
            setting.mValue = obj.getString("value");
            setting.effectScope = CloudSetting.EffectScopeType.fromValue(obj.getInt("effectScope"));

            return setting;
        } catch (JSONException e) {
            e.printStackTrace();
            setting = null;
        }

        return setting;
    }

    /**
     * The version is a long stored in the same file as the settings and under the same write lock,
     * so it follows the same per-user file as the settings.
     */
    public static boolean saveVersion(Context context, long version) {
        SharedPreferences cloudSettingPref = getPrefs(context);
        if (cloudSettingPref == null) {
            Log.d("CloudSetting", "cloudSettingPref is invalid");
            return false;
        } else {
            try {
                lock.writeLock().lock();
                SharedPreferences.Editor editor = cloudSettingPref.edit();
                editor.putLong(CLOUD_SETTING_VERSION_PREF, version);

                if (Utils.isCompatibleApiLevel(9)) {
                    editor.apply();
                } else {
                    editor.commit();
                }

                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Fast path without synchronization; only the slower openPrefs path is synchronized.
     */
    private static SharedPreferences getPrefs(Context context) {
        return prefs != null ? prefs : openPrefs(context);
    }

    /**
     * The file name combines uid and domain, e.g. uid 42 with domain "d" gives
     * "cloud_setting_pre_42@d", so each account gets its own file; mode 0 is MODE_PRIVATE. A uid
     * of 0 clears the cache and returns null.
     */
    public synchronized static SharedPreferences openPrefs(Context context) {
        long cid = sIMContext.getUid();
        if (cid != 0) {
            String name = "cloud_setting_pre_" + cid + "@" + sIMContext.getDomain();
            prefs = context.getSharedPreferences(name, 0);
        } else {
            prefs = null;
        }
        return prefs;
    }

    /**
     * Turns the package name into the default module name by replacing dots with underscores, e.g.
     * "com.example.app" becomes "com_example_app". An empty or null name is returned as is.
     */
    public static String getPackageKey(Context context) {
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) packageName = packageName.replace('.', '_');

        return packageName;
    }
}
