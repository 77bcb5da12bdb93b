/*
 * Holds the functionMessage table's name, content URI, MIME types, column names and CREATE
 * statement, which FunctionMessageHelper uses for its inserts, joined reads, deletes and existence
 * checks.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * functionMessage 数据表
 */
public class FunctionMessageTable {
    public static final String TABLE_NAME = "functionMessage";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/functionMessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/functionMessage";

    public static final String MSG_ID = "msg_id";
    public static final String FUCTION_ID = "function_id";
    public static final String FUCTION_NAME = "function_name";
    public static final String FUCTION_TITLE = "function_title";
    public static final String FUCTION_DESC = "function_desc";
    public static final String FUCTION_URL = "function_url";
    public static final String FUCTION_PIC_URL = "function_pic_url";
    public static final String FILE_NAME = "file_name";

    /**
     * msg_id is UNIQUE with ON CONFLICT REPLACE, so inserting a second card for the same message
     * overwrites the first. Apart from the autoincrement _id and the integer _count, every column
     * is nullable TEXT.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "_count INTEGER, " +
            MSG_ID + " TEXT," +
            FUCTION_ID + " TEXT," +
            FUCTION_NAME + " TEXT," +
            FUCTION_TITLE + " TEXT," +
            FUCTION_DESC + " TEXT," +
            FUCTION_URL + " TEXT," +
            FUCTION_PIC_URL + " TEXT," +
            FILE_NAME + " TEXT, " +
            "UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";

}
