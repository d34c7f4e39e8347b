/*
 * Drives DBManager through its public calls and checks the results by reading the databases back.
 * setUp initialises it, requests encryption and records each table create or alter reported by the
 * listener into events, which the tests compare against. The nested classes describe one table in
 * three states plus two invalid shapes. Together they exercise table creation on first use, column
 * addition, a column that cannot be added, transactions and the argument checks.
 */
package com.alibaba.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.bee.impl.table.BaseTableEntry;

import image.Column;
import image.MessageRecord;
import image.Table;
import image.UploadRecord;
import image.UserEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * DBManager as the IM SDK uses it (IMEngine: init, then setCryptEnabled(true); UserDB, UploadDB:
 * the calls below). The singleton outlives a test, so each test has a database of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBManagerTest {

    /** The table as an older version of the program left it. */
    @Table(name = "tbnote")
    public static class Note extends BaseTableEntry {
        @Column(order = 1)
        public String title;
    }

    /** The same table, grown by one column. */
    @Table(name = "tbnote")
    public static class NoteV2 extends Note {
        /**
         * The default 7 is what the pre-existing row reads back once the column is added, as
         * addsTheNewColumnWhenTheEntityGrows asserts.
         */
        @Column(order = 2, defaultValue = "7")
        public int stars;
    }

    /** Grown by a NOT NULL column without a default, which SQLite cannot add. */
    @Table(name = "tbnote")
    public static class NoteBadV2 extends Note {
        /**
         * Not nullable and without a default: the test expects the insert to succeed, no alter
         * event and the table left at its old columns.
         */
        @Column(order = 2, nullable = false)
        public int stars;
    }

    /**
     * Has a Column but no Table annotation and is not a BaseTableEntry; inserting with it must
     * fail with "not a valid TableEntry".
     */
    public static class NotAnEntry {
        @Column
        public String text;
    }

    /**
     * Its field is a boxed Integer, for which the test expects "Unsupported field type".
     */
    @Table
    public static class BoxedEntry {
        @Column
        public Integer count;
    }

    /**
     * JUnit makes a new instance for each test, so events starts empty and receives only this
     * instance's listener calls.
     */
    private final DBManager db = DBManager.getInstance();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        db.init(RuntimeEnvironment.getApplication());
        db.setCryptEnabled(true);
        db.registerTableListener(new DBTableListener() {
            @Override
            public void onCreate(String dbName, String tableName) {
                events.add("create " + dbName + " " + tableName);
            }

            @Override
            public void onAlter(String dbName, String tableName) {
                events.add("alter " + dbName + " " + tableName);
            }
        });
    }

    /**
     * Returns null when no row has that openId; the cursor is closed on every path.
     */
    private UserEntry readUser(String dbName, long openId) {
        Cursor cursor = db.query(dbName, UserEntry.class, "tbuser", BaseTableEntry.getColumnNames(UserEntry.class),
                "openId=?", new String[]{Long.toString(openId)}, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserEntry entry = new UserEntry();
            entry.fillWithCursor(cursor);
            return entry;
        } finally {
            cursor.close();
        }
    }

    private List<String> strings(String dbName, String sql, int column) {
        List<String> strings = new ArrayList<String>();
        Cursor cursor = db.queryRaw(dbName, null, sql, null);
        while (cursor.moveToNext()) {
            strings.add(cursor.getString(column));
        }
        cursor.close();
        return strings;
    }

    @Test
    public void createsTableOnFirstUseThenInsertsQueriesUpdatesAndDeletes() {
        UserEntry user = new UserEntry();
        user.openId = 42;
        user.nickname = "ann";
        user.mobile = "555";
        // This first use of UserEntry in crud.db is what creates tbuser, hence the single create
        // event asserted below.
        SQLiteStatement stmt = db.compileStatement("crud.db", UserEntry.class,
                DatabaseUtils.getReplaceStatement(UserEntry.class, "tbuser"));
        user.bindArgs(stmt);
        stmt.execute();
        stmt.close();

        assertEquals("[create crud.db tbuser]", events.toString());
        // containsAll is used because sqlite_master may list other indexes as well, such as
        // automatic ones.
        assertTrue(strings("crud.db", "SELECT name FROM sqlite_master WHERE type='index'", 0)
                .containsAll(Arrays.asList("tbuser_idx_user_id", "tbuser_idx_user_mobile")));
        UserEntry read = readUser("crud.db", 42);
        assertEquals("ann", read.nickname);
        assertEquals("555", read.mobile);
        // _id is filled from the row, so a positive value shows the replace assigned a row id.
        assertTrue(read._id > 0);

        ContentValues values = new ContentValues();
        values.put("nickname", "bob");
        assertEquals(1, db.update("crud.db", UserEntry.class, "tbuser", values, "openId=?", new String[]{"42"}));
        assertEquals("bob", readUser("crud.db", 42).nickname);

        assertEquals(1, db.delete("crud.db", UserEntry.class, "tbuser", "openId=?", new String[]{"42"}));
        assertNull(readUser("crud.db", 42));
        // Neither the update nor the delete may report another create or alter.
        assertEquals(1, events.size());
    }

    @Test
    public void messageTableGetsItsIndexesWithCidBeforeMid() {
        ContentValues values = new ContentValues();
        values.put("cid", "1:2");
        values.put("mid", 9L);
        values.put("senderId", 1L);
        values.put("createdAt", 1L);
        values.put("lastModify", 1L);
        assertTrue(db.insert("msg.db", MessageRecord.class, "tbmsg_1_2", values) > 0);

        // Index names start with the table name, so each table such as tbmsg_1_2 has its own
        // indexes; the name order [cid, mid] checks that cid comes first.
        assertEquals("[cid, mid]", strings("msg.db", "PRAGMA index_info(tbmsg_1_2_idx_msg_cid_mid)", 2).toString());
        assertEquals("[mid]", strings("msg.db", "PRAGMA index_info(tbmsg_1_2_idx_message_mid)", 2).toString());
    }

    @Test
    public void addsTheNewColumnWhenTheEntityGrows() {
        // The old schema is built directly with execRaw, which reports no create event.
        db.execRaw("grow.db", DatabaseUtils.getCreateTableStatement(Note.class, "tbnote"));
        db.execRaw("grow.db", "INSERT INTO tbnote(title) VALUES (?)", new Object[]{"old"});

        ContentValues values = new ContentValues();
        values.put("title", "new");
        values.put("stars", 5);
        assertTrue(db.insert("grow.db", NoteV2.class, "tbnote", values) > 0);

        // Inserting with NoteV2 finds stars missing and adds it, reported as one alter.
        assertEquals("[alter grow.db tbnote]", events.toString());
        // Ordered by _id so the pre-existing row comes first.
        Cursor cursor = db.query("grow.db", NoteV2.class, "tbnote", BaseTableEntry.getColumnNames(NoteV2.class),
                null, null, "_id", null);
        NoteV2 note = new NoteV2();
        assertTrue(cursor.moveToFirst());
        note.fillWithCursor(cursor);
        assertEquals("old", note.title);
        assertEquals(7, note.stars);
        assertTrue(cursor.moveToNext());
        note.fillWithCursor(cursor);
        assertEquals(5, note.stars);
        cursor.close();
    }

    @Test
    public void transactionCommitsOrRollsBackAndTellsItsListener() {
        // The same ContentValues is reused; the second transaction changes uploadId to up2 before
        // inserting.
        final ContentValues values = new UploadRecord("up1", "{}", 1L).toContentValues();
        final List<String> calls = new ArrayList<String>();
        SQLiteTransactionListener listener = new SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                calls.add("begin");
            }

            @Override
            public void onCommit() {
                calls.add("commit");
            }

            @Override
            public void onRollback() {
                calls.add("rollback");
            }
        };
        // The call returns true when the transaction commits. When the task throws, the
        // transaction rolls back and the exception reaches the caller, as the second call shows.
        assertTrue(db.execInTransaction("tx.db", new Runnable() {
            @Override
            public void run() {
                db.replace("tx.db", UploadRecord.class, "tbupload", values);
            }
        }, listener));
        try {
            db.execInTransaction("tx.db", new Runnable() {
                @Override
                public void run() {
                    values.put("uploadId", "up2");
                    db.insert("tx.db", UploadRecord.class, "tbupload", values);
                    throw new IllegalStateException("stop");
                }
            }, listener);
            fail();
        } catch (IllegalStateException expected) {
        }

        // Each transaction begins once and ends with exactly one of commit or rollback.
        assertEquals("[begin, commit, begin, rollback]", calls.toString());
        SQLiteStatement count = db.compileStatement("tx.db", UploadRecord.class, "SELECT COUNT(*) FROM tbupload");
        // Only up1 remains, because the up2 insert was rolled back.
        assertEquals(1, count.simpleQueryForLong());
        count.close();
    }

    @Test
    public void errorPathsOfTheChecksAndOfTheEngine() {
        // no native crypto library: setCryptEnabled stays in plain mode and says so
        assertEquals("load database_sqlcrypto error", ShadowLog.getLogsForTag("DBAdapter").get(0).msg);

        // no table name: the table check fails, nothing is read or written
        assertNull(db.query("err.db", UserEntry.class, null, null, null, null, null, null));
        // A failed table check shows as 0 rows for update and delete, and as null for query.
        assertEquals(0, db.update("err.db", UserEntry.class, null, new ContentValues(), null, null));
        assertEquals(0, db.delete("err.db", UserEntry.class, null, null, null));

        // a class without Table, a field type without a handler
        try {
            db.insert("err.db", NotAnEntry.class, "t1", new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("not a valid TableEntry"));
        }
        try {
            db.insert("err.db", BoxedEntry.class, "t2", new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unsupported field type"));
        }

        // no database name
        try {
            // An empty database name ends in a NullPointerException.
            db.execRaw("", "SELECT 1");
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void aColumnThatCannotBeAddedLeavesTheTableAsItWas() {
        db.execRaw("bad.db", DatabaseUtils.getCreateTableStatement(Note.class, "tbnote"));
        ContentValues values = new ContentValues();
        values.put("title", "t");
        // values holds only title, a column the old table has, so the row can be written without
        // stars.
        db.execRaw("bad.db", "INSERT INTO tbnote(title) VALUES (?)", new Object[]{"old"});
        assertTrue(db.insert("bad.db", NoteBadV2.class, "tbnote", values) > 0);
        // No alter event: the column that cannot be added is not reported.
        assertEquals("[]", events.toString());
        Cursor cursor = db.queryRaw("bad.db", null, "SELECT * FROM tbnote", null);
        // The column count stays at two, the columns the Note table was created with.
        assertEquals(2, cursor.getColumnCount());
        cursor.close();
    }
}
