/*
 * Hooks the metas table into the shared database provider as an interceptor. It claims the
 * metas/<number> and metas/all URIs and reports their MIME types. When the database is created or
 * upgraded, it creates the key and value table or migrates it.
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
 * 用户扩展属性列表数据库操作类
 * </pre>
 *
 */
public class MetaxDBProxy extends BaseDBProxyInterceptor {

	public static final int GET_SINGLE_CODE = 2;
	public static final int GET_ALL_CODE = 4;

	private UriMatcher mUriMatcher;

	public MetaxDBProxy(Context context) {
		super(context);

		String authority = GzbDatabaseProvider.AUTHORITY;

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The # pattern matches only a numeric last segment, so metas/all reaches the second
		// pattern; any other URI yields NO_MATCH.
		mUriMatcher.addURI(authority, MetasTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(authority, MetasTable.TABLE_NAME + "/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		// Returns true only for the two registered patterns.
		switch (mUriMatcher.match(uri)) {
			case MetaxDBProxy.GET_SINGLE_CODE:
			case MetaxDBProxy.GET_ALL_CODE:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected String doGetType(Uri uri) {
		String contentType;
		// A numeric id gives the single-item type; every other URI, unmatched ones included, gives
		// the directory type.
		switch (mUriMatcher.match(uri)) {
			case MetaxDBProxy.GET_SINGLE_CODE:
				contentType = MetasTable.CONTENT_ITEM_TYPE;
				break;
			default:
				contentType = MetasTable.CONTENT_TYPE;
				break;
		}
		return contentType;
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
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
		// New databases get the key and value layout directly, never the older column set.
		db.execSQL(MetasTable.SQL_CREATE_TABLE2);
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade whose target version is 9 runs the migration; other targets leave the
		// table untouched.
		switch (newVersion){
			case 9:
				upGradeDBFrom8(db);
				break;
		}
	}

	private void upGradeDBFrom8(SQLiteDatabase db) {
		// A table without the value column still has the older layout, so it is dropped and
		// rebuilt empty; its existing rows are not copied over.
		if(!checkColumnExists(db,MetasTable.TABLE_NAME,"value")){
			db.execSQL("DROP TABLE metas");
			db.execSQL(MetasTable.SQL_CREATE_TABLE2);
		}
	}
}
