package com.alibaba.bee;

/**
 * Listener of DBManager.execInTransaction, handed on to the database engine in use.
 */
public interface SQLiteTransactionListener {

	void onBegin();

	void onCommit();

	void onRollback();
}
