/*
 * Defines the video message table as constants: its name, content provider URI and MIME types,
 * column names, the create statement, and two ALTER statements that add the thumbnail size
 * columns. The create statement is assembled from the column constants, so renaming a constant
 * also renames its column in tables created afterwards.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public class VideoMessageTable {
	
	//video message table
	public static final String TABLE_NAME = "videoMessage";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    /**
     * Follows the Android cursor MIME convention: the dir type names a set of rows, and the item
     * type below names a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

	public static final String MSG_ID = "msg_id";
	public static final String VIDEO_NAME = "video_name";
	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_ID = "video_id";
	public static final String VIDEO_SIZE = "video_size";
	public static final String VIDEO_STATUS = "video_status";
	public static final String VIDEO_URL = "video_url";
	public static final String VIDEO_DIGEST = "video_digest";
	public static final String VIDEO_LENGTH = "video_length";
	public static final String THUMBNAIL_NAME = "thumbnail_name";
	public static final String THUMBNAIL_PATH = "thumbnail_path";
	public static final String THUMBNAIL_ID = "thumbnail_id";
	public static final String THUMBNAIL_SIZE = "thumbnail_size";
	public static final String THUMBNAIL_STATUS = "thumbnail_status";
	public static final String THUMBNAIL_URL = "thumbnail_url";
	public static final String THUMBNAIL_DIGEST = "thumbnail_digest";
	public static final String VIDEO_UPLOADER = "video_uploader";
	public static final String PROGRESS = "progress";
	public static final String TRANSFER_STATUS = "transfer_status";
	public static final String THUMBNAIL_TRANSFER_STATUS = "thumbnail_transfer_status";
	public static final String THUMBNAIL_WIDTH = "thumbnail_width";
	public static final String THUMBNAIL_HEIGHT = "thumbnail_height";
    
	/**
	 * Each msg_id holds at most one row, because ON CONFLICT REPLACE deletes the existing row
	 * before inserting. A second insert for the same msg_id therefore replaces the first row
	 * wholesale and gets a new _id instead of failing. Sizes, statuses and thumbnail dimensions
	 * default to 0 when an insert omits them, video_length is stored as TEXT, and progress is
	 * stored as REAL.
	 */
	public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BaseColumns._COUNT + " INTEGER, " +
            MSG_ID + " TEXT," + VIDEO_NAME + " TEXT," + VIDEO_PATH + " TEXT," + VIDEO_ID + " TEXT," + VIDEO_SIZE + " INTEGER DEFAULT 0," +
            VIDEO_STATUS + " TEXT," + VIDEO_URL + " TEXT," + VIDEO_DIGEST + " TEXT," + VIDEO_LENGTH + " TEXT," + 
            THUMBNAIL_NAME + " TEXT," + THUMBNAIL_PATH + " TEXT," + THUMBNAIL_ID + " TEXT," + THUMBNAIL_SIZE + " INTEGER DEFAULT 0," +
            THUMBNAIL_STATUS + " TEXT," + THUMBNAIL_URL + " TEXT," + THUMBNAIL_DIGEST + " TEXT," + VIDEO_UPLOADER + " TEXT," +
            PROGRESS + " REAL," + TRANSFER_STATUS + " INTEGER DEFAULT 0,"+ THUMBNAIL_TRANSFER_STATUS + " INTEGER DEFAULT 0," +
            THUMBNAIL_WIDTH + " INTEGER DEFAULT 0," + THUMBNAIL_HEIGHT + " INTEGER DEFAULT 0," +
            " UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE" + ");";
	
	/**
	 * Adds thumbnail_width to a table that lacks it. sqlCreate already contains this column, so
	 * running the statement against a table built from sqlCreate fails with a duplicate column
	 * error.
	 */
	public static final String ADD_WIDTH =
	        String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", TABLE_NAME, THUMBNAIL_WIDTH);
	
	/**
	 * Counterpart of ADD_WIDTH for thumbnail_height, with the same precondition.
	 */
	public static final String ADD_HEIGHT =
            String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", TABLE_NAME, THUMBNAIL_HEIGHT);
}
