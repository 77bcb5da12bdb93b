/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase
 * (net.zetetic:android-database-sqlcipher). The real library runs SQLite through its own native
 * libsqlcipher.so, which cannot be loaded on the JVM under Robolectric. This stand-in keeps the
 * SQLCipher API the app calls and does the work with android.database.sqlite, which Robolectric
 * backs with a real SQLite.
 *
 * NO ENCRYPTION: passwords are accepted and ignored; databases are plain SQLite files. SQL that
 * only SQLCipher understands (PRAGMA key, sqlcipher_export, ATTACH ... KEY) is passed to SQLite as
 * it is and fails or is ignored as SQLite decides.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import net.sqlcipher.DatabaseErrorHandler;

import java.io.File;
import java.util.Locale;

/**
 * A database handle over an android.database.sqlite.SQLiteDatabase. Errors from Android SQLite are
 * rethrown as {@link SQLiteException}; cursors are {@link net.sqlcipher.Cursor}s.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;

    /**
     * Factory type kept for the SQLCipher signatures. The stand-in always makes its own cursors, so
     * a factory passed in is not used (the app passes null).
     */
    public interface CursorFactory {
    }

    /** Null only in the placeholder handed to an error handler for a file that failed to open. */
    private final android.database.sqlite.SQLiteDatabase mDb;

    private final String mPath;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String path) {
        mDb = db;
        mPath = path;
    }

    /**
     * SQLCipher loads its native libraries here. The stand-in needs none, so this does nothing.
     */
    public static synchronized void loadLibs(Context context) {
    }

    /**
     * Opens the database file at path, creating it (and its directory) if needed. The password is
     * ignored (see the note at the top of this file). The hook, if any, gets preKey and then
     * postKey once the database is open. If SQLite reports the file as corrupt, errorHandler is
     * told and the open is tried once more.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            SQLiteDatabaseHook databaseHook, DatabaseErrorHandler errorHandler) {
        SQLiteDatabase db;
        try {
            db = new SQLiteDatabase(openAndroid(path), path);
        } catch (SQLiteDatabaseCorruptException e) {
            if (errorHandler == null) {
                throw SQLiteException.wrap(e);
            }
            errorHandler.onCorruption(new SQLiteDatabase(null, path));
            try {
                db = new SQLiteDatabase(openAndroid(path), path);
            } catch (RuntimeException again) {
                throw SQLiteException.wrap(again);
            }
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
        if (databaseHook != null) {
            databaseHook.preKey(db);
            databaseHook.postKey(db);
        }
        return db;
    }

    private static android.database.sqlite.SQLiteDatabase openAndroid(String path) {
        if (!":memory:".equals(path)) {
            File parent = new File(path).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        return android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public String getPath() {
        return mPath;
    }

    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
        }
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    // ---- transactions ----

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    // ---- plain SQL ----

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    /**
     * Runs sql as it is. Statements that yield rows (SELECT, PRAGMA) are run as a query whose rows
     * are stepped through and dropped, because Android's execSQL refuses statements that return
     * rows.
     */
    public void rawExecSQL(String sql) {
        String head = sql.trim().toUpperCase(Locale.ROOT);
        try {
            if (head.startsWith("SELECT") || head.startsWith("PRAGMA")) {
                android.database.Cursor cursor = mDb.rawQuery(sql, null);
                try {
                    while (cursor.moveToNext()) {
                        // only stepping matters
                    }
                } finally {
                    cursor.close();
                }
            } else {
                mDb.execSQL(sql);
            }
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDb.compileStatement(sql));
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    // ---- queries ----

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return SQLiteCursor.of(mDb.rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        try {
            return SQLiteCursor.of(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                    limit));
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    // ---- ContentValues writes ----

    /** Returns the new row id, or -1 on error (Android logs the error instead of throwing it). */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm) {
        try {
            return mDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw SQLiteException.wrap(e);
        }
    }
}
