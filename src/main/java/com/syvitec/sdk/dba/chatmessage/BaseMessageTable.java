/*
 * Holds the schema of the baseMessage table: column names, content Uri and MIME types, the create
 * statement, and indexes on msg_id, chat_with, unread, unread_num and stanza_id. Each index
 * statement uses IF NOT EXISTS, so running it a second time leaves the database unchanged.
 * CustomMessageHelper selects these columns by name when it joins baseMessage with customMessage
 * and baseMessage_unread_num.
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
public final class BaseMessageTable implements BaseColumns {
    public static final String MSG_ID = "msg_id";
    public static final String STANZA_ID = "stanza_id";
    /**
     * Stored as msg_from and msg_to, so the names need no quoting in SQL, where from and to are
     * keywords.
     */
    public static final String FROM = "msg_from";
    public static final String TO = "msg_to";
    public static final String CHAT_WITH = "chat_with";
    public static final String SENDER_JID = "sender_jid";
    public static final String MSG_TYPE = "msg_type";
    public static final String DIRECTION = "direction";
    /**
     * unread and unread_num are separate columns; CustomMessageHelper reads unread as a flag where
     * 1 means true.
     */
    public static final String UNREAD = "unread";
    public static final String UNREAD_NUM = "unread_num";

    public static final String STATUS = "status";
    public static final String TIMESTAMP = "timestamp";
    public static final String IS_SYNC = "is_sync";
    public static final String IS_SHOW_RECENT = "is_show_recent";
    public static final String IS_SHOW_CHATVIEW = "is_show_chatview";
    public static final String IS_REQUEST_STATE = "is_request_state";
    public static final String TABLE_NAME = "baseMessage";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    public static final String SQL_INDEX_MSG_ID = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_msgid ON {TABLE_NAME}({MSG_ID});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("MSG_ID", MSG_ID)
            .build();

    public static final String SQL_INDEX_CHAT_WITH = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_chat_with ON {TABLE_NAME}({CHAT_WITH});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("CHAT_WITH", CHAT_WITH)
            .build();

    public static final String SQL_INDEX_UNREAD = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_unread ON {TABLE_NAME}({UNREAD});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("UNREAD", UNREAD)
            .build();

    public static final String SQL_INDEX_UNREAD_NUM = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_unread_num ON {TABLE_NAME}({UNREAD_NUM});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("UNREAD_NUM", UNREAD_NUM)
            .build();

    /**
     * With UNIQUE(msg_id) ON CONFLICT REPLACE, inserting a row whose msg_id already exists deletes
     * the old row first. Columns left out of the new insert then take their defaults: is_sync,
     * unread and unread_num become 0, and is_show_recent, is_show_chatview and is_request_state
     * become 1. A null msg_id never collides, since SQLite treats each NULL as distinct under a
     * UNIQUE constraint.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, " + MSG_ID + " TEXT,"
            + STANZA_ID + " TEXT,"
            + FROM + " TEXT,"
            + TO + " TEXT,"
            + CHAT_WITH + " TEXT,"
            + SENDER_JID + " TEXT,"
            + MSG_TYPE + " INTEGER,"
            + DIRECTION + " INTEGER,"
            + STATUS + " INTEGER,"
            + TIMESTAMP + " INTEGER,"
            + IS_SYNC + " INTEGER DEFAULT 0,"
            + IS_SHOW_RECENT + " INTEGER DEFAULT 1,"
            + IS_SHOW_CHATVIEW + " INTEGER DEFAULT 1,"
            + IS_REQUEST_STATE + " INTEGER DEFAULT 1,"
            + UNREAD + " INTEGER DEFAULT 0,"
            + UNREAD_NUM + " INTEGER DEFAULT 0,"
            + " UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";

    public static final String SQL_INDEX_STANZA_ID = Strings.format("CREATE INDEX IF NOT EXISTS " +
            "index_basemessage_stanza_id ON {TABLE_NAME}({STANZA_ID});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("STANZA_ID", STANZA_ID)
            .build();

    /**
     * Adds unread_num to a baseMessage table that lacks it, giving existing rows 0. sqlCreate
     * already includes this column, so on a table created from it this statement fails with a
     * duplicate column error.
     */
    public static final String SQL_UPGRADE_FROM_7 = "ALTER TABLE baseMessage ADD COLUMN unread_num INTEGER DEFAULT 0;";

}
