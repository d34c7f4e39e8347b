/*
 * SQLite storage classes used in column declarations; getValue returns the SQL keyword, which
 * matches the constant's name.
 */
package image;

/**
 * 字段类型
 */
public enum ColumnType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    REAL("REAL"),
    BLOB("BLOB"),
    NULL("NULL");

    private String value;

    private ColumnType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
