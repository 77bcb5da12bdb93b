/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils, part of the JVM stand-in of
 * SQLCipher that works over android.database.sqlite (see SQLiteDatabase). Only the helpers the
 * app calls are provided.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers over the stand-in SQLiteDatabase.
 */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * Counts the rows of table.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        android.database.Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }
}
