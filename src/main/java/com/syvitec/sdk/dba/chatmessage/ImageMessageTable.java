/*
 * Defines the imageMessage table for the helper: its column names, the content URI and MIME types,
 * and the create statement the helper's SQL relies on.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * This table used for record the Image Message association with BaseMessage, have unique constraint
 * The Database sqlCreate statements are here
 */
public class ImageMessageTable {
    public static final String TABLE_NAME = "imageMessage";
    /**
     * Built as the provider authority followed by the table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String MSG_ID = "msg_id";

    public static final String IMAGE_ID = "image_id";
    public static final String IMAGE_NAME = "image_name";
    public static final String IMAGE_PATH = "image_path";
    public static final String IMAGE_SIZE = "image_size";
    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String DIGEST = "digest";
    public static final String PROGRESS = "progress";
    public static final String TRANSFER_STATUS = "transfer_status";
    /**
     * Holds 0 or 1; the helper reads 1 as high quality.
     */
    public static final String IS_HIGQUALITY = "is_highQuality";


    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;

    /**
     * UNIQUE(msg_id) ON CONFLICT REPLACE means an insert with an existing msg_id deletes the old
     * row and writes the new one. Any column that the new insert leaves out returns to its
     * default, such as transfer_status 0 and progress null.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BaseColumns._COUNT + " INTEGER, " +
            MSG_ID + " TEXT," +
            IMAGE_ID + " TEXT," +
            IMAGE_NAME + " TEXT," +
            IMAGE_PATH + " TEXT," +
            IMAGE_SIZE + " TEXT," +
            IMAGE_URL + " TEXT," +
            IMAGE_WIDTH + " INTEGER DEFAULT 0," +
            IMAGE_HEIGHT + " INTEGER DEFAULT 0," +
            DIGEST + " TEXT," +
            PROGRESS + " REAL," +
            TRANSFER_STATUS + " INTEGER DEFAULT 0," +
            IS_HIGQUALITY + " INTEGER DEFAULT 0, " +
            "UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE" + ");";
}
