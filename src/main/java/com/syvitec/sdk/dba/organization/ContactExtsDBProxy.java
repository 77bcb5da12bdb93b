/*
 * Routes provider URIs under the shared database authority for the contactexts table, and creates
 * that table when the database is first built. The constructor registers two path patterns once.
 * Then accept and doGetType both run the same matcher, so any URI the proxy accepts maps to one of
 * its two MIME types. The schema text comes from ContactExtsTable, and no upgrade steps run here.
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

public class ContactExtsDBProxy extends BaseDBProxyInterceptor {
	/**
	 * Filled once in the constructor and only read afterward. It returns NO_MATCH, which is -1,
	 * for any URI outside the two registered paths.
	 */
	private UriMatcher mUriMatcher;
	public final static int GET_SINGLE_CODE = 2;
	public final static int GET_ALL_CODE = 4;

	public ContactExtsDBProxy(Context context) {
		super(context);
		String authority = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The '#' pattern matches only a numeric segment, so contactexts/15 gets GET_SINGLE_CODE
		// and contactexts/all falls to the literal pattern. The bare table URI, with no second
		// segment, matches neither.
		mUriMatcher.addURI(authority, "contactexts/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(authority, "contactexts/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		boolean flag =false;
		switch (mUriMatcher.match(uri)) {
		case ContactExtsDBProxy.GET_SINGLE_CODE:
		case ContactExtsDBProxy.GET_ALL_CODE:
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
			type = ContactExtsTable.CONTENT_ITEM_TYPE;
			break;

		// An unmatched URI also lands here and gets the directory type.
		default:
			type = ContactExtsTable.CONTENT_TYPE;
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
		// This runs when the database is created. The statement has no IF NOT EXISTS, so running
		// it against an existing table would fail.
		db.execSQL(ContactExtsTable.SQL_CREATE_TABLE);
	}

}
