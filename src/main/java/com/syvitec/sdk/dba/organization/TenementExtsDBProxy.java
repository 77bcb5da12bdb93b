/*
 * Registers numeric-id and all paths for the deprecated tenementexts table under the provider
 * authority. It claims URIs that match either path and reports the item or directory MIME type
 * according to which path matched. On database creation it executes the table's CREATE statement.
 * Its upgrade hook runs nothing, so the schema stays as created.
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

@Deprecated
public class TenementExtsDBProxy extends BaseDBProxyInterceptor {

	public static final int GET_SINGLE_CODE   = 2;

	public static final int GET_ALL_CODE  = 4;
	
	private UriMatcher mUriMatcher;

	public TenementExtsDBProxy(Context context) {
		super(context);
		String auth = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// tenementexts/3 matches code 2 and tenementexts/all code 4; any other path gives
		// NO_MATCH, which accept rejects.
		mUriMatcher.addURI(auth, TenementExtsTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(auth, TenementExtsTable.TABLE_NAME + "/all", GET_ALL_CODE);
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
		// Unmatched URIs fall to the directory type, as in PositionsDBProxy.
		switch (mUriMatcher.match(uri)) {
		case GET_SINGLE_CODE:
			type = TenementExtsTable.CONTENT_ITEM_TYPE;
			break;
		default:
			type = TenementExtsTable.CONTENT_TYPE;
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

	}

	@Override
	protected void onDoCreateDatabase(SQLiteDatabase db) {
		// Only the table is created; its UNIQUE(tid, extid) constraint gives SQLite an automatic
		// index on that pair.
		db.execSQL(TenementExtsTable.SQL_CREATE_TABLE);
	}

}
