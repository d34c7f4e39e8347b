/*
 * Opens a named database through the sqlcrypto SQLiteOpenHelper at schema version 1 with
 * write-ahead logging enabled. It exposes the writable database both through getDatabase and
 * through the raw Provider2 get. onCreate, onUpgrade and onConfigure do nothing, so opening the
 * database creates no tables.
 */
package image;

import android.content.Context;

import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;
import com.alibaba.sqlcrypto.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper implements Provider2 {

    @Override
    public Object get() {
        return getDatabase();
    }

    public UserDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
        setWALEnabled(true);
    }

    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        //No code to execute.
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //No code to execute.
    }

    @Override
    protected void onConfigure(SQLiteDatabase db) {

        //No code to execute.
    }
}
