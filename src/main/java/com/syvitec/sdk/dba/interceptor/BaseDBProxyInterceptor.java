/*
 * Routes content-provider style calls along a singly linked chain of interceptors. Each data
 * operation asks the abstract accept whether this link owns the URI. If it does, the link runs the
 * matching do-method against the database from DBHelper. Otherwise it passes the same arguments to
 * the next link, ending in null or 0 when the chain runs out. Create and upgrade callbacks instead
 * visit every link in order, and subclasses can probe existing tables and columns with the two
 * sqlite_master helpers.
 */
package com.syvitec.sdk.dba.interceptor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.DBHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 基类数据库代理
 */

public abstract class BaseDBProxyInterceptor implements IDBProxyInterceptor {

    private static final String TAG = BaseDBProxyInterceptor.class.getSimpleName();

    protected static final int SHIFT_URI_CODE = 1;

    /**
     * Successor in the chain; null marks the last link, where unclaimed calls stop with null or 0.
     */
    private IDBProxyInterceptor mNext;
    private Context mContext;

    /**
     * Stores the application context of the given one; a null context throws here.
     */
    public BaseDBProxyInterceptor(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public IDBProxyInterceptor getNext() {
        return mNext;
    }

    @Override
    public IDBProxyInterceptor setNext(IDBProxyInterceptor interceptor) {
        mNext = interceptor;

        return interceptor;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public String getType(Uri uri) {
        if (accept(uri)) {
            return doGetType(uri);
        } else {
            IDBProxyInterceptor next = getNext();

            return (next != null) ? next.getType(uri) : null;
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (accept(uri)) {
            // Each accepted call fetches the database from DBHelper at call time, while the create
            // and upgrade paths receive their database as an argument.
            return doQuery(DBHelper.getWritableDatabase(), uri, projection, selection, selectionArgs, sortOrder);
        } else {
            IDBProxyInterceptor next = getNext();

            return (next != null) ? next.query(uri, projection, selection, selectionArgs, sortOrder) : null;
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        if (accept(uri)) {
            return doInsert(DBHelper.getWritableDatabase(), uri, values);
        } else {
            IDBProxyInterceptor next = getNext();

            return (next != null) ? next.insert(uri, values) : null;
        }
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        if (accept(uri)) {
            return doBulkInsert(DBHelper.getWritableDatabase(), uri, values);
        } else {
            IDBProxyInterceptor next = getNext();

            // An unclaimed write reports 0 rows affected, just as unclaimed queries and inserts
            // return null.
            return (next != null) ? next.bulkInsert(uri, values) : 0;
        }
    }

    @Override
    public final int delete(Uri uri, String where, String[] whereValues) {
        if (accept(uri)) {
            return doDelete(DBHelper.getWritableDatabase(), uri, where, whereValues);
        } else {
            IDBProxyInterceptor next = getNext();

            return (next != null) ? next.delete(uri, where, whereValues) : 0;
        }
    }

    @Override
    public final int update(Uri uri, ContentValues values, String where, String[] whereValues) {
        if (accept(uri)) {
            return doUpdate(DBHelper.getWritableDatabase(), uri, values, where, whereValues);
        } else {
            IDBProxyInterceptor next = getNext();

            return (next != null) ? next.update(uri, values, where, whereValues) : 0;
        }
    }

    @Override
    public final void onCreateDatabase(SQLiteDatabase database) {
        onDoCreateDatabase(database);

        IDBProxyInterceptor next = getNext();
        if (next != null) {
            next.onCreateDatabase(database);
        }
    }

    @Override
    public final void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Steps one version at a time, and each call gets the starting oldVersion and the
            // target of that step. Upgrading 3 to 5 calls onDoUpgradeDatabase(db, 3, 4) and then
            // (db, 3, 5). When newVersion is not greater than oldVersion no step runs, but the
            // next link is still called.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                onDoUpgradeDatabase(database, oldVersion, version);
            }
        }

        IDBProxyInterceptor next = getNext();
        if (next != null) {
            next.onUpgradeDatabase(database, oldVersion, newVersion);
        }
    }

    /**
     * Decides whether this link handles the URI; returning true stops the walk at this link for
     * every data operation.
     */
    protected abstract boolean accept(Uri uri);

    protected abstract String doGetType(Uri uri);

    protected abstract Cursor doQuery(SQLiteDatabase database, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    protected abstract Uri doInsert(SQLiteDatabase database, Uri uri, ContentValues values);

    protected abstract int doBulkInsert(SQLiteDatabase database, Uri uri, ContentValues[] values);

    protected abstract int doDelete(SQLiteDatabase database, Uri uri, String where, String[] whereValues);

    protected abstract int doUpdate(SQLiteDatabase database, Uri uri, ContentValues values, String where, String[] whereValues);

    protected abstract void onDoCreateDatabase(SQLiteDatabase database);

    /**
     * Called once per target version, always with the original oldVersion, as traced in
     * onUpgradeDatabase.
     */
    protected abstract void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int version);


    /**
     * Looks for columnName as a substring of the stored SQL text of the schema object with this
     * name, so any text in that statement containing it counts as a match. Any exception is
     * printed and yields false; the initial true is always overwritten.
     */
    protected final boolean checkColumnExists(SQLiteDatabase database, String tableName, String columnName) {
        boolean result = true;

        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM sqlite_master WHERE name = ? AND sql LIKE ?";
            String[] selectionArgs = new String[]{tableName, "%" + columnName + "%"};
            cursor = database.rawQuery(sql, selectionArgs);
            result = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Counts entries of type table in sqlite_master with this name. It returns true only when that
     * count is non-zero, and false on an empty cursor or any exception.
     */
    protected final boolean checkTableExists(SQLiteDatabase database, String tableName) {
        boolean result = false;

        Cursor cursor = null;
        try {
            String sql = "SELECT count(*) AS 'cnt' FROM sqlite_master WHERE type = 'table' AND name = ?";
            cursor = database.rawQuery(sql, new String[]{tableName});

            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getInt(0) != 0;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}
