/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Thrown by the stand-in when SQLite reports an error. Errors raised by android.database.sqlite
 * are rethrown as this type, with the original exception as cause.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }

    /**
     * Converts an android.database.sqlite error into this type; other exceptions are returned as
     * they are.
     */
    static RuntimeException wrap(RuntimeException e) {
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return e;
    }
}
