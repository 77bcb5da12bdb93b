/*
 * Routes public-account content-provider URIs to the SQLCipher database through the
 * BaseDBProxyInterceptor hooks and keeps the publicAccounts schema current. A UriMatcher built for
 * each instance maps a numeric-id path and an "all" path to codes that accept, doGetType and
 * doQuery share. Creation runs the full PublicAccountTable DDL. onDoUpgradeDatabase picks one
 * column-adding step by target version, and each step is guarded by checkColumnExists so that a
 * column already present is not added again.
 */
package com.syvitec.sdk.dba.publicaccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;
import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class PublicAccountDBProxy extends BaseDBProxyInterceptor {
	
	private static final String TAG = PublicAccountDBProxy.class.getSimpleName();
	public static final int GET_SINGLE_CODE = 2;
	public static final int GET_ALL_CODE = 4;
	
	public PublicAccountDBProxy(Context context){
		super(context);
	}

	private UriMatcher mUriMatcher;
	{
		// "#" matches digits only, so publicAccounts/42 gives GET_SINGLE_CODE and
		// publicAccounts/all gives GET_ALL_CODE without the two patterns clashing.
		String AUTHORITY = GzbDatabaseProvider.AUTHORITY;
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "publicAccounts/#", GET_SINGLE_CODE);
		mUriMatcher.addURI(AUTHORITY, "publicAccounts/all", GET_ALL_CODE);
	}
	
	@Override
	protected boolean accept(Uri uri) {
		switch (mUriMatcher.match(uri)) {
			case GET_SINGLE_CODE:
			case GET_ALL_CODE:
				return true;

			default:
				return false;
		}
	}

	@Override
	protected String doGetType(Uri uri) {
		String typeStr;
		// Only the numeric-id path is a single item; the "all" path and unmatched URIs both get
		// the directory type.
		switch (mUriMatcher.match(uri)) {
			case GET_SINGLE_CODE:
				typeStr = PublicAccountTable.CONTENT_ITEM_TYPE;
				break;
	
			default:
				typeStr = PublicAccountTable.CONTENT_TYPE;
				break;
		};
		return typeStr;
	}

	@Override
	protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Only the "all" path is handled here, returning a null cursor. A single-id URI, although
		// accept takes it, throws IllegalArgumentException here like any unmatched one.
		switch (mUriMatcher.match(uri)) {
			case GET_ALL_CODE:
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
	protected int doBulkInsert(SQLiteDatabase db, Uri uri,
			ContentValues[] values) {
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
		String sql_create = PublicAccountTable.SQL_CREATE_TABLE;
		db.execSQL(sql_create);
	}

	@Override
	protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Only newVersion picks a step and oldVersion is not read. For example, newVersion 16 runs
		// upGradeDBFrom15, which adds call_num, while a version with no case changes nothing.
		switch (newVersion) {

		case 3: {
			upGradeDBFrom2(db);
			break;
		}
		
		
		case 6: {
			upGradeDBFrom5(db);
			break;
		}
		case 13: {
			upGradeDBFrom12(db);
			break;
		}
		case 16:{
			upGradeDBFrom15(db);
			break;
		}
		default:
			break;
		}
	}
	
	private void upGradeDBFrom2(SQLiteDatabase db) {
		if (!checkColumnExists(db, PublicAccountTable.TABLE_NAME,
				PublicAccountTable.ISSUBSCRIBEENABLED))
			db.execSQL(PublicAccountTable.SQL_UPDATE_FROM_2);
	}
	
	private void upGradeDBFrom5(SQLiteDatabase db) {
		if (!checkColumnExists(db, PublicAccountTable.TABLE_NAME,
				PublicAccountTable.ISSHAREENABLED))
			db.execSQL(PublicAccountTable.SQL_UPDATE_FROM_5);
	}
	
	private void upGradeDBFrom12(SQLiteDatabase db) {
		Logger.i(TAG,"upGradeDBFrom12");
		if (!checkColumnExists(db, PublicAccountTable.TABLE_NAME, PublicAccountTable.SUPPORTASSOCIATE)){
			db.execSQL(PublicAccountTable.SQL_UPDATE_FROM_12);
		}
	}
	
	private void upGradeDBFrom15(SQLiteDatabase db) {
		Logger.i(TAG,"upGradeDBFrom15");
		if (!checkColumnExists(db, PublicAccountTable.TABLE_NAME, PublicAccountTable.CALL_NUM)){
			db.execSQL(PublicAccountTable.SQL_UPDATE_FROM_15);
		}
	}
}
