/*
 * Creates, upgrades and claims content URIs for the vcards table and the vcards_publicaccount
 * table inside the shared provider database. The constructor registers one URI pattern, which
 * accept and doGetType use to decide which requests this proxy handles. onDoCreateDatabase builds
 * both tables and then the vcards indexes, while onDoUpgradeDatabase picks a single migration step
 * by target version. The statements it executes come from VcardsTable and
 * VcardsPublicAccountTable.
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

public class VcardDBProxy extends BaseDBProxyInterceptor {

    public static final int CODE_VCARDTABLE = 1;
    private UriMatcher mUriMatcher;

    public VcardDBProxy(Context context) {
        super(context);
        final String authority = GzbDatabaseProvider.AUTHORITY;
        // With NO_MATCH as the root code, any URI other than the one added below matches to -1, so
        // accept returns false for it. Only the exact path vcards under the provider authority
        // maps to CODE_VCARDTABLE.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, VcardsTable.TABLE_NAME, CODE_VCARDTABLE);
    }

    @Override
    protected boolean accept(final Uri uri) {
        boolean match = false;
        switch (mUriMatcher.match(uri)) {
            case CODE_VCARDTABLE:
                match = true;
                break;
            default:
                break;
        }
        return match;
    }

    @Override
    protected String doGetType(final Uri uri) {
        // Returns the directory MIME type without inspecting the URI, which holds because accept
        // admits only the vcards path.
        return VcardsTable.CONTENT_TYPE;
    }

    @Override
    protected Cursor doQuery(final SQLiteDatabase db, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    protected Uri doInsert(final SQLiteDatabase db, final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    protected int doBulkInsert(final SQLiteDatabase db, final Uri uri, final ContentValues[] contentValuesArray) {
        return 0;
    }

    @Override
    protected int doDelete(final SQLiteDatabase db, final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    protected int doUpdate(final SQLiteDatabase db, final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    protected void onDoCreateDatabase(final SQLiteDatabase db) {
        db.execSQL(VcardsTable.SQL_CREATE_TABLE);
        db.execSQL(VcardsPublicAccountTable.SQL_CREATE_TABLE);
        // Indexes are created after the tables because CREATE INDEX on vcards fails if that table
        // does not yet exist.
        doCreateIndex(db);
    }

    private void doCreateIndex(final SQLiteDatabase db) {
        db.execSQL(VcardsTable.SQL_INDEX_SIPACCOUNT);
        db.execSQL(VcardsTable.SQL_INDEX_WORKCELL);
    }

    @Override
    protected void onDoUpgradeDatabase(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only newVersion is examined and each case runs one step, so a call with newVersion 14
        // runs only the 13-to-14 step whatever oldVersion is. Any other target version changes
        // nothing here.
        switch (newVersion) {
            case 9:
                upGradeDBFrom8(db);
                break;
            case 14:
                upGradeDBFrom13(db);
                break;
            case 19:
                upGradeDBFrom18(db);
                break;
            case 30:
                upGradeDBFrom29(db);
                break;
        }
    }

    private void upGradeDBFrom8(final SQLiteDatabase db) {
        clearVcardVersion(db);
    }

    private void upGradeDBFrom13(final SQLiteDatabase db) {
        // ALTER TABLE ADD COLUMN fails when the column is already present, so the check keeps this
        // step from throwing on a database that has the status column, such as one built by the
        // current create statement.
        if (!checkColumnExists(db, VcardsTable.TABLE_NAME, VcardsTable.STATUS)) {
            db.execSQL(VcardsTable.SQL_UPDATE_FROM_13_add_status);
        }
    }

    private void upGradeDBFrom18(final SQLiteDatabase db) {
        if (!checkTableExists(db, VcardsPublicAccountTable.TABLE_NAME)) {
            db.execSQL(VcardsPublicAccountTable.SQL_CREATE_TABLE);
        }
    }

    private void upGradeDBFrom29(final SQLiteDatabase db) {
        if (!checkColumnExists(db, VcardsTable.TABLE_NAME, VcardsTable.CLIENTENABLED)) {
            db.execSQL(VcardsTable.SQL_UPDATE_FROM_29_add_clientEnabled);
        }
    }

    private void clearVcardVersion(final SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(VcardsTable.VERSION, "0");
        // A null where clause updates every row, so all vcards get version "0", the same value the
        // column defaults to.
        db.update(VcardsTable.TABLE_NAME, values, null, null);
    }
}
