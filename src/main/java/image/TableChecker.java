/*
 * Makes sure a table exists and has every mapped column before it is used. checkTable looks up a
 * per-table status counter shared through a concurrent map. The first lookup for a database reads
 * sqlite_master once and sets 1 for each table listed there, while a table not found gets 0.
 * Status 0 leads to createTable and 1 to checkColumns, and both end at 2, so later calls return at
 * once. The create and alter steps run in transactions and recheck the status inside them before
 * changing the schema.
 */
package image;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBTableListener;
import com.alibaba.bee.DatabaseUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TableChecker {

    private DatabaseAdapter mAdapter = null;

    /**
     * Keyed by table name joined with database name; each value is the status counter above,
     * shared by reference between callers.
     */
    private ConcurrentHashMap<String, AtomicInteger> statusByTable = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Databases whose sqlite_master has already been scanned; only the presence of a key matters.
     */
    private ConcurrentHashMap<String, Boolean> checkedDatabases = new ConcurrentHashMap<String, Boolean>();

    TableChecker(DatabaseAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * check table exist or not.
     *
     * @param dbName    database name
     * @param clazz     class
     * @param tableName table name
     * @return return <code>true</code> if dbName and tableName are not
     * null or empty, otherwise return <code>false</code>.
     */
    boolean checkTable(String dbName, Class<? extends Object> clazz, String tableName) {
        // A null tableName or an empty dbName returns false without touching the database.
        if (TextUtils.isEmpty(dbName) || tableName == null) {
            return false;
        }

        String tableKey = buildTableKey(tableName, dbName);
        AtomicInteger status = getTableStatus(dbName, tableKey);
        if (status.get() != 2) {
            if (status.get() == 1) {
                // check update
                checkColumns(dbName, clazz, tableName, status);
            } else {
                // create
                createTable(dbName, clazz, tableName, status);
            }
            // Set here as well because checkColumns never changes the status itself; the put then
            // stores the counter again under its key.
            status.set(2);
            statusByTable.put(tableKey, status);
        }
        return true;
    }

    private boolean checkColumns(final String dbName, Class<? extends Object> clazz, final String tableName,
                                 final AtomicInteger status) {
        // onUpdate
        Log.v("DBChecker", "check table column " + tableName);

        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(clazz);
        // LIMIT 0, 1 returns at most one row, which is enough to read the current column names,
        // even from an empty table.
        final Cursor c1 = mAdapter.queryRaw(dbName, null, buildSelectSql(tableName), null);
        try {
            final String[] oldColumns = c1.getColumnNames();
            final ColumnInfo[] newColumns = tableInfo.getColumns();
            // Only growth is handled: the columns from the old count onward are added, so new
            // fields are expected at the end of the mapped column order. For example, 3 existing
            // and 5 mapped columns add the columns at index 3 and 4. Removed or renamed columns
            // are not detected.
            if (null != oldColumns && null != newColumns && newColumns.length > oldColumns.length) {
                Log.v("DBChecker", "exec add table column " + tableName);
                mAdapter.execInTransaction(dbName, new Runnable() {
                    @Override
                    public void run() {
                        if (status.get() == 1) {
                            for (int i = oldColumns.length; i < newColumns.length; i++) {
                                String sql = DatabaseUtils.getAddColumnStatement(tableName, newColumns[i]);
                                if (null != sql) {
                                    mAdapter.execRaw(dbName, sql);

                                    DBTableListener tableListener = mAdapter.getTableListener();
                                    if (tableListener != null) {
                                        tableListener.onAlter(dbName, tableName);
                                    }
                                }
                            }
                            Cursor cursor = null;
                            try {
                                // Runs a WAL checkpoint after the alter statements; the returned
                                // cursor is closed right away because only the side effect is
                                // wanted.
                                cursor = mAdapter.queryRaw(dbName, null, "PRAGMA wal_checkpoint;", null);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }, null);
            }
        } catch (Exception e) {
            // Failures while reading columns or altering are logged and swallowed, so checkTable
            // still marks the table as done.
            Log.w("DBChecker", "exec add table column failed", e);
        } finally {
            if (c1 != null) {
                c1.close();
            }
        }
        return true;
    }

    private boolean createTable(final String dbName, Class<? extends Object> clazz, final String tableName,
                                final AtomicInteger status) {
        // onCreate
        Log.v("DBChecker", "create table " + tableName);

        final String sql = DatabaseUtils.getCreateTableStatement(clazz, tableName);
        final List<String> stmts = DatabaseUtils.getCreateIndexStatements(clazz, tableName);
        mAdapter.execInTransaction(dbName, new Runnable() {
            @Override
            public void run() {
                // Only a status of 0 runs the create, index and listener steps, so a table another
                // caller has already created is left alone.
                if (status.get() == 0) {
                    mAdapter.execRaw(dbName, sql);

                    for (String stat : stmts) {
                        mAdapter.execRaw(dbName, stat);
                    }

                    status.set(2);

                    DBTableListener tableListener = mAdapter.getTableListener();
                    if (tableListener != null) {
                        tableListener.onCreate(dbName, tableName);
                    }
                }
            }
        }, null);
        return true;
    }

    private static String buildSelectSql(String tableName) {
        return "SELECT * FROM " + tableName + " LIMIT 0, 1";
    }

    private AtomicInteger getTableStatus(final String dbName, String tableKey) {
        AtomicInteger status = statusByTable.get(tableKey);
        if (status == null || status.get() < 0) {
            // The outer test skips the transaction once the database has been scanned, and the
            // inner one stops a second scan by a caller that waited for the transaction.
            if (checkedDatabases.get(dbName) == null) {
                mAdapter.execInTransaction(dbName, new Runnable() {
                    @Override
                    public void run() {
                        if (checkedDatabases.get(dbName) == null) {
                            final Cursor c1 = mAdapter.queryRaw(dbName, null,
                                    "SELECT name FROM sqlite_master WHERE type='table'", null);
                            Log.v("DBChecker", "check sqlite master " + dbName);
                            try {
                                while (c1.moveToNext()) {
                                    statusByTable.putIfAbsent(buildTableKey(c1.getString(0), dbName),
                                            new AtomicInteger(1));
                                }
                            } finally {
                                // Placed in finally so that even a failed scan marks the database
                                // as read, and the scan is not repeated.
                                checkedDatabases.put(dbName, true);
                                if (c1 != null) {
                                    c1.close();
                                }
                            }
                        }
                    }
                }, null);
            }

            // putIfAbsent keeps the first counter stored under the key, so concurrent callers
            // share one object, and a table found by the scan above keeps its 1.
            AtomicInteger s = new AtomicInteger(0);
            status = statusByTable.putIfAbsent(tableKey, s);

            if (status == null) {
                status = s;
            }
        }
        return status;
    }

    /**
     * Plain concatenation: table "user" in database "main" gives "usermain".
     */
    private static String buildTableKey(String tableName, String dbName) {
        return tableName + dbName;
    }
}
