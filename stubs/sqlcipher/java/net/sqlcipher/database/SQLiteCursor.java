/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteCursor, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher.database;

import android.database.CursorWrapper;

/**
 * The cursor the stand-in returns from every query: an Android SQLite cursor seen through the
 * net.sqlcipher.Cursor type.
 */
public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    static SQLiteCursor of(android.database.Cursor cursor) {
        return cursor == null ? null : new SQLiteCursor(cursor);
    }
}
