/*
 * Routes content URIs to the local contact table and creates that table when the database is
 * created. The constructor registers a single authority path, "localcontact", under code 1. accept
 * returns true only for URIs that match this path. Every query and write method returns null or 0,
 * and upgrades do nothing.
 */
package com.syvitec.sdk.dba.localcontact;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class LocalContactDBProxy extends BaseDBProxyInterceptor {

  private UriMatcher mUriMatcher;

  public LocalContactDBProxy(Context context) {
    super(context);

    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Matches only the exact path with no id segment. A URI such as ".../localcontact/5" maps to
    // NO_MATCH.
    mUriMatcher.addURI(GzbDatabaseProvider.AUTHORITY, "localcontact", CODE_LOCALCONTACTTABLE);
  }

  @Override
  protected boolean accept(Uri uri) {
    boolean acceptable = false;
    // Any code other than CODE_LOCALCONTACTTABLE, including NO_MATCH, falls through, so the method
    // returns false.
    switch (mUriMatcher.match(uri)) {
      case CODE_LOCALCONTACTTABLE:
        acceptable = true;
        break;
    }
    return acceptable;
  }

  @Override
  protected String doGetType(Uri uri) {
    return "vnd.android.cursor.dir/localcontact";
  }

  @Override
  protected Cursor doQuery(SQLiteDatabase database, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  protected Uri doInsert(SQLiteDatabase database, Uri uri, ContentValues values) {
    return null;
  }

  @Override
  protected int doBulkInsert(SQLiteDatabase database, Uri uri, ContentValues[] values) {
    return 0;
  }

  @Override
  protected int doDelete(SQLiteDatabase database, Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  protected int doUpdate(SQLiteDatabase database, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  protected void onDoCreateDatabase(SQLiteDatabase database) {
    // The table is created here on a new database. An existing database gets no schema changes,
    // because the upgrade hook is empty.
    database.execSQL(LocalContactTable.SQL_CREATE_TABLE);
  }

  @Override
  protected void onDoUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {

  }


  /**
   * This is the match code registered with the UriMatcher and tested in accept.
   */
  public static final int CODE_LOCALCONTACTTABLE = 1;
}
