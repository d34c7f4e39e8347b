/*
 * Maps float fields to REAL columns; values are widened to double on bind and narrowed back by
 * getFloat on read.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class FloatTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.REAL;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getFloat(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // Widening keeps float precision, so 0.1f binds as 0.10000000149011612.
        stmt.bindDouble(index, ((Number) arg).doubleValue());
    }
}
