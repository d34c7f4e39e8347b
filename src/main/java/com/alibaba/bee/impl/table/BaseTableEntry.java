/*
 * Copies a table row object into SQLite statements and back. Both directions take the column
 * metadata that DatabaseUtils.getTableInfo returns for the runtime subclass. bindArgs walks those
 * columns in order and binds each one to the next 1-based statement parameter. fillWithCursor
 * walks the same columns and writes cursor values into the matching fields through reflection.
 */
package com.alibaba.bee.impl.table;

import android.database.Cursor;

import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

import image.ColumnInfo;
import image.Column;
import image.Table;
import image.TableInfo;

@Table
public abstract class BaseTableEntry {
    public static final String _ID = "_id";

    @Column(order = -1, unique = true, name = _ID)
    public long _id;

    public BaseTableEntry(){
    }

    public void bindArgs(SQLiteStatement statement){
        bindArgs(statement, false);
    }

    /**
     * 将所有参数包括id都设置进statement,相当于更新所有字段
     */
    public void bindArgsWithId(SQLiteStatement statement){
        bindArgs(statement, true);
    }

    private void bindArgs(SQLiteStatement statement, boolean containId){
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(getClass());
        ColumnInfo[] columnTypes = tableInfo.getColumns();
        final int len = columnTypes.length;
        int index = 1;
        for(int i = 0; i < len; i ++){
            ColumnInfo column = columnTypes[i];
            // Unique columns such as _id are skipped unless containId is true. index advances only
            // for bound columns, so parameter positions stay contiguous: for columns _id (unique),
            // a and b without the id, a binds at 1 and b at 2.
            if(! column.unique || containId){
                Object value = column.getFieldValue(this);
                // Null is bound as SQL NULL only for nullable columns; for any other column the
                // type handler receives the null value itself.
                if(value == null && column.nullable){
                    statement.bindNull(index);
                }else{
                    column.typeHandler.bindValue(statement, index, value);
                }
                index ++;
            }
        }
    }

    public void fillWithCursor(Cursor cursor){
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(getClass());
        ColumnInfo[] columnTypes = tableInfo.getColumns();
        final int len = columnTypes.length;
        // When the cursor has exactly as many columns as the metadata, they are read by position
        // and assumed to be in the same order. Otherwise each is looked up by name, and a column
        // missing from the cursor (index -1) is skipped.
        final boolean isUseNormalOrder = cursor.getColumnCount() == len;
        for(int i = 0; i < len; i ++){
            ColumnInfo column = columnTypes[i];
            int index = isUseNormalOrder ? i : cursor.getColumnIndex(column.name);
            if(index >= 0){
                try {
                    column.field.setAccessible(true);
                    Object result = column.typeHandler.readValue(cursor, index);
                    // A null read leaves the field's current value in place instead of clearing
                    // it.
                    if(result != null){
                        column.field.set(this, result);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String[] getColumnNames(Class<? extends Object> tableType){
        return DatabaseUtils.getColumnNames(tableType);
    }
}
