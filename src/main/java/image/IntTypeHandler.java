/*
 * Maps int fields to INTEGER columns, binding through longValue and reading back with getInt.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class IntTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getInt(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // Accepts any Number; a Double arg of 2.9 binds as 2 because longValue truncates.
        stmt.bindLong(index, ((Number) arg).longValue());
    }
}
