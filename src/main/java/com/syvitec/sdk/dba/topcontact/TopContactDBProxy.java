/*
 * Routes content URIs under the top contacts table to this proxy and creates that table when the
 * database is built. The constructor registers two path patterns on one UriMatcher. accept,
 * doGetType and doQuery each re-run that matcher on the incoming URI and branch on the returned
 * code, so the codes set here are what links them.
 */
package com.syvitec.sdk.dba.topcontact;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class TopContactDBProxy extends BaseDBProxyInterceptor {

	private UriMatcher mUriMatcher;

	/**
	 * Codes returned by mUriMatcher. They must differ from each other and from UriMatcher.NO_MATCH
	 * (-1), or the switches below would confuse URIs.
	 */
	public static final int GET_ALL_CODE = 4;
	public static final int GET_SINGLE_CODE = 2;

	public TopContactDBProxy(Context context) {
		super(context);
		String providerAuthority = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// '#' matches only a numeric segment, so topContacts/5 yields GET_SINGLE_CODE, while
		// topContacts/all is caught by the literal pattern below.
		mUriMatcher.addURI(providerAuthority, TopContactsTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(providerAuthority, TopContactsTable.TABLE_NAME + "/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		// A bare topContacts URI with no segment matches neither pattern, so it gets NO_MATCH and
		// is refused.
		switch (mUriMatcher.match(uri)) {
			case TopContactDBProxy.GET_ALL_CODE:
			case TopContactDBProxy.GET_SINGLE_CODE:
				return true;

		}
		return false;
	}

	@Override
	protected String doGetType(Uri uri) {
		switch (mUriMatcher.match(uri)) {

			case TopContactDBProxy.GET_SINGLE_CODE:
				return TopContactsTable.CONTENT_ITEM_TYPE;

			// Unmatched URIs also land here and get the directory type.
			default:
				return TopContactsTable.CONTENT_TYPE;
		}
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		switch (mUriMatcher.match(uri)) {
			case TopContactDBProxy.GET_ALL_CODE:return null;

			default:
				throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
		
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
		db.execSQL(TopContactsTable.SQL_CREATE_TABLE);
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
