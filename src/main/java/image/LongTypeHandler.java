/*
 * Maps long fields to INTEGER columns, binding and reading 64-bit values through bindLong and
 * getLong.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class LongTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getLong(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // The arg must be a Number; a null arg throws NullPointerException.
        stmt.bindLong(index, ((Number) arg).longValue());
    }
}
