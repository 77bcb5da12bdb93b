/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DefaultDatabaseErrorHandler, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher;

import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * Default reaction to a corrupt database: close it and delete its file, so that the next open
 * starts with an empty database. In-memory databases are only closed.
 */
public final class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {

    private static final String TAG = "DefaultDatabaseErrorHandler";

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        String path = dbObj.getPath();
        Log.e(TAG, "Corruption reported by sqlite on database, deleting: " + path);
        if (dbObj.isOpen()) {
            try {
                dbObj.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "close of corrupt database failed", e);
            }
        }
        if (path != null && !":memory:".equals(path) && path.trim().length() > 0) {
            new File(path).delete();
        }
    }
}
