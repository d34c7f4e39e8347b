/*
 * Stand-in for the encrypted SQLite library com.alibaba.sqlcrypto.sqlite: it does not encrypt
 * (see SQLiteDatabase). The listener of a transaction, handed on to android.database.sqlite.
 */
package com.alibaba.sqlcrypto.sqlite;

public interface SQLiteTransactionListener {

    void onBegin();

    void onCommit();

    void onRollback();
}
