/*
 * Declares the receive_msg_unread_num table, which holds per chat an unread count plus the id and
 * time of the last unread message, along with the SQL that creates it and its two indexes.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public final class ReceiveMsgUnreadNumTable implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/"
            + ReceiveMsgUnreadNumTable.TABLE_NAME);
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + ReceiveMsgUnreadNumTable.TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + ReceiveMsgUnreadNumTable.TABLE_NAME;
    public static final String TABLE_NAME = "receive_msg_unread_num";
    public static final String UNREAD_NUM = "unread_num_3";
    public static final String LAST_UNREAD_MSG_TIMESTAMP = "lstUnReadMsgTime";
    public static final String LAST_UNREAD_MSG_ID = "lstUnReadMsgId";
    public static final String CHAT_WITH = "chat_with_3";
    /**
     * UNIQUE(chat_with_3) ON CONFLICT REPLACE keeps one row per chat. Inserting a row for a chat
     * that already has one replaces it entirely, and omitted counts and times start at 0.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BaseColumns._COUNT + " INTEGER, " +
            CHAT_WITH + " TEXT," +
            UNREAD_NUM + " INTEGER DEFAULT 0," +
            LAST_UNREAD_MSG_ID + " TEXT," +
            LAST_UNREAD_MSG_TIMESTAMP + " INTEGER DEFAULT 0, " +
            "UNIQUE(" + CHAT_WITH + ") ON CONFLICT REPLACE" + ");";

    /**
     * Strings.format fills the {TABLE_NAME} and {UNREAD_NUM} placeholders, and IF NOT EXISTS turns
     * a repeated run into a no-op.
     */
    public static final String SQL_INDEX_UNREAD_NUM =
            Strings.format("CREATE INDEX IF NOT EXISTS index_receive_msg_unread_num ON {TABLE_NAME}({UNREAD_NUM});")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("UNREAD_NUM", UNREAD_NUM)
                    .build();

    /**
     * Builds the same kind of statement for an index on chat_with_3.
     */
    public static final String SQL_INDEX_CHAT_WITH =
            Strings.format("CREATE INDEX IF NOT EXISTS index_receive_unread_num_chatwith ON {TABLE_NAME}({CHAT_WITH});")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("CHAT_WITH", CHAT_WITH)
                    .build();
}
