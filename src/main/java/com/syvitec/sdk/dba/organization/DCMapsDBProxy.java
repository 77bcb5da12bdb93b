/*
 * Routes provider URIs for the dcmap table, which links users to departments, and builds that
 * table and its jid/gid index when the database is created. A UriMatcher filled in the constructor
 * answers both accept and doGetType. Only the dcmap/# and dcmap/all paths are recognized, and no
 * upgrade steps run here.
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

public class DCMapsDBProxy extends BaseDBProxyInterceptor {
	private UriMatcher mUriMatcher;
	/**
	 * These share the values 2 and 4 with the other organization proxies. Each proxy compares them
	 * only against its own matcher.
	 */
	public final static int GET_SINGLE_CODE = 2;
	public final static int GET_ALL_CODE = 4;

	public DCMapsDBProxy(Context context) {
		super(context);
		String authority = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// dcmap/12 matches the numeric pattern and yields GET_SINGLE_CODE, while dcmap/all yields
		// GET_ALL_CODE. Any other path, including dcmap alone, gives NO_MATCH.
		mUriMatcher.addURI(authority, "dcmap/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(authority, "dcmap/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		boolean flag =false;
		switch (mUriMatcher.match(uri)) {
		case DCMapsDBProxy.GET_SINGLE_CODE:
		case DCMapsDBProxy.GET_ALL_CODE:
			flag = true;
			break;

		default:
			flag = false;
			break;
		}
		return flag;
	}
	
	@Override
	protected String doGetType(Uri uri) {
		String type;
		switch (mUriMatcher.match(uri)) {
		case GET_SINGLE_CODE:
			type = DCMapsTable.CONTENT_ITEM_TYPE;
			break;

		// An unmatched URI also falls here and gets the directory type.
		default:
			type = DCMapsTable.CONTENT_TYPE;
			break;
		}
		return type;
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	protected Uri doInsert(SQLiteDatabase db, Uri uri,
			ContentValues values) {
		return null;
	}

	@Override
	protected int doBulkInsert(SQLiteDatabase db, Uri uri,
			ContentValues[] values) {
		return 0;
	}

	@Override
	protected int doDelete(SQLiteDatabase db, Uri uri,
			String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	protected int doUpdate(SQLiteDatabase db, Uri uri,
			ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}

	@Override
	protected void onDoCreateDatabase(SQLiteDatabase db) {
		db.execSQL(DCMapsTable.SQL_CREATE_TABLE);
		// The index must come after the table it names. The index statement uses IF NOT EXISTS,
		// but the table statement does not.
		doCreateIndex(db);
	}
	
	private void doCreateIndex(SQLiteDatabase db) {
		String sqlInex = DCMapsTable.SQL_INDEX_JID_GID;
		db.execSQL(sqlInex);
	}

}
