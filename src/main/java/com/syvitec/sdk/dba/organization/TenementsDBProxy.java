/*
 * Hooks the tenements table into the provider's interceptor chain. It claims URIs of the form
 * tenements/<number> and tenements/all under the provider authority, reports their MIME types, and
 * creates the table when the database is first created. Its query, insert, bulk-insert, delete and
 * update hooks do no work and return null or 0. The upgrade hook is empty.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class TenementsDBProxy extends BaseDBProxyInterceptor {

    /**
     * Codes returned by mUriMatcher: 2 for a single numeric row path and 4 for the "all" path.
     */
    public static final int GET_SINGLE_CODE = 2;

    public static final int GET_ALL_CODE = 4;

    private UriMatcher mUriMatcher;

    public TenementsDBProxy(Context context) {
        super(context);
        String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, TenementsTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
        mUriMatcher.addURI(authority, TenementsTable.TABLE_NAME + "/all", GET_ALL_CODE);
    }

    @Override
    protected boolean accept(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case GET_SINGLE_CODE:
            case GET_ALL_CODE:
                return true;
        }
        return false;
    }

    @Override
    protected String doGetType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case GET_SINGLE_CODE:
                return TenementsTable.CONTENT_ITEM_TYPE;

            default:
                return TenementsTable.CONTENT_TYPE;
        }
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
        // Runs the CREATE TABLE statement assembled in TenementsTable.
        db.execSQL(TenementsTable.SQL_CREATE_TABLE);
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
