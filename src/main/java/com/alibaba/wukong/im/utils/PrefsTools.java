/*
 * Wraps the app's default SharedPreferences to read and write int values, reaching them through a
 * Context injected under the name wukongim. The preferences object is fetched once and cached. If
 * no Context has been injected, getSharedPreferences returns null, setInt does nothing and getInt
 * answers 0 whatever defValue is.
 */
package com.alibaba.wukong.im.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class PrefsTools {

    @Inject @Named("wukongim") public Context mContext;

    private SharedPreferences sharedPrefs = null;

    public SharedPreferences getSharedPreferences() {
        if (mContext == null) {
            sharedPrefs = null;
        } else if (sharedPrefs != null) {
            return sharedPrefs;
        } else {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return sharedPrefs;
        }
        return null;
    }

    public void setInt(String key, int value) {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            SharedPreferences.Editor prefsPrivateEditor = getSharedPreferences().edit();
            prefsPrivateEditor.putInt(key, value);
            applyEditor(prefsPrivateEditor);
        }
    }

    public int getInt(String key, int defValue) {
        SharedPreferences sp = getSharedPreferences();
        if (sp == null) {
            return 0;
        }
        return sp.getInt(key, defValue);
    }

    /**
     * apply, available from API level 9, writes to disk in the background; on older levels commit
     * writes synchronously before returning.
     */
    @TargetApi(9)
    public void applyEditor(SharedPreferences.Editor editor) {
        if (Utils.isCompatibleApiLevel(9)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
