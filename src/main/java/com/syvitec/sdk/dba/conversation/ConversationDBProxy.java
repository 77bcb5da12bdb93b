package com.syvitec.sdk.dba.conversation;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * 会话数据库代理: owns the conversation table and serves "conversation" (all rows) and
 * "conversation/#" (one row by _id) through the provider.
 */
public class ConversationDBProxy extends BaseDBProxyInterceptor {

    private static final String TAG = "ConversationDBProxy";

    public static final int CODE_ALL = 1;
    public static final int CODE_SINGLE = 2;

    private UriMatcher mUriMatcher;

    public ConversationDBProxy(Context context) {
        super(context);
        final String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, ConversationTable.TABLE_NAME, CODE_ALL);
        mUriMatcher.addURI(authority, ConversationTable.TABLE_NAME + "/#", CODE_SINGLE);
    }

    @Override
    protected boolean accept(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case CODE_ALL:
            case CODE_SINGLE:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected String doGetType(Uri uri) {
        return mUriMatcher.match(uri) == CODE_SINGLE ? ConversationTable.CONTENT_ITEM_TYPE : ConversationTable.CONTENT_TYPE;
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ConversationTable.TABLE_NAME);
        if (mUriMatcher.match(uri) == CODE_SINGLE) {
            selection = byId(uri, selection);
        }
        String orderBy = TextUtils.isEmpty(sortOrder) ? ConversationTable.MODIFIED_TIMESTAMP + " desc" : sortOrder;
        String limit = uri.getQueryParameter("limit");
        if (!TextUtils.isEmpty(limit) && !GzbDatabaseProvider.sLimitPattern.matcher(limit).matches()) {
            limit = null;
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, orderBy, TextUtils.isEmpty(limit) ? null : limit);
    }

    @Override
    protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {
        long rowId = db.insert(ConversationTable.TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(ConversationTable.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    protected int doBulkInsert(SQLiteDatabase db, Uri uri, ContentValues[] values) {
        int insertedCount = 0;
        for (ContentValues value : values) {
            if (db.insertOrThrow(ConversationTable.TABLE_NAME, null, value) > 0) {
                insertedCount++;
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return insertedCount;
    }

    @Override
    protected int doDelete(SQLiteDatabase db, Uri uri, String where, String[] whereValues) {
        if (mUriMatcher.match(uri) == CODE_SINGLE) {
            where = byId(uri, where);
        }
        int count = db.delete(ConversationTable.TABLE_NAME, where, whereValues);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values, String where, String[] whereValues) {
        if (mUriMatcher.match(uri) == CODE_SINGLE) {
            where = byId(uri, where);
        }
        int count = db.update(ConversationTable.TABLE_NAME, values, where, whereValues);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Narrows a selection to the numeric row id at the end of the uri.
     */
    private static String byId(Uri uri, String selection) {
        return ConversationTable._ID + "=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    @Override
    protected void onDoCreateDatabase(SQLiteDatabase db) {
        db.execSQL(ConversationTable.sqlCreate);
        db.execSQL(ConversationTable.SQL_INDEX_CHAT_WITH_ID);
    }

    /**
     * Every step makes sure the table and its later columns exist, so it is safe to rerun.
     */
    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int version) {
        if (!checkTableExists(db, ConversationTable.TABLE_NAME)) {
            onDoCreateDatabase(db);
            return;
        }
        if (!checkColumnExists(db, ConversationTable.TABLE_NAME, ConversationTable.NOTIFICATION_STATUS)) {
            db.execSQL("ALTER TABLE " + ConversationTable.TABLE_NAME + " ADD COLUMN "
                    + ConversationTable.NOTIFICATION_STATUS + " INTEGER DEFAULT 1");
        }
    }
}
