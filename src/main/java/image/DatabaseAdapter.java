/*
 * Routes each database operation either to an encrypting SQLite build or to the platform SQLite;
 * the crypt flag is read again on every call. Each named database is opened lazily through a
 * helper that is created once per name and then reused. Most reads and writes first pass the
 * database name, owning class and table to TableChecker. query, update, updateWithOnConflict and
 * delete return null or 0 when that check fails. Transactions run either as one call through
 * execInTransaction or step by step through beginTransaction, setTransactionSuccessful and
 * endTransaction.
 */
package image;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.CipherGenerator;
import com.alibaba.bee.DBTableListener;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.bee.SQLiteTransactionListener;
import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库处理
 * 用户被Trusted的sqlite带封装
 *
 */
public class DatabaseAdapter {

    /**
     * Stays false unless setCryptEnabled loaded the native library, so a failed load keeps every
     * call on the platform SQLite.
     */
    private boolean cryptEnabled = false;
    private Context mContext;
    private CipherGenerator generator;
    private DBTableListener tableListener;
    /**
     * Holds one helper per database name, shared by plain and encrypted lookups; entries are
     * filled lazily under the adapter's lock.
     */
    private ConcurrentHashMap<String, Provider2> helpers = new ConcurrentHashMap<String, Provider2>();
    
    private TableChecker tableChecker;
    
    public DatabaseAdapter(Context context) {
        // Keeping the application context rather than the caller's avoids holding a shorter-lived
        // context for the adapter's lifetime.
        mContext = context.getApplicationContext();
        
        tableChecker = new TableChecker(this);
    }
    
    public void setCryptEnabled(boolean safe, CipherGenerator gen) {
        // The flag and generator are assigned only after the library loads; if loading throws,
        // both keep their previous values and only an error is logged.
        try {
            System.loadLibrary("database_sqlcrypto");
            this.cryptEnabled = safe;
            this.generator = gen;
        } catch(Throwable e) {
            Log.e("DBAdapter", "load database_sqlcrypto error");
        }
    }
    
    public void setTableListener(DBTableListener listener) {
    	tableListener = listener;
    }
    
    private boolean isSafe() {
    	return cryptEnabled;
    }
    
