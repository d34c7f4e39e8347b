package com.alibaba.bee;

/**
 * Told by the table check when it creates a table or adds columns to one.
 */
public interface DBTableListener {

	void onCreate(String dbName, String tableName);

	void onAlter(String dbName, String tableName);
}
