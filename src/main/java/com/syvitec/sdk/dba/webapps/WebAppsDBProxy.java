/*
 * Serves the apps URIs through a UriMatcher and creates and migrates three tables: apps,
 * session_ext and msg_ext. accept, doGetType and doQuery each re-run the matcher built in the
 * constructor and branch on its code. Each migration step first checks with checkTableExists or
 * checkColumnExists from the base class. When the table or column is already present, the step
 * issues no SQL for it.
 */
package com.syvitec.sdk.dba.webapps;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;
import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class WebAppsDBProxy extends BaseDBProxyInterceptor {

	private static final String TAG = WebAppsDBProxy.class.getSimpleName();

	private UriMatcher mUriMatcher;

	public static final int GET_ALL_CODE    = 4;
	public static final int GET_SINGLE_CODE = 2;


	public WebAppsDBProxy(Context context) {
		super(context);
		String providerAuthority = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only apps paths are registered, so session_ext and msg_ext URIs get NO_MATCH and accept
		// returns false for them.
		mUriMatcher.addURI(providerAuthority, AppsTable.TABLE_NAME + "/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(providerAuthority, AppsTable.TABLE_NAME + "/all", GET_ALL_CODE);
	}

	@Override
	protected boolean accept(Uri uri) {
		switch (mUriMatcher.match(uri)) {
			case WebAppsDBProxy.GET_ALL_CODE:
			case WebAppsDBProxy.GET_SINGLE_CODE:
				return true;

		}
		return false;
	}

	@Override
	protected String doGetType(Uri uri) {
		switch (mUriMatcher.match(uri)) {

			case WebAppsDBProxy.GET_SINGLE_CODE:
				return AppsTable.CONTENT_ITEM_TYPE;

			default:
				return AppsTable.CONTENT_TYPE;
		}
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Only the all-path is handled here; apps/3 and unmatched URIs throw
		// IllegalArgumentException.
		switch (mUriMatcher.match(uri)) {
			case WebAppsDBProxy.GET_ALL_CODE:return null;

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
		db.execSQL(AppsTable.SQL_CREATE_TABLE);
		db.execSQL(SessionExtTable.SQL_CREATE_TABLE);
		db.execSQL(MsgExtTable.SQL_CREATE_TABLE);
		// The CREATE statements above already include open_mode, so on a fresh database both
		// column checks find it and no ALTER runs.
		upGradeDBFrom27(db);
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The step is picked by newVersion alone and oldVersion is not read. For example,
		// newVersion 28 runs only the version-27 step, and any newVersion other than 12, 27 or 28
		// changes nothing.
		switch (newVersion){
			case 12:
				upGradeDBFrom11(db);
				break;
			case 27:
				upGradeDBFrom26(db);
				break;
			case 28:
				upGradeDBFrom27(db);
				break;
		}
	}

	/**
	 * 从版本11升级：缺少时创建session_ext与msg_ext表
	 *
	 * @param db 需要执行升级的数据库
	 */
	private void upGradeDBFrom11(SQLiteDatabase db) {
		Logger.i(TAG, "upGradeDBFrom11");
		// Each table is created only if absent, so the step can run on a database that already has
		// one of them.
		if (!checkTableExists(db, SessionExtTable.TABLE_NAME)) {
			db.execSQL(SessionExtTable.SQL_CREATE_TABLE);
		}
		if (!checkTableExists(db, MsgExtTable.TABLE_NAME)) {
			db.execSQL(MsgExtTable.SQL_CREATE_TABLE);
		}
	}

	/**
	 * 从版本26升级
	 * 增加字段SAAS_APP_ID
	 *
	 * @param db 需要执行升级的数据库
	 */
	private void upGradeDBFrom26(SQLiteDatabase db) {
		if (!checkColumnExists(db, AppsTable.TABLE_NAME, AppsTable.SAAS_APP_ID)) {
			db.execSQL(AppsTable.SQL_UPDATE_FROM_26);
		}
	}
    /*
    *    从版本27升级
    *     msg_ext与session_ext表分别增加open_mode字段
    */
	private void upGradeDBFrom27(SQLiteDatabase db) {
		Logger.i(TAG,"upGradeDBFrom27");
		if (!checkColumnExists(db, MsgExtTable.TABLE_NAME,MsgExtTable.OPEN_MODE)) {
			db.execSQL(MsgExtTable.SQL_UPDATE_FROM_27);
		}
		if (!checkColumnExists(db, SessionExtTable.TABLE_NAME,SessionExtTable.OPEN_MODE)){
			db.execSQL(SessionExtTable.SQL_UPDATE_FROM_27);
		}
	}
}
