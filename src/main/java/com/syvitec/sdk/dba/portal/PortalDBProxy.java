/*
 * Routes portal content-provider URIs to a SQLCipher database through the BaseDBProxyInterceptor
 * hooks. A UriMatcher built for each instance maps three "protals" paths to codes, and accept,
 * doGetType and doQuery each switch on the same match result. Table creation runs the PortalsTable
 * DDL, while the write hooks return null or zero without touching the database.
 */
package com.syvitec.sdk.dba.portal;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class PortalDBProxy extends BaseDBProxyInterceptor {
	public static final int GET_ALL_CODE = 2;
	public static final int PRIVATE_CODE = 4;
	public static final int GROUP_CODE = 8;
	public PortalDBProxy(Context context) {
		super(context);
	}

	private UriMatcher mUriMatcher;
	{
		String AUTHORITY = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "protals/all", GET_ALL_CODE);
		mUriMatcher.addURI(AUTHORITY, "protals/private/#", PRIVATE_CODE);
		mUriMatcher.addURI(AUTHORITY, "protals/group/#", GROUP_CODE);
	}
	@Override
	protected boolean accept(Uri uri) {
		switch (mUriMatcher.match(uri)) {
			
			case GET_ALL_CODE:
			case PRIVATE_CODE:
			case GROUP_CODE:
				return true;
	
			default:
				return false;
		}
		
	}

	@Override
	protected String doGetType(Uri uri) {
		String typeStr;
		// Only the id-carrying private and group paths are single items; GET_ALL and NO_MATCH both
		// fall to default and get the directory type.
		switch (mUriMatcher.match(uri)) {
			case PRIVATE_CODE:
			case GROUP_CODE:
				typeStr = PortalsTable.CONTENT_ITEM_TYPE;
				break;
	
			default:
				typeStr = PortalsTable.CONTENT_TYPE;
				break;
		};
		return typeStr;
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Matched URIs get a null cursor without reading db; any other URI throws
		// IllegalArgumentException naming the URI.
		switch (mUriMatcher.match(uri)) {
			case GET_ALL_CODE:
			case PRIVATE_CODE:
			case GROUP_CODE:
				return null;

			default:
				throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
	}

	@Override
	protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
		return null;
	}

	@Override
	protected int doBulkInsert(SQLiteDatabase db, Uri uri,ContentValues[] values) {
		return 0;
	}

	@Override
	protected int doDelete(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	protected void onDoCreateDatabase(SQLiteDatabase db) {
		String sql_create = PortalsTable.SQL_CREATE_TABLE;
		db.execSQL(sql_create);
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// No version has a case, so an upgrade leaves the portals table unchanged.
		switch (newVersion) {
		
		default:
			break;
		}
	}


}
