/*
 * Maps byte array fields to BLOB columns, reading raw bytes from the cursor and binding them to
 * the statement unchanged.
 */
package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

public class BlobTypeHandler implements TypeHandler {

    @Override
    public ColumnType getType() {
        return ColumnType.BLOB;
    }

    @Override
    public Object readValue(Cursor cursor, int columnPos) {
        return cursor.getBlob(columnPos);
    }

    @Override
    public void bindValue(SQLiteStatement stmt, int index, Object arg) {
        // The cast throws ClassCastException if arg is not a byte array.
        stmt.bindBlob(index, (byte[]) arg);
    }
}
