/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher).
 * The served SQLCipher AAR needs its native libsqlcipher.so, which cannot load on the JVM under
 * Robolectric, so this package replaces it with a thin layer over android.database.sqlite.
 */
package net.sqlcipher;

/**
 * Cursor type returned by the stand-in SQLiteDatabase queries. It adds nothing to the Android
 * cursor, so values of this type can be used wherever android.database.Cursor is expected.
 */
public interface Cursor extends android.database.Cursor {
}