    /**
     * 查询
     */
    public Cursor query(String dbName, Class<? extends Object> clazz, boolean distinct, String table, String[] columns, String selection,	String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    	// A failed check returns null instead of a cursor, so callers must handle a null result.
    	boolean pass = tableChecker.checkTable(dbName, clazz, table);
    	if(!pass) {
    		return null;
    	}
    	if (isSafe()) {
    		return getSafeDatabase(dbName).query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    	} else {
            return getPlainDatabase(dbName).query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    public Cursor queryRaw(String dbName, Class<? extends Object> clazz, String sql, String[] selectionArgs) {
    	// Without a class, no table check is done; the table name is parsed from the SQL text only
    	// when a class is given.
    	if(clazz != null) {
    		String table = DatabaseUtils.getTableName(sql);
    		boolean pass = tableChecker.checkTable(dbName, clazz, table);
    		if(!pass) {
    			return null;
    		}
    	}
    	if (isSafe()) {
    		return getSafeDatabase(dbName).rawQuery(sql, selectionArgs);
    	} else {
    		return getPlainDatabase(dbName).rawQuery(sql, selectionArgs);
    	}
    }

    /**
     * 插入数据
     */
    public long insert(String dbName, Class<? extends Object> clazz, String table,	ContentValues values) {
    	tableChecker.checkTable(dbName, clazz, table);
    	if (this.isSafe()) {
    		return getSafeDatabase(dbName).insert(table, null, values);
    	} else {
    		return getPlainDatabase(dbName).insert(table, null, values);
    	}
    }

    /**
     * 插入数据
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public long insertWithOnConflict(String dbName, Class<? extends Object> clazz, String table,	ContentValues values, int conflictAlgorithm) {
    	tableChecker.checkTable(dbName, clazz, table);
    	if (this.isSafe()) {
    		return getSafeDatabase(dbName).insertWithOnConflict(table, null, values, conflictAlgorithm);
    	} else {
    		return getPlainDatabase(dbName).insertWithOnConflict(table, null, values, conflictAlgorithm);
    	}
    }
    
    public long replace(String dbName, Class<? extends Object> clazz, String table, ContentValues initialValues) {
    	tableChecker.checkTable(dbName, clazz, table);
        if (this.isSafe()) {
            return getSafeDatabase(dbName).replace(table, null, initialValues);
        } else {
        	return getPlainDatabase(dbName).replace(table, null, initialValues);
        }
    }

    /**
     * 更新数据
     */
    public int update(String dbName, Class<? extends Object> clazz, String table, ContentValues values,	String whereClause, String[] whereArgs) {
    	boolean pass = tableChecker.checkTable(dbName, clazz, table);
    	if(!pass) {
    		// A failed check reports 0 rows, the same as an update that matched nothing.
    		return 0;
    	}
    	if (this.isSafe()) {
    		return getSafeDatabase(dbName).update(table, values, whereClause, whereArgs);
    	} else {
    		return getPlainDatabase(dbName).update(table, values, whereClause, whereArgs);
    	}
    }

    /**
     * 更新数据
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public int updateWithOnConflict(String dbName, Class<? extends Object> clazz, String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
    	boolean pass = tableChecker.checkTable(dbName, clazz, table);
    	if(!pass) {
    		return 0;
    	}
    	if (this.isSafe()) {
    		return getSafeDatabase(dbName).updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    	} else {
    		return getPlainDatabase(dbName).updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    	}
    }
    
    /**
     * 删除数据
     */
    public int delete(String dbName, Class<? extends Object> clazz, String table, String whereClause, String[] whereArgs) {
    	boolean pass = tableChecker.checkTable(dbName, clazz, table);
    	if(!pass) {
    		return 0;
    	}
    	if (this.isSafe()) {
    		return getSafeDatabase(dbName).delete(table, whereClause, whereArgs);
    	} else {
    		return getPlainDatabase(dbName).delete(table, whereClause, whereArgs);
    	}
    }

   /**
    * execRaw
    */
    public void execRaw(String dbName, String sql) {
		// Raw SQL bypasses the table check entirely.
		if (this.isSafe()) {
    		getSafeDatabase(dbName).execSQL(sql);
    	} else {
    		getPlainDatabase(dbName).execSQL(sql);
    	}
    }
    
    public void execRaw(String dbName, String sql, Object[] bindArgs) {
    	if (this.isSafe()) {
    		getSafeDatabase(dbName).execSQL(sql, bindArgs);
    	} else {
    		getPlainDatabase(dbName).execSQL(sql, bindArgs);
    	}
    }
    
    /**
     * compileStatement
     */
    public SQLiteStatement compileStatement(String dbName, Class<? extends Object> clazz, String sql) {
    	if(clazz != null) {
    		String table = DatabaseUtils.getTableName(sql);
    		tableChecker.checkTable(dbName, clazz, table);
    	}
    	SQLiteStatement statement;
    	// Statements from both engines are wrapped into the common SQLiteStatement type, so
    	// callers need not know which engine is active.
    	if (isSafe()) {
    		com.alibaba.sqlcrypto.sqlite.SQLiteStatement sstatement = getSafeDatabase(dbName).compileStatement(sql);
    		statement = new StatementWrapper2(sstatement);
    	} else {
    		android.database.sqlite.SQLiteStatement pstatement = getPlainDatabase(dbName).compileStatement(sql);
    		statement = new StatementWrapper(pstatement);
    	}
    	return statement;
    }
    
    /**
     * 事务处理
     */
    public boolean execInTransaction(String dbName, Runnable task, final SQLiteTransactionListener listener) {
    	if (this.isSafe()) {
    		com.alibaba.sqlcrypto.sqlite.SQLiteDatabase db = getSafeDatabase(dbName);
    		// If task throws, setTransactionSuccessful is skipped, so endTransaction in finally
    		// rolls back and the exception still reaches the caller; on normal completion the
    		// transaction commits.
    		try {
    			if(listener == null) {
    				db.beginTransaction();
    			} else {
    				// The caller's listener is adapted to the engine's own listener interface, and
    				// each callback forwards unchanged.
    				db.beginTransactionWithListener(new com.alibaba.sqlcrypto.sqlite.SQLiteTransactionListener() {
    					@Override
    					public void onBegin() {
    						listener.onBegin();
    					}

    					@Override
    					public void onRollback() {
    						listener.onRollback();
    					}

    					@Override
    					public void onCommit() {
    						listener.onCommit();
    					}
    					
    				});
    			}
    			task.run();
    			db.setTransactionSuccessful();
    		} finally {
    			db.endTransaction();
    		}
    		
    	} else {
    		android.database.sqlite.SQLiteDatabase db = getPlainDatabase(dbName);
    		try {
    			if(listener == null) {
    				db.beginTransaction();
    			} else {
    				db.beginTransactionWithListener(new android.database.sqlite.SQLiteTransactionListener() {
    					@Override
    					public void onBegin() {
    						listener.onBegin();
    					}

    					@Override
    					public void onRollback() {
    						listener.onRollback();
    					}

    					@Override
    					public void onCommit() {
    						listener.onCommit();
    					}
    					
    				});
    			}
    			task.run();
    			db.setTransactionSuccessful();
    		} finally {
    			db.endTransaction();
    		}
    	}  	
    	// true comes back only when no exception escaped; a failure shows up as the thrown
    	// exception, never as false.
    	return true;
    }

    /**
     * Step-wise transaction control: each call must name the same database, and every begin needs
     * a matching endTransaction, as with the underlying SQLite API.
     */
    public void beginTransaction(String dbName) {
        if (this.isSafe()) {
            getSafeDatabase(dbName).beginTransaction();
        } else {
            getPlainDatabase(dbName).beginTransaction();
        }
    }
   
    public void setTransactionSuccessful(String dbName) {
        if (this.isSafe()) {
            getSafeDatabase(dbName).setTransactionSuccessful();
        } else {
            getPlainDatabase(dbName).setTransactionSuccessful();
        }
    }
    
    public void endTransaction(String dbName) {
        if (this.isSafe()) {
            getSafeDatabase(dbName).endTransaction();
        } else {
            getPlainDatabase(dbName).endTransaction();
        }
    }
    
    public String getPath(String dbName) {
    	// Either lookup opens the database if it is not open yet, so asking for the path can
    	// create it.
    	return isSafe() ? getSafeDatabase(dbName).getPath() : getPlainDatabase(dbName).getPath();
    }
    
    /**
     * 获取数据库的handler
     */
    public int getSqliteHandler(String dbName) {
    	if(isSafe()) {
    		return getSafeDatabase(dbName).getSqliteHandler();
    	} else {
    		// -1 marks that the platform database exposes no native handle here.
    		return -1;
    	}
    }
    
    /**
     * 获得数据库实例
     */
    private final android.database.sqlite.SQLiteDatabase getPlainDatabase(String dbName) {
    	// An empty name is rejected just like null, before the lock is taken.
    	if(TextUtils.isEmpty(dbName)) {
    		throw new NullPointerException("Database name cannot be null.");
    	}
    	// The lock makes check-then-create atomic, so two threads asking for a new name get the
    	// same helper rather than two.
    	synchronized (this) {
        	@SuppressWarnings("unchecked")
			Provider2<android.database.sqlite.SQLiteDatabase> helper = helpers.get(dbName);
            android.database.sqlite.SQLiteDatabase database;
    		if(helper != null) {
    			database = helper.get();
    		} else {
    			helper = new PlainDatabaseHelper(mContext, dbName);
    			helpers.put(dbName, helper);
    			Log.v("DBAdapter", "init database " + dbName);
    			database = helper.get();
    		}
    		return database;
		}
    }
    
    private final SQLiteDatabase getSafeDatabase(String dbName) {
    	if(TextUtils.isEmpty(dbName)) {
    		throw new NullPointerException("Database name cannot be null.");
    	}
    	synchronized (this) {
    		@SuppressWarnings("unchecked")
			Provider2<SQLiteDatabase> helper = helpers.get(dbName);
    		SQLiteDatabase database;
    		if(helper != null) {
    			database = helper.get();
    		} else {
    			helper = new UserDatabaseHelper(mContext, dbName);
    			// Without a generator from setCryptEnabled, a DeviceFingerprint is used as the
    			// default and stored for later databases.
    			if(generator == null) {
    				generator = new DeviceFingerprint();
    			}
    			((UserDatabaseHelper)helper).setPassword(generator.generate());
    			helpers.put(dbName, helper);
    			Log.v("DBAdapter", "init safe database " + dbName);
    			database = helper.get();
    		}
    		
    		return database;
		}
    }
    
    DBTableListener getTableListener() {
    	return tableListener;
    }
}
