/*
 * Forwards each call of the SQLiteStatement interface unchanged to one android.database.sqlite
 * statement, so code bound to that interface can run on the plain engine. Results and exceptions
 * are those of the underlying statement.
 */
package image;

import com.alibaba.bee.SQLiteStatement;

/**
 * Adapts a statement of the plain android.database.sqlite engine to the SQLiteStatement interface
 * this package binds against, as StatementWrapper2 does for the encrypted one.
 */
public class StatementWrapper implements SQLiteStatement {

    /**
     * Set once in the constructor; the wrapper keeps no other state.
     */
    private android.database.sqlite.SQLiteStatement delegate;

    public StatementWrapper(android.database.sqlite.SQLiteStatement statement) {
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

    @Override
    public long executeUpdateDelete() {
        return delegate.executeUpdateDelete();
    }

    /**
     * Runs the statement and returns the first column of the first row as a long, as for a SELECT
     * COUNT(*).
     */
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
        // Binds the strings to parameters 1 to n in the order given.
        delegate.bindAllArgsAsStrings(bindArgs);
    }

    @Override
    public void close() {
        // Closing the wrapper closes the underlying statement, so neither may be executed
        // afterwards.
        delegate.close();
    }
}
