/*
 * Routes provider URIs for the department table, and creates that table and an index when the
 * database is built. A UriMatcher set up in the constructor recognizes department/# and
 * department/all, and accept returns true only for those two patterns. doGetType maps them to item
 * or directory MIME types written as literals in this class. The table and index SQL come from
 * DepartmentsTable, and no upgrade steps run here.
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

public class DepartmentsDBProxy extends BaseDBProxyInterceptor {
	private UriMatcher mUriMatcher;
	public final static int GET_SINGLE_CODE = 2;
	public final static int GET_ALL_CODE = 4;

	public DepartmentsDBProxy(Context context) {
		super(context);
		String authority = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// department/7 matches the numeric pattern and department/all matches the literal one.
		// Every other path, including department alone, gets NO_MATCH.
		mUriMatcher.addURI(authority, "department/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(authority, "department/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		boolean flag =false;
		switch (mUriMatcher.match(uri)) {
		case DepartmentsDBProxy.GET_SINGLE_CODE:
		case DepartmentsDBProxy.GET_ALL_CODE:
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
			type = "vnd.android.cursor.item/department";
			break;

		// An unmatched URI also lands here and gets the directory type.
		default:
			type = "vnd.android.cursor.dir/department";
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
		// The table is created before doCreateIndex runs its statement, the same order
		// DCMapsDBProxy uses.
		String sqlCreate = DepartmentsTable.SQL_CREATE_TABLE;
		db.execSQL(sqlCreate);
		doCreateIndex(db);
	}
	
	private void doCreateIndex(SQLiteDatabase db) {
		String sqlInex = DepartmentsTable.SQL_INDEX_TID;
		db.execSQL(sqlInex);
	}

}
