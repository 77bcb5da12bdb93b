/*
 * Exposes the friends table to a shared content provider as a URI interceptor, and creates the
 * friends and friendApplyMessage tables when the database is first built. accept() claims only the
 * "friends" path under GzbDatabaseProvider.AUTHORITY, and doGetType reports the table's directory
 * MIME type. The query, insert, bulk insert, delete and update hooks return null or 0 without
 * using db. Upgrades run no statements.
 */
package com.syvitec.sdk.dba.friends;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 好友数据库代理
 */
public class FriendDBProxy extends BaseDBProxyInterceptor {

    public static final int CODE_FRIENDTABLE = 1;
    /**
     * Maps the one path this proxy serves to CODE_FRIENDTABLE; any other URI matches NO_MATCH
     * (-1).
     */
    private UriMatcher mUriMatcher;

    public FriendDBProxy(Context context) {
        super(context);
        String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the exact path "friends" is registered, so a row URI such as "friends/5" does not
        // match and is not accepted.
        mUriMatcher.addURI(authority, "friends", CODE_FRIENDTABLE);
    }

    @Override
    protected boolean accept(Uri uri) {
        boolean ret = true;
        // The matcher code decides the result: CODE_FRIENDTABLE gives true, and every other code,
        // NO_MATCH included, gives false.
        switch (mUriMatcher.match(uri)) {
            case CODE_FRIENDTABLE:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected String doGetType(Uri uri) {
        // Returns the directory type for every URI, since accept() only lets the whole-table path
        // through.
        return FriendsTable.CONTENT_TYPE;
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
        return null;
    }

    @Override
    protected int doBulkInsert(SQLiteDatabase db, Uri uri, ContentValues[] values) {
        return 0;
    }

    @Override
    protected int doDelete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    protected void onDoCreateDatabase(SQLiteDatabase db) {
        db.execSQL(FriendsTable.SQL_CREATE_TABLE);
        // Apply messages are keyed by apply_id, and UNIQUE(apply_id) ON CONFLICT REPLACE swaps out
        // an existing row when the same apply_id is inserted again.
        db.execSQL("create table friendApplyMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, apply_id TEXT,apply_desc TEXT,apply_state INTEGER DEFAULT 0,operator_jid TEXT,checked INTEGER DEFAULT 0,timestamp INTEGER, UNIQUE(apply_id) ON CONFLICT REPLACE);");
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
