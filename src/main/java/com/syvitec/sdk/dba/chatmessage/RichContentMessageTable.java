/*
 * Names the richTextMessage table and its columns, and gives the SQL that creates it.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.provider.BaseColumns;

public class RichContentMessageTable implements BaseColumns {

    public static final String TABLE_NAME = "richTextMessage";

    public static final String MSG_ID = "msg_id";
    public static final String PLAIN_TEXT = "plain_text";
    public static final String RICH_TEXT = "rich_text";

    /**
     * Builds "create table richTextMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER,
     * msg_id TEXT,plain_text TEXT,rich_text TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);". rich_text
     * receives the JSON style list and plain_text the text that search matches.
     */
    public static final String sqlCreate = new StringBuilder()
            .append("create table ")
            .append(TABLE_NAME)
            .append("(")
            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
            .append(_COUNT).append(" INTEGER").append(", ")
            .append(MSG_ID).append(" TEXT").append(",")
            .append(PLAIN_TEXT).append(" TEXT").append(",")
            .append(RICH_TEXT).append(" TEXT").append(", ")
            .append("UNIQUE(").append(MSG_ID).append(") ON CONFLICT REPLACE")
            .append(");")
            .toString();

}
