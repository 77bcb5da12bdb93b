/*
 * Declares the language table's schema hooks and answers every content request with nothing. When
 * the database is created, or upgraded to version 26, it creates the language table; the other
 * overrides return null, zero or false.
 */
package com.syvitec.sdk.dba.lang;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class LanguageDBProxy extends BaseDBProxyInterceptor {

  public LanguageDBProxy(Context context) {
    super(context);
  }

  /**
   * Returns false for every URI, so no content URI is routed to this proxy.
   */
  @Override protected boolean accept(Uri uri) {
    return false;
  }

  @Override protected String doGetType(Uri uri) {
    return LanguageTable.CONTENT_TYPE;
  }

  @Override protected Cursor doQuery(SQLiteDatabase database, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override protected Uri doInsert(SQLiteDatabase database, Uri uri, ContentValues values) {
    return null;
  }

  @Override protected int doBulkInsert(SQLiteDatabase database, Uri uri, ContentValues[] values) {
    return 0;
  }

  @Override protected int doDelete(SQLiteDatabase database, Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override protected int doUpdate(SQLiteDatabase database, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  /**
   * Creation reuses the upgrade step, which also builds the table on a fresh database.
   */
  @Override protected void onDoCreateDatabase(SQLiteDatabase database) {
    upGradeDBFrom25(database);
  }

  @Override protected void onDoUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {

    // The switch keys on the target version only. An upgrade from 24 to 26 creates the table,
    // while an upgrade to 27 runs nothing here.
    switch (newVersion) {
      case 26:
        upGradeDBFrom25(database);
        break;
    }
  }

  /**
   * Checking for the table first lets both creation and upgrade call this step, even if the table
   * already exists.
   */
  private void upGradeDBFrom25(SQLiteDatabase database) {
    if (!checkTableExists(database, LanguageTable.TABLE_NAME)) {
      database.execSQL(LanguageTable.SQL_CREATE_TABLE);
    }
  }
}
