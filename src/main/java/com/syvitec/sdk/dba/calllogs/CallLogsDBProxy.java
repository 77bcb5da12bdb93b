/*
 * Routes content-provider requests for the CallLogs table to CallLogsHelper and holds that table's
 * schema steps. The constructor builds a UriMatcher that knows a single path: the table name under
 * GzbDatabaseProvider.AUTHORITY. accept reports whether a Uri is that path. Each query, insert,
 * bulk insert, delete and update override matches the Uri again, then either passes the database
 * and arguments to the helper (adding getContext() where needed) or throws
 * IllegalArgumentException. onDoCreateDatabase creates the table for a new database, and
 * onDoUpgradeDatabase acts only on the version 31 step.
 */
package com.syvitec.sdk.dba.calllogs;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class CallLogsDBProxy extends BaseDBProxyInterceptor {

    /**
     * Match code that mUriMatcher returns for the CallLogs path; any other Uri yields
     * UriMatcher.NO_MATCH, which is -1.
     */
    public static final int CODE_CALLLOGSTABLE = 1;

    private UriMatcher mUriMatcher ;

    public CallLogsDBProxy(Context context) {
        super(context);
        String authority = GzbDatabaseProvider.AUTHORITY;
        // NO_MATCH as the root code makes every unregistered Uri match as -1. Only the bare table
        // path is added, so a path such as CallLogs/5 does not match and every do method rejects
        // it.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, CallLogsTable.TABLE_NAME ,CODE_CALLLOGSTABLE);
    }

    @Override
    protected boolean accept(Uri uri) {
        // Stays false for every Uri except the CallLogs path under the provider authority.
        boolean rc = false;
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                rc = true;
                break;
        }
        return rc;
    }

    @Override
    protected String doGetType(Uri uri) {
        // Returns null for every Uri, including the CallLogs path; the CONTENT_TYPE strings in
        // CallLogsTable are not used here.
        return null;
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                c = CallLogsHelper.getQueryCursor(CallLogsTable.TABLE_NAME, db
                        , uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                // Reached when the Uri is not the CallLogs path, for example a different table
                // name under the same authority.
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        return c;
    }

    @Override
    protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                return CallLogsHelper.doInsert(getContext(), CallLogsTable.TABLE_NAME, db , uri, values);
        }
        throw new IllegalArgumentException("Invalid Uri: " + uri);
    }

    @Override
    protected int doBulkInsert(SQLiteDatabase db, Uri uri, ContentValues[] values) {
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                return CallLogsHelper.doBulkInsert(getContext(), CallLogsTable.TABLE_NAME, db , uri, values);
        }
        throw new IllegalArgumentException("Invalid Uri: " + uri);
    }

    @Override
    protected int doDelete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                return CallLogsHelper.doDel(getContext(), CallLogsTable.TABLE_NAME, db , uri, selection, selectionArgs);
        }
        throw new IllegalArgumentException("Invalid Uri: " + uri);
    }

    @Override
    protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case CODE_CALLLOGSTABLE:
                return CallLogsHelper.doUpdate(getContext(), CallLogsTable.TABLE_NAME, db , uri, values, selection, selectionArgs);
        }
        throw new IllegalArgumentException("Invalid Uri: " + uri);
    }

    @Override
    protected void onDoCreateDatabase(SQLiteDatabase db) {
        // Creates the CallLogs table from CallLogsTable.SQL_CREATE_TABLE when the database is
        // first built.
        db.execSQL(CallLogsTable.SQL_CREATE_TABLE);
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // BaseDBProxyInterceptor calls this once per version step, so newVersion is the step being
        // applied; a jump from 30 straight to 32 still runs the step for 31.
        switch (newVersion) {
            case 31:
                upGradeDBFrom30(db);
                break;
            default:
                break;
        }
    }

    /**
     * Version 31 step: only when checkTableExists reports no CallLogs table does it run
     * SQL_DROP_OLD_TABLE and then create the table from SQL_CREATE_TABLE; if the table is found,
     * nothing changes.
     */
    private void upGradeDBFrom30(SQLiteDatabase db) {
        if (!checkTableExists(db, CallLogsTable.TABLE_NAME)) {
            db.execSQL(CallLogsTable.SQL_DROP_OLD_TABLE);// drop the old callLogs table
            db.execSQL(CallLogsTable.SQL_CREATE_TABLE);
        }
    }
}
