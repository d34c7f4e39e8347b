/*
 * Maps double fields to REAL columns, reading them with getDouble.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class DoubleTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.REAL;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getDouble(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // Accepts any Number, so an Integer arg of 3 binds as 3.0.
        stmt.bindDouble(index, ((Number) arg).doubleValue());
    }
}
