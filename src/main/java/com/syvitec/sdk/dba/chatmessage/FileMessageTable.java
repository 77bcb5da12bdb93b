/*
 * Declares the fileMessage table's name, content URI, MIME types, column names and CREATE
 * statement; the table holds per-message file metadata and transfer state, keyed by msg_id.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * fileMessage 数据表
 */
public class FileMessageTable {
    public static final String TABLE_NAME = "fileMessage";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Following the Android cursor MIME convention, the dir type describes a set of rows and the
     * item type describes a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/fileMessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/fileMessage";

    public static final String MSG_ID = "msg_id";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_PATH = "file_path";
    public static final String FILE_ID = "file_id";
    public static final String FILE_SIZE = "file_size";
    public static final String FILE_STATUS = "file_status";
    public static final String FILE_URL = "file_url";
    public static final String FILE_UPLOADER = "file_uploader";
    public static final String DIGEST = "digest";
    public static final String PROGRESS = "progress";
    public static final String TRANSFER_STATUS = "transfer_status";

    /**
     * file_size and transfer_status are set to 0 when an insert leaves them out, and progress is
     * stored as REAL. The UNIQUE(msg_id) ON CONFLICT REPLACE clause keeps at most one file row per
     * message by replacing any earlier one.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "_count INTEGER, " +
            MSG_ID + " TEXT," +
            FILE_NAME + " TEXT," +
            FILE_PATH + " TEXT," +
            FILE_ID + " TEXT," +
            FILE_SIZE + " INTEGER DEFAULT 0," +
            FILE_STATUS + " TEXT," +
            FILE_URL + " TEXT," +
            FILE_UPLOADER + " TEXT," +
            DIGEST + " TEXT," +
            PROGRESS + " REAL," +
            TRANSFER_STATUS  + " INTEGER DEFAULT 0, " +
            "UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";

}
