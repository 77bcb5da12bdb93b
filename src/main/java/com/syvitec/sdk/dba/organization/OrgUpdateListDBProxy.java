/*
 * Hooks the orgUpdateList table into the shared provider. It claims orgUpdateList/<number> and
 * orgUpdateList/all and reports the item or directory MIME type. It creates the table from
 * OrgUpdateListTable when the database is created.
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

/**
 * <pre>
 * 组织结构树列表数据库操作类
 * </pre>
 *
 */
public class OrgUpdateListDBProxy extends BaseDBProxyInterceptor {

	public static final int GET_SINGLE_CODE = 2;
	public static final int GET_ALL_CODE = 4;
	
	private UriMatcher mUriMatcher;
	
	public OrgUpdateListDBProxy(Context context) {
		super(context);
		
		String authority = GzbDatabaseProvider.AUTHORITY;
		
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The # pattern matches only a numeric segment, so orgUpdateList/all falls to the second
        // pattern and other paths give NO_MATCH.
        mUriMatcher.addURI(authority, OrgUpdateListTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
        mUriMatcher.addURI(authority, OrgUpdateListTable.TABLE_NAME + "/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		// Accepts only the two patterns registered in the constructor.
		switch (mUriMatcher.match(uri)) {
		case OrgUpdateListDBProxy.GET_SINGLE_CODE:
		case OrgUpdateListDBProxy.GET_ALL_CODE:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected String doGetType(Uri uri) {
		String contentType;
		// Numeric ids map to the item type; anything else, including unmatched URIs, maps to the
		// directory type.
		switch (mUriMatcher.match(uri)) {
		case OrgUpdateListDBProxy.GET_SINGLE_CODE:
			contentType = OrgUpdateListTable.CONTENT_ITEM_TYPE;
			break;
		default:
			contentType = OrgUpdateListTable.CONTENT_TYPE;
			break;
		}
		return contentType;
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
		db.execSQL(OrgUpdateListTable.SQL_CREATE_TABLE);
	}

	/**
	 * Has no upgrade steps, so the table keeps the layout SQL_CREATE_TABLE gave it at creation.
	 */
	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
