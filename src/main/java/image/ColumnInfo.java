/*
 * Turns one annotated field into the column metadata that TableInfo collects: the column name, a
 * TypeHandler chosen by the field's exact Java type, the default, nullability, sort order and
 * index names. The handler table is filled once at class load and keyed by class, so a field of
 * any other type makes fromAnnotation throw. getFieldValue later reads the field reflectively from
 * an entity instance.
 */
package image;

import com.alibaba.bee.DatabaseUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 表字段信息
 */
public class ColumnInfo {
    /**
     * Lookup uses the exact class: int.class matches but Integer.class does not, so boxed fields
     * are rejected.
     */
    private static final Map<Class<?>, TypeHandler> TYPE_HANDLERS = new HashMap<Class<?>, TypeHandler>(8);

    static {
        TYPE_HANDLERS.put(String.class, new StringTypeHandler());
        TYPE_HANDLERS.put(boolean.class, new BooleanTypeHandler());
        TYPE_HANDLERS.put(short.class, new ShortTypeHandler());
        TYPE_HANDLERS.put(int.class, new IntTypeHandler());
        TYPE_HANDLERS.put(long.class, new LongTypeHandler());
        TYPE_HANDLERS.put(float.class, new FloatTypeHandler());
        TYPE_HANDLERS.put(double.class, new DoubleTypeHandler());
        TYPE_HANDLERS.put(byte[].class, new BlobTypeHandler());
    }

    public TypeHandler typeHandler;

    public Field field;

    public String name;

    public String defaultValue;

    public boolean nullable = true;

    public boolean unique;

    public int order;

    /**
     * Index names from the annotation; an empty array, never null, when none are given.
     */
    public String[] indexes;

    public String[] uniqueIndexes;

    /**
     * Makes the field accessible on each call so private fields can be read; any reflection
     * failure is printed and null is returned, which looks the same as a field holding null.
     */
    public Object getFieldValue(Object object) {
        Object val = null;
        try {
            field.setAccessible(true);
            val = field.get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static ColumnInfo fromAnnotation(Field field, Column column) {
        ColumnInfo config = new ColumnInfo();
        config.field = field;
        config.name = DatabaseUtils.defaultIfBlank(column.name(), field.getName());
        TypeHandler handler = TYPE_HANDLERS.get(field.getType());
        if (handler == null) {
            throw new IllegalArgumentException("Unsupported field type for " + field.getName());
        }
        config.typeHandler = handler;
        String defaultValue = column.defaultValue();
        // Only a value that differs from the annotation's marker is kept, so an explicit empty
        // string still becomes the default.
        if (!"_ali_sqlite_val_".equals(defaultValue)) {
            config.defaultValue = defaultValue;
        }
        config.nullable = column.nullable();
        config.unique = column.unique();
        config.order = column.order();
        config.indexes = splitNames(column.index());
        config.uniqueIndexes = splitNames(column.uniqueIndex());
        return config;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; null or empty input gives
     * an empty array.
     */
    private static String[] splitNames(String indexName) {
        if (indexName != null && indexName.length() != 0) {
            return indexName.contains(",") ? indexName.split(",") : new String[]{indexName};
        } else {
            return new String[0];
        }
    }

    /**
     * Returns the column info for an annotated field, or null if the field has no Column annotation.
     */
    public static ColumnInfo fromField(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null ? fromAnnotation(field, column) : null;
    }
}
