/*
 * Binds the DBManager singleton to one database. Each forwarding method fetches
 * DBManager.getInstance() and passes the subclass's getDatabaseName() as the tablePrefix argument,
 * so a subclass only has to name its database. It relies on DBManager.init having run beforehand.
 * The transaction begin, success and end methods differ: they take tablePrefix from the caller
 * instead of using getDatabaseName.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DBManagerHelper {
	
	public Cursor query(Class<?> entityClass, String tableName, String[] columns, String selection, 
			String[] selectionArgs, String orderBy, String limit){
		// Uses the same defaults as DBManager's short query (distinct false, groupBy and having
		// null), but calls the full overload directly.
		return DBManager.getInstance().query(getDatabaseName(), entityClass, false, tableName, columns, selection, selectionArgs, null, null, orderBy, limit);
	}
	    
	public Cursor query(Class<?> entityClass, boolean distinct, String tableName, String[] columns, String selection, 
			String[] selectionArgs,
            String groupBy, String having,
            String orderBy, String limit) {
		return DBManager.getInstance().query(getDatabaseName(), entityClass, distinct, tableName, columns,
				selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    
    public Cursor queryRaw(Class<?> entityClass, String sql, String[] selectionArgs){
		return DBManager.getInstance().queryRaw(getDatabaseName(), entityClass, sql, selectionArgs);
    }
    
    public long insert(Class<?> entityClass, String tableName, ContentValues values){
    	return DBManager.getInstance().insert(getDatabaseName(), entityClass, tableName, values);
    }
        
    public long replace(Class<?> entityClass, String tableName, ContentValues values){
    	return DBManager.getInstance().replace(getDatabaseName(), entityClass, tableName, values);
    }
        
    public int update(Class<?> entityClass, String tableName, ContentValues values, String whereClause,
            String[] whereArgs){
    	return DBManager.getInstance().update(getDatabaseName(), entityClass, tableName, values, whereClause, whereArgs);
    }
    
    public int delete(Class<?> entityClass, String tableName, String whereClause, String[] whereArgs) {
    	return DBManager.getInstance().delete(getDatabaseName(), entityClass, tableName, whereClause, whereArgs);
    }    
    
    public void execRaw(String sql){
    	DBManager.getInstance().execRaw(getDatabaseName(), sql);
    }
    
    public void execRaw(String sql, Object[] bindArgs){
    	DBManager.getInstance().execRaw(getDatabaseName(), sql, bindArgs);
    }
    
    public SQLiteStatement compileStatement(Class<?> entityClass, String sql){
    	return DBManager.getInstance().compileStatement(getDatabaseName(), entityClass, sql);
    }
    
    public boolean execInTransaction(Runnable run, SQLiteTransactionListener transactionListener){
    	return DBManager.getInstance().execInTransaction(getDatabaseName(), run, transactionListener);
    }
    
    /**
     * Unlike the other methods, these three use the caller's tablePrefix. To bracket execRaw or
     * insert calls made through this same helper, the caller must pass the subclass's database
     * name by hand.
     */
    public void beginTransaction(String tablePrefix){
    	DBManager.getInstance().beginTransaction(tablePrefix);
    }
    
    public void setTransactionSuccessful(String tablePrefix){
    	DBManager.getInstance().setTransactionSuccessful(tablePrefix);
    }
    
    public void endTransaction(String tablePrefix){
    	DBManager.getInstance().endTransaction(tablePrefix);
    }
	
	public String getPath(){
		return DBManager.getInstance().getPath(getDatabaseName());
	}
	
	public int getSqliteHandler(){
		return DBManager.getInstance().getSqliteHandler(getDatabaseName());
	}
	
	/**
	 * Called again on every forwarded operation and never cached. It must return the same name
	 * each time for all calls to reach the same database.
	 */
	protected abstract String getDatabaseName();

}
