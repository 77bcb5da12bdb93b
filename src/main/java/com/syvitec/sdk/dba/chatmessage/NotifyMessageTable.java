package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * Schema and content-provider constants for notify message bodies.
 */
public final class NotifyMessageTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/"
            + NotifyMessageTable.TABLE_NAME);
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + NotifyMessageTable.TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + NotifyMessageTable.TABLE_NAME;
    public static final String TABLE_NAME = "notifyMessage";
    public static final String MSG_ID = "msg_id";
    public static final String BODY = "body";
    /**
     * msg_id is unique with ON CONFLICT REPLACE, so each message keeps exactly one body row and
     * the latest write wins.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BaseColumns._COUNT + " INTEGER, " +
            MSG_ID + " TEXT," + BODY + " TEXT, " + "UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE" + ");";
}
