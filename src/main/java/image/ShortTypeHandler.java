/*
 * Maps short fields to INTEGER columns, widening to long on bind and reading back with getShort.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class ShortTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getShort(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // A wider Number such as 70000 binds as 70000; only the read side uses short.
        stmt.bindLong(index, ((Number) arg).longValue());
    }
}
