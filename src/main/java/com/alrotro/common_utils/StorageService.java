/*
 * Persists user profiles and third-party login records in a SQLite database and mirrors each table
 * in an in-memory HashMap loaded once by the constructor. Reads are answered from the maps only,
 * while each write changes the map and runs the matching SQL statement. Add methods insert unknown
 * keys and send known keys to the fresh methods, which update rows in place. Public methods are
 * synchronized on the instance so calls do not interleave, and SQLite exceptions are caught and
 * reported as a false return.
 */
package com.alrotro.common_utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrotro.user_login.ThirdLoginInfo;
import com.alrotro.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StorageService {
    private StorageHelper mstorageHelper = null;
    private HashMap<String, UserInfo> muserinfoCache;
    private HashMap<String, ThirdLoginInfo> mthirdlogininfoCache;

    /**
     * Loading runs right after the helper is built; the first getReadableDatabase call in the
     * loaders opens the file and, on a first run, creates both tables through onCreate.
     */
    public StorageService(Context context) {
        mstorageHelper = new StorageHelper(context, "phpwind.db3", null, 1);
        loadUserInfo();
        loadThirdLoginInfo();
    }

    // 只提供数据库表结构封装
    private class StorageHelper extends SQLiteOpenHelper {
        public StorageHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        /**
         * user_name and app_name are primary keys, so inserting an existing name would fail; the
         * add methods check the cache first to avoid that. user_info has no column for userID, so
         * that field lives only in the cache and is not restored on reload.
         */
        private final String SCREATE_USERINFO_SQL = "create table user_info(user_name varchar(100)" +
                " primary key, sex integer, portrait varchar(255))";
        private final String SCREATE_THIRDLOGININFO_SQL = "create table third_login_info(app_name " +
                "varchar(64) primary key, app_id varchar(128))";
        /**
         * If the first statement fails, the second is skipped and only a log line is written; the
         * loaders later swallow the failing query.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(SCREATE_USERINFO_SQL);
                db.execSQL(SCREATE_THIRDLOGININFO_SQL);
            } catch(SQLException e) {
                Log.e("PHPWIND", "StorageService build table error!");
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int v0, int v1) {

        }
    }

    public void close() {
        // Only the database helper is closed; the caches stay filled, so the getters keep
        // answering.
        mstorageHelper.close();
    }

    // 操作用户资料 db实现
    public synchronized UserInfo getUserInfo(String userName) {
        // Returns the cached object itself, so changes a caller makes to it show up in later reads
        // without being written to the database.
        return muserinfoCache.get(userName);
    }

    /**
     * Builds a new list on each call, in HashMap iteration order.
     */
    public synchronized ArrayList<UserInfo> getUserInfos() {
        ArrayList<UserInfo> uiList = new ArrayList<UserInfo>();
        for (Map.Entry<String, UserInfo> entry : muserinfoCache.entrySet()) {
            uiList.add(entry.getValue());
        }
        return uiList;
    }

    /**
     * Example: for a new name, the row is inserted first and the map is updated only after the
     * insert succeeds, so a failed insert leaves the cache unchanged and returns false. A known
     * name is passed to freshUserInfo.
     */
    public synchronized boolean addUserInfo(UserInfo ui) {
        boolean result = true;
        try {
            if (muserinfoCache.containsKey(ui.userName)) {
                result = freshUserInfo(ui);
            } else {
                // On Android, getReadableDatabase normally returns the same writable database, so
                // writes through it succeed.
                mstorageHelper.getReadableDatabase().execSQL("insert into user_info values(?, ?, ?)",
                        new Object[]{ui.userName, ui.userSex, ui.userPortrait});
                muserinfoCache.put(ui.userName, ui);
            }
        } catch(SQLiteException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns true for a name that is not cached, without writing anything. For a cached name it
     * copies name, ID and sex, but copies the portrait only when the new one is non-null, so a
     * null portrait keeps the stored path.
     */
    public synchronized boolean freshUserInfo(UserInfo ui) {
        boolean result = false;
        try {
            UserInfo exist_ui = muserinfoCache.get(ui.userName);
            if (exist_ui == null) {
                result = true;
            } else {
                exist_ui.userName = ui.userName;
                exist_ui.userID = ui.userID;
                exist_ui.userSex = ui.userSex;

                if (ui.userPortrait != null) {
                    exist_ui.userPortrait = ui.userPortrait;
                }

                // put returns the previous entry, which is exist_ui and therefore non-null, so the
                // update always runs here. String.valueOf stores a null portrait as the text
                // "null", which freshUserPortrait later skips.
                if (muserinfoCache.put(ui.userName, exist_ui) != null) {
                    mstorageHelper.getReadableDatabase().execSQL("update user_info set sex=?, portrait=? where user_name=?",
                            new Object[]{ui.userSex, String.valueOf(exist_ui.userPortrait), ui.userName});
                }
                result = true;
            }
        } catch(SQLiteException e) {

        }
        return result;
    }

    /**
     * Points the user at the new portrait file, writes it, and only then deletes the previous
     * file, so an SQL exception skips the deletion. The old path is left alone when it is null,
     * "null", empty, or equal to the new name, so the file just set is never removed.
     */
    public synchronized boolean freshUserPortrait(String userName, String fileName) {
        boolean result = false;
        try {
            UserInfo ui = muserinfoCache.get(userName);
            if (ui != null) {
                String old_portrait = ui.userPortrait;
                ui.userPortrait = fileName;
                muserinfoCache.put(userName, ui);
                mstorageHelper.getReadableDatabase().execSQL("update user_info set portrait=? where user_name=?",
                        new Object[]{String.valueOf(ui.userPortrait), ui.userName});
                if (old_portrait != null && !old_portrait.equals("null") && !old_portrait.equals("")
                        && !old_portrait.equals(fileName)) {
                    File file = new File(old_portrait);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                result = true;
            }
        } catch (SQLiteException e) {
        }
        return result;
    }

    /**
     * Updates only the sex field in the cache and the row; an unknown name returns false and
     * writes nothing.
     */
    public synchronized boolean freshUserSex(String userName, int userSex) {
        boolean result = false;
        try {
            UserInfo ui = muserinfoCache.get(userName);
            if (ui != null) {
                ui.userSex = userSex;
                muserinfoCache.put(userName, ui);
                mstorageHelper.getReadableDatabase().execSQL("update user_info set sex=? where user_name=?",
                        new Object[]{userSex, userName});
                result = true;
            }
        } catch (SQLiteException e) {

        }
        return result;
    }

    /**
     * Returns true even when the name was not cached and no row was touched; false only when the
     * delete throws, after the cache entry is already gone.
     */
    public synchronized boolean deleteUserInfo(String userName) {
        boolean result = false;
        try {
            if (muserinfoCache.remove(userName) != null) {
                mstorageHelper.getWritableDatabase().execSQL("delete from user_info where user_name=?",
                        new Object[]{userName});
            }
            result = true;
        } catch(SQLiteException e) {

        }
        return result;
    }

    // 操作第三方登录相关信息
    public synchronized ArrayList<ThirdLoginInfo> getThirdLoginInfos() {
        // Builds a new list on each call, in HashMap iteration order.
        ArrayList<ThirdLoginInfo> tliList = new ArrayList<ThirdLoginInfo>();
        for (Map.Entry<String, ThirdLoginInfo> entry : mthirdlogininfoCache.entrySet()) {
            tliList.add(entry.getValue());
        }
        return tliList;
    }

    /**
     * Same pattern as addUserInfo, keyed by appName: the row is inserted before the cache entry,
     * and a known name goes to freshThirdLoginInfo.
     */
    public synchronized boolean addThirdLoginInfo(ThirdLoginInfo tli) {
        boolean result = true;
        try {
            if (mthirdlogininfoCache.containsKey(tli.appName)) {
                result = freshThirdLoginInfo(tli);
            } else {
                mstorageHelper.getReadableDatabase().execSQL("insert into third_login_info values(?, ?)",
                        new Object[]{tli.appName, tli.appID});
                mthirdlogininfoCache.put(tli.appName, tli);
            }
        } catch(SQLiteException e) {
            result = false;
        }
        return result;
    }

    /**
     * The cache entry is replaced with the given object in all cases, but the SQL update runs only
     * when an entry already existed; a new appName is cached without a row and still returns true.
     */
    public synchronized boolean freshThirdLoginInfo(ThirdLoginInfo tli) {
        boolean result = false;
        try {
            if (mthirdlogininfoCache.put(tli.appName, tli) != null) {
                mstorageHelper.getReadableDatabase().execSQL("update third_login_info set app_id=? where app_name=?",
                        new Object[]{String.valueOf(tli.appID), tli.appName});
            }
            result = true;
        } catch(SQLiteException e) {

        }
        return result;
    }

    /**
     * Clears the table and the cache, then re-adds each entry through the insert path. Example:
     * two entries with the same appName insert once and then update that row. A failed add returns
     * false inside addThirdLoginInfo but is ignored here.
     */
    public synchronized boolean freshThirdLoginInfoAll(ArrayList<ThirdLoginInfo> tliList) {
        boolean result = false;
        try {
            mstorageHelper.getReadableDatabase().execSQL("delete from third_login_info");
            mthirdlogininfoCache.clear();
            for(ThirdLoginInfo tli : tliList) {
                addThirdLoginInfo(tli);
            }
            result = true;
        } catch (SQLiteException e) {

        }
        return result;
    }

    /**
     * Returns true even when nothing was cached; false only when the delete throws after the cache
     * entry was removed.
     */
    public synchronized boolean deleteThirdLoginInfo(String appName) {
        boolean result = false;
        try {
            if (mthirdlogininfoCache.remove(appName) != null) {
                mstorageHelper.getWritableDatabase().execSQL("delete from third_login_info where app_name=?",
                        new Object[]{appName});
            }
            result = true;
        } catch (SQLiteException e) {

        }
        return result;
    }

    /**
     * Rebuilds the cache from every row; any exception stops the loop and keeps the rows read so
     * far. The cursor is closed afterwards whether or not reading failed.
     */
    private void loadUserInfo() {
        muserinfoCache = new HashMap<String, UserInfo>();
        Cursor cursor = null;
        try {
            cursor = mstorageHelper.getReadableDatabase().rawQuery("select * from user_info", null);
            while (cursor.moveToNext()) {
                UserInfo ui = new UserInfo();
                ui.userName = cursor.getString(cursor.getColumnIndex("user_name"));
                ui.userSex = cursor.getInt(cursor.getColumnIndex("sex"));
                ui.userPortrait  = cursor.getString(cursor.getColumnIndex("portrait"));
                muserinfoCache.put(ui.userName, ui);
            }
        } catch(SQLiteException e) {

        } catch (Exception e) {

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Same loading pattern as loadUserInfo, but SQLite errors are logged.
     */
    private void loadThirdLoginInfo() {
        mthirdlogininfoCache = new HashMap<String, ThirdLoginInfo>();
        Cursor cursor = null;
        try {
            cursor = mstorageHelper.getReadableDatabase().rawQuery("select * from third_login_info", null);
            while (cursor.moveToNext()) {
                ThirdLoginInfo tli = new ThirdLoginInfo();
                tli.appName = cursor.getString(cursor.getColumnIndex("app_name"));
                tli.appID  = cursor.getString(cursor.getColumnIndex("app_id"));
                mthirdlogininfoCache.put(tli.appName, tli);
            }
        } catch(SQLiteException e) {
            Log.e("PHPWIND ", " Third_Login_Info:" + e.toString());
        } catch (Exception e) {

        }
        if (cursor != null) {
            cursor.close();
        }
    }


}
