/*
 * Maps String fields to TEXT columns, reading them with getString.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class StringTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.TEXT;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getString(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // Any non-null arg is bound as its toString text, and null is passed on as null.
        stmt.bindString(index, arg == null ? null : arg.toString());
    }
}
