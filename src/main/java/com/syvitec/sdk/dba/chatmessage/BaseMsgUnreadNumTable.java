/*
 * Schema for baseMessage_unread_num, which keeps an unread count, chat_with and timestamp per
 * msg_id, with indexes on the count and on msg_id.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * <p>{@link #CONTENT_URI}</p>
 * <p>{@link #CONTENT_TYPE}</p>
 * <p>{@link #CONTENT_ITEM_TYPE}</p>
 */
public final class BaseMsgUnreadNumTable implements BaseColumns {
    /**
     * Every column name ends in _2. So when CustomMessageHelper joins this table to baseMessage,
     * selecting unread_num_2 cannot be confused with baseMessage's unread_num, nor can msg_id_2
     * clash with msg_id.
     */
    public static final String MSG_ID = "msg_id_2";
    public static final String CHAT_WITH = "chat_with_2";
    public static final String UNREAD_NUM = "unread_num_2";
    public static final String TIMESTAMP = "timestamp_2";
    public static final String TABLE_NAME = "baseMessage_unread_num";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    public static final String SQL_INDEX_UNREAD_NUM = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_unread_num_2 ON {TABLE_NAME}({UNREAD_NUM});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("UNREAD_NUM", UNREAD_NUM)
            .build();

    public static final String SQL_INDEX_MSG_ID = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_unread_num_msgid ON {TABLE_NAME}({MSG_ID});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("MSG_ID", MSG_ID)
            .build();

    /**
     * One row per msg_id: ON CONFLICT REPLACE swaps out an existing row with the same msg_id, and
     * unread_num_2 starts at 0 when not given.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, " + MSG_ID + " TEXT,"
            + TIMESTAMP + " INTEGER,"
            + CHAT_WITH + " TEXT,"
            + UNREAD_NUM + " INTEGER DEFAULT 0,"
            + " UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";


}
