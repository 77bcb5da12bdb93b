package com.syvitec.sdk.dba.conversation;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * Schema and content provider constants of the conversation (recent chats) table. Change
 * notifications go to CONTENT_URI plus the conversation type (or "all") as path and the method,
 * row_id, conversation_id and batch query parameters.
 */
public final class ConversationTable implements BaseColumns {

    public static final String TABLE_NAME = "conversation";

    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION_TYPE = "conversation_type";
    public static final String TARGET_ID = "target_id";
    public static final String CONVERSATION_TITLE = "conversation_title";
    public static final String PORTRAIT_URL = "portrait_url";
    public static final String IS_TOP = "is_top";
    public static final String OBJECT_NAME = "object_name";
    public static final String SENDER_USER_ID = "sender_user_id";
    public static final String SENDER_USER_NAME = "sender_user_name";
    public static final String CHAT_WITH_ID = "chat_with_id";
    public static final String CHAT_WITH_NAME = "chat_with_name";
    public static final String DRAFT = "draft";
    public static final String MODIFIED_TIMESTAMP = "modified_timestamp";
    public static final String COMMENT = "COMMENT";
    public static final String NOTIFICATION_STATUS = "notification_status";

    /**
     * conversation_id (a UUID string) is unique; re-inserting it replaces the row.
     */
    public static final String sqlCreate = new StringBuilder()
            .append("create table ")
            .append(TABLE_NAME)
            .append("(")
            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
            .append(_COUNT).append(" INTEGER").append(", ")
            .append(CONVERSATION_ID).append(" TEXT").append(",")
            .append(CONVERSATION_TYPE).append(" INTEGER").append(",")
            .append(TARGET_ID).append(" TEXT").append(",")
            .append(CONVERSATION_TITLE).append(" TEXT").append(",")
            .append(PORTRAIT_URL).append(" TEXT").append(",")
            .append(IS_TOP).append(" INTEGER DEFAULT 0").append(",")
            .append(OBJECT_NAME).append(" TEXT").append(",")
            .append(SENDER_USER_ID).append(" TEXT").append(",")
            .append(SENDER_USER_NAME).append(" TEXT").append(",")
            .append(CHAT_WITH_ID).append(" TEXT").append(",")
            .append(CHAT_WITH_NAME).append(" TEXT").append(",")
            .append(DRAFT).append(" TEXT").append(",")
            .append(MODIFIED_TIMESTAMP).append(" INTEGER DEFAULT 0").append(",")
            .append(COMMENT).append(" TEXT").append(",")
            .append(NOTIFICATION_STATUS).append(" INTEGER DEFAULT 1").append(", ")
            .append("UNIQUE(").append(CONVERSATION_ID).append(") ON CONFLICT REPLACE")
            .append(");")
            .toString();

    public static final String SQL_INDEX_CHAT_WITH_ID = "CREATE INDEX IF NOT EXISTS index_conversation_chat_with_id ON "
            + TABLE_NAME + "(" + CHAT_WITH_ID + ");";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
}
