package image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The unencrypted counterpart of UserDatabaseHelper, on android.database.sqlite. Version 1, WAL on;
 * tables are created by TableChecker, not here.
 */
public class PlainDatabaseHelper extends SQLiteOpenHelper implements Provider2<SQLiteDatabase> {

    public PlainDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public SQLiteDatabase get() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //No code to execute.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //No code to execute.
    }
}
