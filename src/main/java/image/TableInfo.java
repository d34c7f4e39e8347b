/*
 * Builds and holds the table schema for an entity class from its Table and Column annotations.
 * create works out the table name, then buildColumns walks the class and each superclass,
 * collecting annotated fields and sorting them by their order value. getColumnNames derives the
 * names from the column array on first use and caches them. When the class lacks Table, or no
 * field has Column, create logs a message and returns null; a field of an unsupported type still
 * throws from ColumnInfo.
 */
package image;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 表信息
 */
public class TableInfo<T extends Object> {

    private Class<T> dataClass;

    private String tableName;

    /**
     * Sorted ascending by ColumnInfo.order; getColumns returns this same array, so callers share
     * it.
     */
    private ColumnInfo[] columns;

    private String[] columnNames;

    public TableInfo(Class<T> dataClass, String tableName, ColumnInfo[] columnTypes) {
        this.dataClass = dataClass;
        this.tableName = tableName;
        this.columns = columnTypes;

    }

    public String getTableName() {
        return tableName;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    /**
     * Synchronized so the cached name array is built only once; names follow column order, so
     * columns ordered id then title give {"id","title"}.
     */
    public synchronized String[] getColumnNames() {
        if (columns == null) {
            return null;
        }
        if (columnNames == null) {
            int len = columns.length;
            columnNames = new String[len];
            for (int i = 0; i < len; i++) {
                columnNames[i] = columns[i].name;
            }
        }
        return columnNames;
    }

    public static <T extends Object> TableInfo<T> create(Class<T> clazz) {
        TableInfo info = null;
        Table dbTable = clazz.getAnnotation(Table.class);
        if (dbTable == null) {
            Log.w("TableInfo", clazz.getName() + " has no Annotation DBTable");
        } else {
            String tableName = dbTable.name();
            if (tableName == null || tableName.length() == 0) {
                // toLowerCase uses the root locale. For example, class UserInfo becomes table
                // "userinfo".
                tableName = clazz.getSimpleName().toLowerCase(Locale.ROOT);
            }
            ColumnInfo[] columns = buildColumns(clazz);
            // buildColumns returns null when no field is annotated, and create then returns null.
            if (columns != null) {
                info = new TableInfo(clazz, tableName, columns);
            }
        }
        return info;
    }

    public static ColumnInfo[] buildColumns(Class<? extends Object> clazz) {
        List<ColumnInfo> fieldTypes = new ArrayList<ColumnInfo>();
        Class<?> extractingClass = clazz;
        // Climbs up to and including Object, so inherited annotated fields are collected, with
        // each subclass's fields added before its superclass's.
        while (extractingClass != null) {
            for (Field field : extractingClass.getDeclaredFields()) {
                ColumnInfo fieldType = ColumnInfo.fromField(field);
                if (fieldType != null) {
                    fieldTypes.add(fieldType);
                }
            }
            extractingClass = extractingClass.getSuperclass();
        }

        ColumnInfo[] columnTypes;
        if (fieldTypes.isEmpty()) {
            Log.e("TableInfo", "No fields have a DBColumn annotation in " + clazz.getName());
            columnTypes = null;
        } else {
            columnTypes = fieldTypes.toArray(new ColumnInfo[fieldTypes.size()]);
            // Arrays.sort on objects is stable, so columns with equal order keep the order they
            // were found in, subclass fields first.
            Arrays.sort(columnTypes, new Comparator<ColumnInfo>() {

                @Override
                public int compare(ColumnInfo lhs, ColumnInfo rhs) {
                    // Lower order sorts first; orders 1 and 3 give -2, so the column with order 1
                    // comes first.
                    return lhs.order - rhs.order;
                }
            });
        }
        return columnTypes;
    }
}
