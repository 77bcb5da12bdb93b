/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseErrorHandler, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Called when a database turns out to be corrupt while it is opened.
 */
public interface DatabaseErrorHandler {

    void onCorruption(SQLiteDatabase dbObj);
}
