/*
 * Routes content-provider requests for the "baseMessage" path to the baseMessage table of a
 * SQLCipher database, and builds and migrates the whole set of message tables behind it. The base
 * interceptor first asks accept, which checks the URI against the matcher built in the
 * constructor; the doQuery, doInsert, doBulkInsert, doDelete and doUpdate hooks then work on that
 * one table. The matcher is the only instance state. Insert, bulk insert and a delete that removes
 * rows notify the content resolver so observers reload. onDoCreateDatabase creates the full
 * current schema, while onDoUpgradeDatabase applies one version's migration helper per call.
 */
package com.syvitec.sdk.dba.chatmessage;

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
import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * 消息中心数据库代理
 */
public class MessageDBProxy extends BaseDBProxyInterceptor
{
    private static final String TAG = "MessageDBProxy";

    /**
     * Built once in the constructor and only read afterwards, so a single instance can answer
     * accept from any thread that calls it.
     */
    private UriMatcher mUriMatcher;

    /**
     * Match code returned for the bare "baseMessage" path; accept treats only this code as
     * handled.
     */
    public final static int CODE_LOGINTABLE = 1;

    public MessageDBProxy(Context context)
    {
        super(context);
        final String authority = GzbDatabaseProvider.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, "baseMessage", CODE_LOGINTABLE);
    }

    /**
     * Decides whether this proxy handles the request at all; a false result leaves the URI to
     * other interceptors.
     */
    @Override
    protected boolean accept(Uri uri)
    {
        boolean result = true;
        // UriMatcher returns NO_MATCH (-1) for any unregistered path, which reaches the default
        // branch and gives false.
        switch (mUriMatcher.match(uri))
        {
            case CODE_LOGINTABLE:
            {
                result = true;
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the single-item MIME type for every accepted URI, since only one path is registered.
     */
    @Override
    protected String doGetType(Uri uri)
    {
        final StringBuffer buff = new StringBuffer();
        buff.append("vnd.android.cursor.item/").append("baseMessage");
        return buff.toString();
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
        // The table is fixed; accept has already limited the URI to the baseMessage path, so the
        // URI only adds the optional limit parameter below.
        sb.setTables("baseMessage");
        String orderBy;
        // Without a caller order, rows come back by _id ascending, which with AUTOINCREMENT keys
        // is insertion order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id asc";
        } else {
            orderBy = sortOrder;
        }

        // The row cap travels as a URI query parameter, e.g. .../baseMessage?limit=20 gives "20".
        String limit = uri.getQueryParameter("limit");

        if (TextUtils.isEmpty(limit)) {
            limit = null;
        } else {
            // A value that fails the provider's pattern is dropped with a warning, so the query
            // still runs, just without a row cap, instead of failing.
            if (!GzbDatabaseProvider.sLimitPattern.matcher(limit).matches()) {
                Logger.w(TAG,"Your limit clause is not match the limit pattern, please check it!");
                limit = null;
            }
        }

        // Group-by and having are passed as null; only selection, order and limit shape the
        // result.
        return sb.query(db,
                        projection, // projection
                        selection, selectionArgs, null, null, orderBy, limit);
    }

    @Override
    protected Uri doInsert(SQLiteDatabase db, Uri uri, ContentValues initialValues) {

        long rowId;
        final String tableName = "baseMessage";
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing. Because
        // msg_id is UNIQUE ON CONFLICT REPLACE, a repeated msg_id deletes the old row and inserts
        // a new one with a fresh positive id.
        rowId = db.insert(tableName, null, initialValues);

        // On success the new id is appended, e.g. id 42 gives .../baseMessage/42; observers are
        // told about that item URI and the same URI is returned to the caller.
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);

            return insertUri;
        } else if (rowId == -1) {
            throw new SQLException("duplicated row " + null);
        } else {
            throw new SQLException("failed insert " + null);
        }
    }

    @Override
    protected int doBulkInsert(SQLiteDatabase db, Uri uri, ContentValues[] initialValues){

        long rowId;
        int insertedCount = 0;
        final String tableName = "baseMessage";
        for (ContentValues value : initialValues) {
            // insertOrThrow already throws on a failed insert; the check below also rejects any
            // non-positive id. Rows inserted before a failure stay in place unless a caller wraps
            // the loop in a transaction.
            rowId = db.insertOrThrow(tableName, null, value);
            if (rowId <= 0) {
                throw new SQLException("Failed to insert row into " + uri);
            }
            insertedCount++;
        }

        // One notification covers the whole batch on the collection URI; an empty array returns 0
        // and still notifies.
        getContext().getContentResolver().notifyChange(uri, null);
        return insertedCount;
    }

    @Override
    protected int doDelete(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs) {
        String tableName;
        tableName = "baseMessage";
        // A null selection removes every row of the table, per SQLiteDatabase.delete.
        int count = db.delete(tableName, selection, selectionArgs);
        // Observers are notified only when at least one row was removed, so a delete that matches
        // nothing does not trigger reloads.
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    protected int doUpdate(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {

        String tableName;
        tableName = "baseMessage";
        // Returns the number of rows changed; selection and arguments pass straight through to the
        // table.
        return db.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Creates every message table at the current schema for a brand-new database, so no upgrade
     * step is needed afterwards. Each per-type table is keyed by msg_id to pair with its
     * baseMessage row.
     */
    @Override
    protected void onDoCreateDatabase(SQLiteDatabase db) {
        // UNIQUE(msg_id) ON CONFLICT REPLACE makes writing a message twice overwrite rather than
        // duplicate; the read and unread flags get defaults so inserts may omit them.
        db.execSQL("create table baseMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,stanza_id TEXT,msg_from TEXT,msg_to TEXT,chat_with TEXT,sender_jid TEXT,msg_type INTEGER,direction INTEGER,status INTEGER,timestamp INTEGER,is_sync INTEGER DEFAULT 0,is_show_recent INTEGER DEFAULT 1,is_show_chatview INTEGER DEFAULT 1,is_request_state INTEGER DEFAULT 1,unread INTEGER DEFAULT 0,unread_num INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table textMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,body TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table imageMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,image_id TEXT,image_name TEXT,image_path TEXT,image_size TEXT,image_url TEXT,image_width INTEGER DEFAULT 0,image_height INTEGER DEFAULT 0,digest TEXT,progress REAL,transfer_status INTEGER DEFAULT 0,is_highQuality INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table voiceMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,voice_name TEXT,voice_path TEXT,voice_size TEXT,voice_id TEXT,voice_url TEXT,digest TEXT,voice_length INTEGER DEFAULT 0,progress REAL,transfer_status INTEGER DEFAULT 0,is_play INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table fileMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,file_name TEXT,file_path TEXT,file_id TEXT,file_size INTEGER DEFAULT 0,file_status TEXT,file_url TEXT,file_uploader TEXT,digest TEXT,progress REAL,transfer_status INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table videoMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,video_name TEXT,video_path TEXT,video_id TEXT,video_size INTEGER DEFAULT 0,video_status TEXT,video_url TEXT,video_digest TEXT,video_length TEXT,thumbnail_name TEXT,thumbnail_path TEXT,thumbnail_id TEXT,thumbnail_size INTEGER DEFAULT 0,thumbnail_status TEXT,thumbnail_url TEXT,thumbnail_digest TEXT,video_uploader TEXT,progress REAL,transfer_status INTEGER DEFAULT 0,thumbnail_transfer_status INTEGER DEFAULT 0,thumbnail_width INTEGER DEFAULT 0,thumbnail_height INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table functionMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,function_id TEXT,function_name TEXT,function_title TEXT,function_desc TEXT,function_url TEXT,function_pic_url TEXT,file_name TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table notifyMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,body TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL(CustomMessageTable.sqlCreate);
        // This table alone is unique on the pair (msg_id, article_id), so one message can hold
        // several article rows while a repeated article replaces its earlier row.
        db.execSQL("create table multiContentMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,article_id TEXT,title TEXT,description TEXT,url TEXT,pic_url TEXT, UNIQUE(msg_id,article_id) ON CONFLICT REPLACE);");
        db.execSQL("create table emoticonMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,emoticon_id TEXT,emoticon_pkg_id TEXT,emoticon_content TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table redPacketMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,red_packet_id TEXT,red_packet_content TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        db.execSQL("create table richTextMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,plain_text TEXT,rich_text TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        // Indexes are created only after the tables exist, since each index statement needs its
        // table.
        createIndex(db);
        // These two tables are otherwise added only by the version 24 and 25 steps; their
        // existence checks let the same helpers serve both new and upgraded databases.
        upGradeDBFrom23(db);
        upGradeDBFrom24(db);
    }

    @Override
    protected void onDoUpgradeDatabase(SQLiteDatabase db, int oldVersion,
                                       int newVersion) {
        // BaseDBProxyInterceptor calls this once per version step, so newVersion is the step being
        // applied; versions without a case (6, 9, 12–14, 16, 19–23, 26–31 and past 32) do nothing.
        switch (newVersion) {
            case 4: {
                //添加emoticonMessage表
                upGradeDBFrom3(db);
                break;
            }
            case 5: {
                //emoticonMessage添加字段emoticon_pkg_id
                upGradeDBFrom4(db);
                break;
            }
            case 7: {
                //添加redPacketMessage表
                upGradeDBFrom6(db);
                break;
            }
            case 8: {
                //添加baseMessage表字段unread_num
                upGradeDBFrom7(db);
                break;
            }
            case 10: {
                //添加索引
                upGradeDBFrom9(db);
                break;
            }
            case 11: {
                //添加索引
                upGradeDBFrom10(db);
                break;
            }
            case 15:
            {
                upGradeDBFrom14(db);
                break;
            }
            case 17: {
                //添加视频消息表
                upGradeDBFrom16(db);
                break;
            }
            case 18: {
                //视频消息表增加缩略图属性
                upGradeDBFrom17(db);
                break;
            }
            case 24:
            {
                upGradeDBFrom23(db);
                break;
            }
            case 25:
            {
                upGradeDBFrom24(db);
                break;
            }
            // The step to version 32 adds the rich-text table when it is absent.
            case 32: {
                upGradeDBFrom30(db);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Guarded by a table check, so a database whose table already came from onDoCreateDatabase is
     * left unchanged.
     */
    private void upGradeDBFrom30(SQLiteDatabase db){
        if (!checkTableExists(db, "richTextMessage")) {
            Logger.d(TAG, "upGradeDBFrom31");
            db.execSQL("create table richTextMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,plain_text TEXT,rich_text TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        }
    }

    //添加receive_msg_unread_num表
    private void upGradeDBFrom24(SQLiteDatabase db){
        // The table and its two indexes sit inside one guard: if the table already exists, neither
        // index statement runs.
        if (!checkTableExists(db, "receive_msg_unread_num")) {
            Logger.d(TAG, "upGradeDBFrom23");
            db.execSQL("create table receive_msg_unread_num(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, chat_with_3 TEXT,unread_num_3 INTEGER DEFAULT 0,lstUnReadMsgId TEXT,lstUnReadMsgTime INTEGER DEFAULT 0, UNIQUE(chat_with_3) ON CONFLICT REPLACE);");
            db.execSQL(ReceiveMsgUnreadNumTable.SQL_INDEX_CHAT_WITH);
            db.execSQL(ReceiveMsgUnreadNumTable.SQL_INDEX_UNREAD_NUM);
        }
    }

    //添加baseMessage_unread_num表
    private void upGradeDBFrom23(SQLiteDatabase db){
        if (!checkTableExists(db, "baseMessage_unread_num")) {
            Logger.d(TAG, "upGradeDBFrom23");
            db.execSQL("create table baseMessage_unread_num(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id_2 TEXT,timestamp_2 INTEGER,chat_with_2 TEXT,unread_num_2 INTEGER DEFAULT 0, UNIQUE(msg_id_2) ON CONFLICT REPLACE);");
            db.execSQL(BaseMsgUnreadNumTable.SQL_INDEX_MSG_ID);
            db.execSQL(BaseMsgUnreadNumTable.SQL_INDEX_UNREAD_NUM);
        }
    }

    //添加redPacketMessage表
    private void upGradeDBFrom6(SQLiteDatabase db){
        if (!checkTableExists(db, "redPacketMessage")) {
            Logger.d(TAG, "upGradeDBFrom6");
            db.execSQL("create table redPacketMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,red_packet_id TEXT,red_packet_content TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        }
    }

    //添加emoticonMessage表
    private void upGradeDBFrom3(SQLiteDatabase db){
        // The created table already has emoticon_pkg_id, so on a 3→4→5 path the column step after
        // it finds the column and skips its ALTER.
        if (!checkTableExists(db, "emoticonMessage")) {
            Logger.d(TAG, "upGradeDBFrom3");
            db.execSQL("create table emoticonMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,emoticon_id TEXT,emoticon_pkg_id TEXT,emoticon_content TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        }
    }

    //emoticonMessage添加字段emoticon_pkg_id
    private void upGradeDBFrom4(SQLiteDatabase db){
        // Adding an existing column makes SQLite raise an error, so the check lets this step run
        // safely after upGradeDBFrom3 or on a table that already has the column.
        if (!checkColumnExists(db,"emoticonMessage","emoticon_pkg_id")) {
            Logger.d(TAG, "upGradeDBFrom4");
            db.execSQL(EmoticonMessageTable.SQL_UPDATE_FROM_4);
        }
    }

    //添加baseMessage表字段unread_num
    private void upGradeDBFrom7(SQLiteDatabase db){
        // Same guard as the emoticon step: ALTER TABLE ADD COLUMN fails on a duplicate column, and
        // new databases already create unread_num.
        if (!checkColumnExists(db, "baseMessage", "unread_num")) {
            Logger.d(TAG, "upGradeDBFrom7");
            db.execSQL("ALTER TABLE baseMessage ADD COLUMN unread_num INTEGER DEFAULT 0;");
        }
    }

    /**
     * Issues the msg_id and chat_with index statements that createIndex also runs for new
     * databases.
     */
    private void upGradeDBFrom9(SQLiteDatabase db){
        Logger.d(TAG, "upGradeDBFrom9");
        db.execSQL(BaseMessageTable.SQL_INDEX_MSG_ID);
        db.execSQL(BaseMessageTable.SQL_INDEX_CHAT_WITH);
    }

    private void upGradeDBFrom10(SQLiteDatabase db){
        Logger.d(TAG, "upGradeDBFrom10");
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD);
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD_NUM);
    }

    /**
     * This repeats the two indexes from upGradeDBFrom10 (IF NOT EXISTS) together with the
     * stanza_id index.
     */
    private void upGradeDBFrom14(SQLiteDatabase db){
        Logger.d(TAG, "upGradeDBFrom14");
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD);
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD_NUM);
        db.execSQL(BaseMessageTable.SQL_INDEX_STANZA_ID);
    }

    private void upGradeDBFrom16(SQLiteDatabase db){
        if (!checkTableExists(db, "videoMessage")) {
            Logger.d(TAG, "upGradeDBFrom16");
            db.execSQL("create table videoMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, msg_id TEXT,video_name TEXT,video_path TEXT,video_id TEXT,video_size INTEGER DEFAULT 0,video_status TEXT,video_url TEXT,video_digest TEXT,video_length TEXT,thumbnail_name TEXT,thumbnail_path TEXT,thumbnail_id TEXT,thumbnail_size INTEGER DEFAULT 0,thumbnail_status TEXT,thumbnail_url TEXT,thumbnail_digest TEXT,video_uploader TEXT,progress REAL,transfer_status INTEGER DEFAULT 0,thumbnail_transfer_status INTEGER DEFAULT 0,thumbnail_width INTEGER DEFAULT 0,thumbnail_height INTEGER DEFAULT 0, UNIQUE(msg_id) ON CONFLICT REPLACE);");
        }
    }

    /**
     * Each column is checked on its own, so a table created by upGradeDBFrom16, which already has
     * both columns, skips both ALTERs, and an older table gains only what it lacks.
     */
    private void upGradeDBFrom17(SQLiteDatabase db){
        Logger.d(TAG, "upGradeDBFrom17");
        if (!checkColumnExists(db, "videoMessage","thumbnail_width")){
            db.execSQL(VideoMessageTable.ADD_WIDTH);
        }
        if (!checkColumnExists(db, "videoMessage","thumbnail_height")){
            db.execSQL(VideoMessageTable.ADD_HEIGHT);
        }
    }

    /**
     * Builds the full baseMessage index set that the upgrade steps for versions 10, 11 and 15 add
     * bit by bit, so new and upgraded databases end with the same indexes.
     */
    private void createIndex(SQLiteDatabase db) {
        db.execSQL(BaseMessageTable.SQL_INDEX_MSG_ID);
        db.execSQL(BaseMessageTable.SQL_INDEX_CHAT_WITH);
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD);
        db.execSQL(BaseMessageTable.SQL_INDEX_UNREAD_NUM);
        db.execSQL(BaseMessageTable.SQL_INDEX_STANZA_ID);
    }
}
