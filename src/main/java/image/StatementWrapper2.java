/*
 * Adapts a statement from the sqlcrypto SQLite library to the bee SQLiteStatement interface, so
 * the type handlers can bind values through it. Every method forwards to the wrapped statement,
 * except bindAllArgsAsStrings, which loops over its arguments and calls bindString itself.
 */
package image;

import com.alibaba.bee.SQLiteStatement;

public class StatementWrapper2 implements SQLiteStatement {

    /**
     * Set once by the constructor; every call goes to it.
     */
    private com.alibaba.sqlcrypto.sqlite.SQLiteStatement delegate;


    public StatementWrapper2(com.alibaba.sqlcrypto.sqlite.SQLiteStatement statement) {
        this.delegate = statement;
    }

    @Override
    public void execute() {
        delegate.execute();
    }

    @Override
    public long executeInsert() {
        return delegate.executeInsert();
    }

    /**
     * Maps the interface's method name onto the delegate's executeUpdateOrDelete.
     */
    @Override
    public long executeUpdateDelete() {
        return delegate.executeUpdateOrDelete();
    }

    @Override
    public long simpleQueryForLong() {
        return delegate.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return delegate.simpleQueryForString();
    }

    @Override
    public void bindNull(int index) {
        delegate.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        delegate.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        delegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        delegate.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        delegate.clearBindings();
    }

    @Override
    public void bindAllArgsAsStrings(String... bindArgs) {
        // A null array binds nothing and leaves earlier bindings in place.
        if (bindArgs != null) {
            // Binds from the last argument down to the first; parameters are 1-based, so
            // bindArgs[i - 1] goes to index i, and {"a","b"} binds 2="b", then 1="a".
            for (int i = bindArgs.length; i != 0; i--) {
                bindString(i, bindArgs[i - 1]);
            }
        }
    }

    @Override
    public void close() {
        delegate.close();
    }
}
