/*
 * Funnels all database work through one process-wide DatabaseAdapter. Callers first call init with
 * a context, and every query, write, transaction and metadata method then forwards its arguments
 * unchanged to that adapter. Each call carries a tablePrefix string that is passed straight
 * through; DBManagerHelper fills it from its subclass's getDatabaseName. The manager keeps no
 * state besides the adapter reference. init must therefore run before any other method, because
 * the forwarding methods use mAdapter without a null check and would throw NullPointerException.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import image.DatabaseAdapter;

public class DBManager {
	//////////////////////////////////////////////////////////////////////////
	// Share Instance
	///////////////////////////////////////////////////////////////////////////
	private static final String TAG = "DBManager";
	/**
	 * Private, so the only instance is the one InstanceHolder creates.
	 */
	private DBManager(){
		
	}
	
	/**
	 * Holder idiom: the JVM initializes this nested class, and so builds sInstance, only on the
	 * first access from getInstance. Class initialization runs once even when several threads
	 * race, so no locking is needed here.
	 */
	static class InstanceHolder {
		public static DBManager sInstance = new DBManager();

		private InstanceHolder() {}
	}
	
	public static DBManager getInstance(){
		return InstanceHolder.sInstance;
	}
	
	private DatabaseAdapter mAdapter = null;
	 /**
     * @param appContext context used to create the database adapter
     */
    public synchronized void init(Context appContext) {
    	// Only the first call creates the adapter, and later calls keep it even when they pass a
    	// different context. synchronized makes two concurrent first calls build one adapter, not
    	// two.
    	if(mAdapter == null){
    		mAdapter = new DatabaseAdapter(appContext);
    	}
    }
    
    /**
     * Set the crypt enabled for the database, you needn't it for the non-encrypt.
     * @param cryptEnabled whether encryption is enabled
     */
    public void setCryptEnabled(boolean cryptEnabled) {
        // Passes a null CipherGenerator, so callers of this overload supply no generator of their
        // own.
        setCryptEnabled(cryptEnabled, null);
    }

    public void setCryptEnabled(boolean cryptEnabled, CipherGenerator generator) {
        mAdapter.setCryptEnabled(cryptEnabled, generator);
    }
	
    public Cursor query(String tablePrefix, Class<?> entityClass, String tableName, String[] columns, String selection, 
			String[] selectionArgs, String orderBy, String limit){
		// Short form of the full query: distinct is fixed at false and groupBy and having at null,
		// which suits plain filtered reads.
		return mAdapter.query(tablePrefix, entityClass, false, tableName, columns, selection, selectionArgs, null, null, orderBy, limit);
	}
	    
	public Cursor query(String tablePrefix, Class<?> entityClass, boolean distinct, String tableName, String[] columns, String selection, 
			String[] selectionArgs,
            String groupBy, String having,
            String orderBy, String limit) {
		return mAdapter.query(tablePrefix, entityClass, distinct, tableName, columns,
				selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    
    public Cursor queryRaw(String tablePrefix, Class<?> entityClass, String sql, String[] selectionArgs){
		return mAdapter.queryRaw(tablePrefix, entityClass, sql, selectionArgs);
    }
    
    public long insert(String tablePrefix, Class<?> entityClass, String tableName, ContentValues values){
    	return mAdapter.insert(tablePrefix, entityClass, tableName, values);
    }
    
    public long insertWithOnConflict(String tablePrefix, Class<?> entityClass, String tableName, ContentValues initialValues, int conflictAlgorithm){
    	return mAdapter.insertWithOnConflict(tablePrefix, entityClass, tableName, initialValues, conflictAlgorithm);
    }
    public long replace(String tablePrefix, Class<?> entityClass, String tableName, ContentValues initialValues){
    	return mAdapter.replace(tablePrefix, entityClass, tableName, initialValues);
    }
    
    public int update(String tablePrefix, Class<?> entityClass, String tableName, ContentValues values, String whereClause,
            String[] whereArgs){
    	return mAdapter.update(tablePrefix, entityClass, tableName, values, whereClause, whereArgs);
    }
    
    public int updateWithOnConflict(String tablePrefix, Class<?> entityClass, String tableName, ContentValues values, String whereClause,
            String[] whereArgs, int conflictAlgorithm){
    	return mAdapter.updateWithOnConflict(tablePrefix, entityClass, tableName, values, whereClause, whereArgs, conflictAlgorithm);
    }
    
    public int delete(String tablePrefix, Class<?> entityClass, String tableName, String whereClause, String[] whereArgs) {
    	return mAdapter.delete(tablePrefix, entityClass, tableName, whereClause, whereArgs);
    }
    
    public void execRaw(String tablePrefix, String sql){
    	mAdapter.execRaw(tablePrefix, sql);
    }
    
    public void execRaw(String tablePrefix, String sql, Object[] bindArgs){
    	mAdapter.execRaw(tablePrefix, sql, bindArgs);
    }
    
    public SQLiteStatement compileStatement(String tablePrefix, Class<?> entityClass, String sql){
    	return mAdapter.compileStatement(tablePrefix, entityClass, sql);
    }
    
    public boolean execInTransaction(String tablePrefix, Runnable runnable, SQLiteTransactionListener transactionListener){
    	return mAdapter.execInTransaction(tablePrefix, runnable, transactionListener);
    }
    
    /**
     * These three transaction calls are forwarded separately and keep no state here, so the caller
     * must pair beginTransaction with setTransactionSuccessful and endTransaction for the same
     * tablePrefix. execInTransaction, by contrast, hands a Runnable and a listener to the adapter
     * in a single call.
     */
    public void beginTransaction(String tablePrefix){
    	mAdapter.beginTransaction(tablePrefix);
    }
    
    public void setTransactionSuccessful(String tablePrefix){
    	mAdapter.setTransactionSuccessful(tablePrefix);
    }
    
    public void endTransaction(String tablePrefix){
    	mAdapter.endTransaction(tablePrefix);
    }
    
	public String getPath(String tablePrefix){
		return mAdapter.getPath(tablePrefix);
	}
	
	public int getSqliteHandler(String tablePrefix){
		return mAdapter.getSqliteHandler(tablePrefix);
	}
	
	/**
	 * The listener is handed to the adapter's setter; this class keeps no list of listeners of its
	 * own.
	 */
	public void registerTableListener(DBTableListener listener){
		mAdapter.setTableListener(listener);
	}
		
}
