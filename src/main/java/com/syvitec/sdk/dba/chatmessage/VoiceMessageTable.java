/*
 * Defines the voice message table as constants: its name, content provider URI and MIME types,
 * column names, and the create statement built from those names.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * 语音消息表
 */
public class VoiceMessageTable {
	/**
	 * 表名
	 */
	public static final String TABLE_NAME = "voiceMessage";
	public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

	/**
	 * sqlCreate declares UNIQUE(msg_id) ON CONFLICT REPLACE, so a later insert with the same id
	 * replaces the earlier row.
	 */
	public static final String MSG_ID = "msg_id";
	public static final String VOICE_NAME = "voice_name";
	public static final String VOICE_PATH = "voice_path";
	/**
	 * Stored in a TEXT column, unlike voice_length, which is INTEGER with a default of 0.
	 */
	public static final String VOICE_SIZE = "voice_size";
	public static final String VOICE_ID = "voice_id";
	public static final String VOICE_URL = "voice_url";
	public static final String DIGEST = "digest";
	public static final String VOICE_LENGTH = "voice_length";
	public static final String PROGRESS = "progress";
	public static final String TRANSFER_STATUS = "transfer_status";
	/**
	 * Holds the 0 or 1 written by VoiceMessageHelper, which reads only 1 as played. It defaults to
	 * 0.
	 */
	public static final String IS_PLAY = "is_play";

    /**
     * 建表语句
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BaseColumns._COUNT + " INTEGER, " +
            MSG_ID + " TEXT," + VOICE_NAME + " TEXT," + VOICE_PATH + " TEXT," + VOICE_SIZE + " TEXT," +
            VOICE_ID + " TEXT," + VOICE_URL + " TEXT," +
            DIGEST + " TEXT," + VOICE_LENGTH + " INTEGER DEFAULT 0," +
            PROGRESS + " REAL," + TRANSFER_STATUS + " INTEGER DEFAULT 0," + IS_PLAY + " INTEGER DEFAULT 0," +
            " UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE" + ");";
}
