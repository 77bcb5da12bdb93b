/*
 * Sets up the schema of the emotion_favorites table for the interceptor base class. accept returns
 * false for every URI, and the query, insert, bulk insert, delete and update hooks return null or
 * 0. The work done here is creating the table. The create hook and the upgrade hook both go
 * through upGradeDBFrom19, which builds the table only when it is absent. doGetType reports the
 * table's directory MIME type.
 */
package com.syvitec.sdk.dba.emotion;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;

public class EmotionFavoritesDBProxy extends BaseDBProxyInterceptor {


    private UriMatcher mUriMatcher;

    public EmotionFavoritesDBProxy(Context context) {
        super(context);
    }

    @Override
    protected boolean accept(Uri uri) {
        return false;
    }

    @Override
    protected String doGetType(Uri uri) {
        // Always the directory type, whatever the URI; CONTENT_ITEM_TYPE is not returned here.
        return EmotionFavoritesTable.CONTENT_TYPE;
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
        // A fresh database gets the same table as one upgraded to version 20, because both paths
        // share one method.
        upGradeDBFrom19(database);
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Switches on the target version only, not oldVersion. An upgrade ending at 20, such as 19
        // to 20, creates the table. Any other target falls to the default and does nothing here.
        switch (newVersion) {
            case 20:
                upGradeDBFrom19(database);
                break;
            default:
                break;
        }
    }

    private void upGradeDBFrom19(SQLiteDatabase database) {
        // The existence check lets this run from both the create and the upgrade path, or on a
        // database that already has the table, without CREATE TABLE failing because the table
        // already exists.
        if (!checkTableExists(database, EmotionFavoritesTable.TABLE_NAME)) {
            database.execSQL(EmotionFavoritesTable.SQL_CREATE_TABLE);
        }
    }
}
