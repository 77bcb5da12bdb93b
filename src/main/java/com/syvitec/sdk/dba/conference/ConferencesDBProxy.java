/*
 * Connects the conference tables to the shared database provider as an interceptor. It claims the
 * conferences and conferenceMembers URIs, creates both tables when the database is created, and
 * applies their schema steps on upgrade. Its type, query, insert, bulk insert, delete and update
 * methods return only null or 0. ConferencesHelper reads and writes these tables on the database
 * directly. The constructor builds the UriMatcher that accept depends on.
 */
package com.syvitec.sdk.dba.conference;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class ConferencesDBProxy extends BaseDBProxyInterceptor {
    public static final int CODE_CONFERENCES = 1;
    public static final int CODE_CONFERENCEpROPERTY = 2;

    /**
     * Maps paths under the provider authority to the CODE_* constants; any other URI matches as
     * UriMatcher.NO_MATCH.
     */
    private UriMatcher mUriMatcher;

    public ConferencesDBProxy(Context context) {
        super(context);

        final String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The literal path "conferences" is the same table name that ConferencesHelper queries.
        mUriMatcher.addURI(authority, "conferences", CODE_CONFERENCES);
        mUriMatcher.addURI(authority, ConferenceMembersTable.TABLE_NAME, CODE_CONFERENCEpROPERTY);
    }

    @Override
    protected boolean accept(Uri uri) {
        // Both codes return true, so this interceptor claims both tables' URIs, and any other URI
        // is declined.
        switch (mUriMatcher.match(uri)) {
            case CODE_CONFERENCEpROPERTY:
            case CODE_CONFERENCES:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected String doGetType(Uri uri) {
        return null;
    }

    /**
     * No cursor is produced here; conference rows are read through ConferencesHelper on the
     * database directly.
     */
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
        // The conferences table is created first and the members table second, each from its table
        // class's create statement.
        db.execSQL(ConferencesTable.SQL_CREATE_TABLE);
        db.execSQL(ConferenceMembersTable.SQL_CREATE_TABLE);
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // BaseDBProxyInterceptor calls this once per version step, so newVersion is the step being
        // applied; a jump past 19 or 22 still runs that step.
        switch (newVersion) {
            // Step 19 adds finish_code to the conferences table, and step 22 adds member_index to
            // the members table; every other step leaves these tables unchanged.
            case 19:
                upGradeDBFrom18(db);
                break;
            case 22:
                upGradeDBFrom21(db);
                break;
            default:
                break;
        }
    }

    private void upGradeDBFrom21(SQLiteDatabase db) {
        // Checking first makes the step a no-op on a table that already has member_index, rather
        // than failing with a duplicate column error.
        if (!checkColumnExists(db, ConferenceMembersTable.TABLE_NAME, ConferenceMembersTable.MEMBER_INDEX)) {
            db.execSQL(ConferenceMembersTable.SQL_UPDATE_FROM_21_ADD_MEMBER_INDEX);
        }
    }

    private void upGradeDBFrom18(SQLiteDatabase db) {
        // The same guard as the step above, here for the finish_code column of conferences.
        if (!checkColumnExists(db, "conferences", "finish_code")) {
            db.execSQL(ConferencesTable.SQL_UPDATE_FROM_18_add_finishcode);
        }
    }
}
