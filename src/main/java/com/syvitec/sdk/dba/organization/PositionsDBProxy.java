/*
 * Routes content URIs for the positions table to this interceptor and manages that table's schema.
 * The constructor registers two paths under the provider authority in a UriMatcher. accept and
 * doGetType both consult that matcher, so a URI is claimed when it matches either path and is
 * typed by which path it matches. On database creation the table is built before its JID index. On
 * upgrade to version 2 the icon column is added if it is absent.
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

public class PositionsDBProxy extends BaseDBProxyInterceptor {

	public static final int GET_SINGLE_CODE   = 2;

	public static final int GET_ALL_CODE  = 4;

	/**
	 * Built once in the constructor and shared by accept and doGetType; match returns 2 or 4 for
	 * the registered paths and UriMatcher.NO_MATCH for anything else.
	 */
	private UriMatcher mUriMatcher;

	public PositionsDBProxy(Context context) {
		super(context);
		String auth       = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher       = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches a numeric segment, so positions/7 yields 2, while positions/abc
		// matches neither path and accept rejects it.
		mUriMatcher.addURI(auth, PositionsTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(auth, PositionsTable.TABLE_NAME + "/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		boolean isAccept = false;
		switch (mUriMatcher.match(uri)) {
		case GET_SINGLE_CODE:
		case GET_ALL_CODE:
			isAccept = true;
			break;

		default:
			isAccept = false;
			break;
		}
		return isAccept;
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db,
			Uri uri,
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	protected String doGetType(Uri uri) {
		String type;
		// Only a numeric-id URI gets the item type; positions/all and unmatched URIs both fall to
		// the directory type.
		switch (mUriMatcher.match(uri)) {
		case GET_SINGLE_CODE:
			type = PositionsTable.CONTENT_ITEM_TYPE;
			break;
		default:
			type = PositionsTable.CONTENT_TYPE;
			break;
		}
		return type;
	}

	@Override
	protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
		return null;
	}

	@Override
	protected int doBulkInsert(SQLiteDatabase db, Uri uri,
			ContentValues[] values) {
		return 0;
	}

	@Override
	protected int doDelete(SQLiteDatabase db,
			Uri uri,
			String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dispatches on the target version: the icon step runs when newVersion is 2, and other
		// targets change nothing here.
		switch (newVersion) {
		case 2:
			upGradeDBFrom1(db);
			break;
		default:
			break;
		}
	}

	private void upGradeDBFrom1(SQLiteDatabase db) {
		// Checking first keeps a repeated run from failing, since SQLite rejects ADD COLUMN for a
		// column that already exists.
		if(!checkColumnExists(db, PositionsTable.TABLE_NAME, PositionsTable.ICON)){
			db.execSQL(PositionsTable.SQL_UPDATE_FROM_1);
		}
	}

	@Override
	protected void onDoCreateDatabase(SQLiteDatabase db) {
		// The table must exist before the index that references it is created.
		db.execSQL(PositionsTable.SQL_CREATE_TABLE);
		doCreateIndex(db);
	}

	private void doCreateIndex(SQLiteDatabase db){
		db.execSQL(PositionsTable.SQL_INDEX_JID);
	}

}
