/*
 * Stores and reads user records in the tbuser table of the database whose name IMContext supplies,
 * doing all work through the injected DBManager. Writes turn each UserInfo2 into a UserEntry row
 * and run the statement DatabaseUtils.getReplaceStatement builds for UserEntry's columns. Reads
 * map each row back with fillWithCursor and UserInfo2.fromRecord. Single-column and profile
 * updates pick the row by openId. Both injected fields must be set before any method is called.
 */
package com.alibaba.wukong.im.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.utils.Utils;

import image.UserEntry;
import image.UserInfo2;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserDB {
    @Inject
    protected DBManager mDBManager;

    @Inject
    protected IMContext mIMContext;

    @Inject
    protected UserDB() {}

    /**
     * Returns 1 once the row is written, and 0 when user is null or any step throws. Exceptions
     * are printed and not rethrown, and the statement is closed in finally whether or not execute
     * succeeded.
     */
    public int saveUser(UserInfo2 user) {
        int ret = 0;
        if (user != null) {
            SQLiteStatement stmt = null;
            try {
                String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, "tbuser");
                stmt = mDBManager.compileStatement(mIMContext.getDbName(), UserEntry.class, sql);

                UserEntry record = user.toRecord();
                record.bindArgs(stmt);
                stmt.execute();
                ret = 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        return ret;
    }

    public int saveUsers(final List<UserInfo2> userArray) {
    	int ret = 0;
    	if (userArray == null || userArray.isEmpty()) {
    		return ret;
    	}
    	
    	// An AtomicInteger lets the anonymous Runnable, which can only capture final locals, count
    	// the rows it writes; the count is read after execInTransaction returns. If a row throws,
    	// the loop stops and the count holds only the rows executed before it, e.g. 2 of 5 when
    	// the third fails.
    	final AtomicInteger retCount = new AtomicInteger();
        mDBManager.execInTransaction(mIMContext.getDbName(), new Runnable() {
            @Override
            public void run() {
                SQLiteStatement stmt = null;
                try {
                    // One statement is compiled for the whole batch and reused for every row,
                    // rather than compiled once per user.
                    String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, "tbuser");
                    stmt = mDBManager.compileStatement(mIMContext.getDbName(), UserEntry.class, sql);

                    for (UserInfo2 object : userArray) {
                        UserEntry record = object.toRecord();
                        record.bindArgs(stmt);
                        stmt.execute();
                        // Clears the bound arguments so values from this row are not left on the
                        // statement when the next row is bound.
                        stmt.clearBindings();
                        retCount.incrementAndGet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        }, null);

        ret = retCount.intValue();

        return ret;
    }

    public UserInfo2 getByOpenId(long openId) {
        // The limit string "0, 1" means offset 0 and at most one row. The loop body returns on the
        // first row and the finally still closes the cursor; with no match or a null cursor the
        // method returns null.
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), UserEntry.class, "tbuser", 
        		DatabaseUtils.getColumnNames(UserEntry.class),
                "openId=?", new String[]{Long.toString(openId)}, null, "0, 1");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    UserEntry record = new UserEntry();
                    record.fillWithCursor(cursor);
                    return UserInfo2.fromRecord(record);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public UserInfo2 getByMobile(String mobile) {
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), UserEntry.class, "tbuser", 
        		DatabaseUtils.getColumnNames(UserEntry.class), "mobile=?", new String[]{mobile}, null, "0, 1");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    UserEntry record = new UserEntry();
                    record.fillWithCursor(cursor);
                    return UserInfo2.fromRecord(record);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns null when limit is not positive or the query gives no cursor, otherwise a list that
     * may be empty. No selection or ordering is passed, so the result is the first limit rows the
     * query yields; e.g. limit 20 becomes the limit string "20".
     */
    public List<UserInfo2> getRecentUsers(int limit) {
        List<UserInfo2> users = null;
        if (limit > 0) {
            Cursor cursor = mDBManager.query(mIMContext.getDbName(), UserEntry.class, "tbuser", 
            		DatabaseUtils.getColumnNames(UserEntry.class), null, null, null, "" + limit);
            if (cursor != null) {
         	   users = new ArrayList<UserInfo2>();
                Log.v("UserDB", "get users cnt=" + cursor.getCount());
                try {
                    // One UserEntry is reused for all rows and cleared after each conversion, so
                    // every row is filled into an empty record.
                    UserEntry record = new UserEntry();
                    while (cursor.moveToNext()) {
                        record.fillWithCursor(cursor);
                        UserInfo2 conversation = UserInfo2.fromRecord(record);
                        users.add(conversation);
                        record.clear();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return users;
    }
    
    /**
     * Each single-column update here returns the row count DBManager.update gives for rows whose
     * openId matches.
     */
    protected int updateAvatar(long openId, String avatar) {
        ContentValues values = new ContentValues();
        values.put("avatar", avatar);

        return mDBManager.update(mIMContext.getDbName(), UserEntry.class, "tbuser", values, "openId=?", new String[]{Long.toString(openId)});
    }

    protected int updateNickname(long openId, String nickname) {
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);

        return mDBManager.update(mIMContext.getDbName(), UserEntry.class, "tbuser", values, "openId=?", new String[]{Long.toString(openId)});
    }

    protected int updateRemark(long openId, String remark) {
        ContentValues values = new ContentValues();
        values.put("remark", remark);

        return mDBManager.update(mIMContext.getDbName(), UserEntry.class, "tbuser", values, "openId=?", new String[]{Long.toString(openId)});
    }

    protected int updateExtension(long openId, Map<String, String> extension) {
        ContentValues values = new ContentValues();
        // The whole map is stored as one JSON string in the ext column.
        values.put("ext", Utils.toJson(extension));

        return mDBManager.update(mIMContext.getDbName(), UserEntry.class, "tbuser", values, "openId=?", new String[]{Long.toString(openId)});
    }

    /**
     * Only given fields are written: a null gender or birthday and null or empty strings are
     * skipped, so this method cannot set nickname, remark or city to an empty value. Gender is
     * stored as its typeValue.
     */
    public int updateProfile(long openId, User.Gender gender, Long birthday, String nickname, String remark, String city) {
        ContentValues values = new ContentValues();
        if (gender != null) {
            values.put("gender", gender.typeValue());
        }
        if (birthday != null) {
            values.put("birthday", birthday);
        }
        if (!TextUtils.isEmpty(nickname)) {
            values.put("nickname", nickname);
        }
        if (!TextUtils.isEmpty(remark)) {
            values.put("remark", remark);
        }
        if (!TextUtils.isEmpty(city)) {
            values.put("city", city);
        }

        return mDBManager.update(mIMContext.getDbName(), UserEntry.class, "tbuser", values, "openId=?", new String[]{Long.toString(openId)});
    }
}
