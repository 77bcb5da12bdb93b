/*
 * Routes content-provider calls for the chat room table and the room member table onto an
 * encrypted SQLCipher database, and creates and upgrades both tables' schema. The UriMatcher built
 * in the constructor is shared by accept and by every do* method, each of which turns the match
 * code back into a table name. Each do* method then hands the actual query, insert, bulk insert,
 * delete or update to ChatRoomHelper. onDoCreateDatabase builds the current schema in one go,
 * while onDoUpgradeDatabase adds columns step by step behind column-existence checks, so both
 * paths end with the same columns.
 */
package com.syvitec.sdk.dba.chatroom;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.syvitec.sdk.dba.interceptor.BaseDBProxyInterceptor;
import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatRoomDBProxy extends BaseDBProxyInterceptor {

    /**
     * Log tag, used by the upgrade step from 11.
     */
    private static final String TAG = ChatRoomDBProxy.class.getSimpleName();

    /**
     * Built once in the constructor and only read afterwards; it maps each table path to one of
     * the two codes below.
     */
    private UriMatcher mUriMatcher;

    public static final int CODE_CHATROOMTABLE = 1;

    public static final int CODE_ROOMMMEBERTABLE = 2;

    public ChatRoomDBProxy(Context context) {
        super(context);

        // Each table is registered by its bare table-name path under the shared provider
        // authority. Because that path string is also the SQL table name, a match code maps
        // straight back to the table to use.
        String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, ChatRoomTable.TABLE_NAME , CODE_CHATROOMTABLE);
        mUriMatcher.addURI(authority, RoomMemberTable.TABLE_NAME , CODE_ROOMMMEBERTABLE);
    }

    /**
     * Returns true only when the uri path is exactly one of the two registered table names. Any
     * other path gives NO_MATCH and false, including a table path with an id segment appended,
     * such as chatRoom/5.
     */
    @Override
    protected boolean accept(Uri uri) {

        boolean accept = false;
        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
            case CODE_ROOMMMEBERTABLE:
                accept = true;
                break;
            default:
                accept = false;
                break;
        }

        return accept;
    }

    /**
     * No MIME type is reported for either table.
     */
    @Override
    protected String doGetType(Uri uri) {
        return null;
    }

    /**
     * The match resolves the table name, and an unmatched uri throws IllegalArgumentException
     * before the database is touched. All filtering and sorting arguments pass through unchanged
     * to ChatRoomHelper.getQueryCursor.
     */
    @Override
    protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        String tableName = null;
        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_ROOMMMEBERTABLE:
                tableName = RoomMemberTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        cursor = ChatRoomHelper.getQueryCursor(tableName, db, uri, projection, selection,
                        selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * Uses the same match-then-delegate steps as doQuery. The returned uri comes entirely from
     * ChatRoomHelper.doInsert.
     */
    @Override
    protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues values) {

        Uri insertUri = null;
        String tableName = null;
        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_ROOMMMEBERTABLE:
                tableName = RoomMemberTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }

        insertUri = ChatRoomHelper.doInsert(tableName, db, uri, values);

        return insertUri;
    }

    /**
     * Returns the count that ChatRoomHelper.doBulkInsert reports for the resolved table. An
     * unmatched uri throws instead of returning 0.
     */
    @Override
    protected int doBulkInsert(SQLiteDatabase db, Uri uri, ContentValues[] values) {

        int numValues = 0;
        String tableName = null;
        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_ROOMMMEBERTABLE:
                tableName = RoomMemberTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }

        numValues = ChatRoomHelper.doBulkInsert(tableName, db, uri, values);

        return numValues;
    }

    /**
     * The delete count comes from ChatRoomHelper.doDel. The selection is forwarded as given, so
     * the helper decides what an empty selection removes.
     */
    @Override
    protected int doDelete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {

        int count = 0;
        String tableName = null;
        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_ROOMMMEBERTABLE:
                tableName = RoomMemberTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }

        count = ChatRoomHelper.doDel(tableName, db, uri, selection, selectionArgs);

        return count;
    }

    /**
     * Unlike the other do* methods, this one returns the helper's row count directly without a
     * local variable.
     */
    @Override
    protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        String tableName = null;

        switch (mUriMatcher.match(uri)) {
            case CODE_CHATROOMTABLE:
                tableName = ChatRoomTable.TABLE_NAME;
                break;
            case CODE_ROOMMMEBERTABLE:
                tableName = RoomMemberTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }

        return ChatRoomHelper.doUpdate(tableName, db, uri, values, selection, selectionArgs);
    }

    /**
     * Both CREATE statements already contain every column that the upgrade steps add, so a fresh
     * database needs no ALTERs. The index must be created last, because it refers to the
     * roomMember table and would fail if that table did not exist yet.
     */
    @Override
    protected void onDoCreateDatabase(SQLiteDatabase db) {
        db.execSQL(ChatRoomTable.SQL_CREATE_TABLE);
        db.execSQL(RoomMemberTable.SQL_CREATE_TABLE);
        doCreateIndex(db);
    }

    /**
     * Indexes roomMember on chatroom_jid, using CREATE INDEX IF NOT EXISTS, so running it again is
     * harmless.
     */
    private void doCreateIndex(SQLiteDatabase db) {
        //create index
        db.execSQL(RoomMemberTable.SQL_INDEX_JID);
    }

    /**
     * BaseDBProxyInterceptor calls this once per version step, so newVersion is the step being
     * applied: moving from 2 straight to 21 runs every step on the way.
     */
    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the step targets 3, 12 and 21 change the schema, and oldVersion is not consulted.
        // Every other newVersion falls to default with no change. For example, going from 11 to 21
        // applies step 12 (type, agent_id, agent_url) and then step 21 (sync_message).
        switch (newVersion) {
            case 3:
                //2 upgrade
                upGradeDBFrom2(db);
                break;
            case 12:
                //11 upgrade
                upGradeDBFrom11(db);
                break;
            case 21:
                //20 upgrade
                upGradeDBFrom20(db);
                break;
            default:
                break;
        }
    }

    /**
     * The ALTER runs only when checkColumnExists reports certified as absent. SQLite rejects
     * adding a column that already exists, which would be the case for a table created by the
     * current SQL_CREATE_TABLE.
     */
    private void upGradeDBFrom2(SQLiteDatabase db) {

        if(!checkColumnExists(db, ChatRoomTable.TABLE_NAME, ChatRoomTable.CERTIFIED))
        {
            db.execSQL(ChatRoomTable.SQL_UPDATE_FROM_2);
        }
    }

    private void upGradeDBFrom11(SQLiteDatabase db) {

        Logger.i(TAG, "upGradeDBFrom11");
        // Each of the three columns is checked on its own. A table that already has some of them
        // receives only the missing ones.
        if(!checkColumnExists(db, ChatRoomTable.TABLE_NAME, ChatRoomTable.TYPE))
        {
            db.execSQL(ChatRoomTable.SQL_UPDATE_FROM_11_add_type);
        }

        if(!checkColumnExists(db, ChatRoomTable.TABLE_NAME, ChatRoomTable.AGENT_ID))
        {
            db.execSQL(ChatRoomTable.SQL_UPDATE_FROM_11_add_agent_id);
        }

        if(!checkColumnExists(db, ChatRoomTable.TABLE_NAME, ChatRoomTable.AGENT_URL))
        {
            db.execSQL(ChatRoomTable.SQL_UPDATE_FROM_11_add_agent_url);
        }

    }

    /**
     * Adds sync_message when it is absent. Existing rows then read the column's DEFAULT of 0.
     */
    private void upGradeDBFrom20(SQLiteDatabase db) {
        if(!checkColumnExists(db, ChatRoomTable.TABLE_NAME, ChatRoomTable.SYNC_MESSAGE))
        {
            db.execSQL(ChatRoomTable.SQL_UPDATE_FROM_20_add_sync_message);
        }
    }

}
