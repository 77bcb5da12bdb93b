/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher.database;

/**
 * A precompiled statement; every call is passed to the Android SQLiteStatement it wraps.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public long executeInsert() {
        try {
            return mStatement.executeInsert();
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            return mStatement.executeUpdateDelete();
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void close() {
        mStatement.close();
    }
}
