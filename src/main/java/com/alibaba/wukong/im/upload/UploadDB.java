/*
 * Stores upload progress records in the tbupload table of the database named by the injected
 * IMContext, working through the injected DBManager. Records are matched on their uploadId column.
 * updateUpload rewrites status and modification time. saveUpload inserts or replaces a whole
 * record and then trims the table. deleteUpload removes one record, and findUpload reads one back.
 * Both injected fields must be set before any method runs.
 */
package com.alibaba.wukong.im.upload;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

import image.UploadRecord;
import com.alibaba.wukong.im.context.IMContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadDB {

    @Inject
    protected IMContext mIMContext;
    @Inject
    protected DBManager mDBManager;

    protected UploadDB() {
        // singleton here
    }

    public boolean updateUpload(UploadRecord record) {
        if (record == null) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put("status", record.status);
            values.put("mLastModify", Long.valueOf(record.lastModify));
            String where = uploadWhereClause;
            String[] args = {
                record.uploadId
            };
            // Returns true when at least one row with this uploadId changed; an uploadId not yet
            // stored changes nothing and gives false.
            int count = mDBManager.update(mIMContext.getDbName(), UploadRecord.class, "tbupload", values, where, args);
            return count > 0;
        }
    }

    public boolean saveUpload(UploadRecord record) {
        if (record == null) {
            return false;
        } else {
            // replace returns the new row id; zero or below counts as failure, and trimming is
            // then skipped.
            long id = mDBManager.replace(mIMContext.getDbName(), UploadRecord.class, "tbupload", record.toContentValues());
            if (id > 0) {
                // With a limit of 500, a save that brings the table to 501 rows deletes one row
                // and leaves 500.
                trimRecords(500);
                return true;
            } else {
                return false;
            }
        }
    }

    /* Deletes the oldest record once the table holds more than limit rows. */
    private void trimRecords(int limit) {
        String dbName = mIMContext.getDbName();
        SQLiteStatement statement = null;
        try {
            statement = mDBManager.compileStatement(dbName, UploadRecord.class, countQuery);
            long count = statement.simpleQueryForLong();
            // At most one row is deleted per call, so a table already well over limit shrinks by
            // only one row each time.
            if (count > limit) {
                Cursor cursor = null;
                try {
                    // Sorting by _id ascending with the limit "0, 1" picks the single row with the
                    // smallest _id.
                    cursor = mDBManager.query(dbName, UploadRecord.class, "tbupload",
                        new String[] {
                            "_id"
                        }, null, null, "_id ASC", "0, 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        long oldId = cursor.getLong(0);
                        String where = "_id=?";
                        String[] args = {
                            oldId + ""
                        };
                        mDBManager.delete(dbName, UploadRecord.class, "tbupload", where, args);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != statement) {
                statement.close();
            }
        }
    }

    /* success: >0, failure: <=0 */
    public int deleteUpload(String uploadId) {
        String where = uploadWhereClause;
        String[] args = {
            uploadId
        };
        return mDBManager.delete(mIMContext.getDbName(), UploadRecord.class, "tbupload", where, args);
    }

    /* @MayNull */public UploadRecord findUpload(String uploadId) {
        Cursor cursor = mDBManager.query(mIMContext.getDbName(), UploadRecord.class, "tbupload",
            DatabaseUtils.getColumnNames(UploadRecord.class), uploadWhereClause,
            new String[] {
                uploadId
            }, null, "1");
        if (cursor != null) {
            try {
                // The loop returns on its first row, so it acts as an if; null comes back when the
                // cursor is null or has no row, and finally closes the cursor even on the early
                // return.
                while (cursor.moveToNext()) {
                    UploadRecord record = new UploadRecord();
                    record.fillWithCursor(cursor);
                    return record;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Shared by update, delete and find, so all three match records on the uploadId column.
     */
    public final String uploadWhereClause = "uploadId=?";
    public final String countQuery = "SELECT COUNT(_id) FROM tbupload LIMIT 0, 1";
}
