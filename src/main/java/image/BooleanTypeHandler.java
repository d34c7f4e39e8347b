/*
 * Stores booleans in INTEGER columns, writing 1 or 0 and reading any positive stored value back as
 * true.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class BooleanTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getShort(columnPos) > 0;
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // A null arg throws NullPointerException when it is unboxed.
        stmt.bindLong(index, (Boolean) arg ? 1 : 0);
    }
}
