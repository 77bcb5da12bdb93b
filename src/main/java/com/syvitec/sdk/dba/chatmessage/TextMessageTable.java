/*
 * Names the textMessage table and its two data columns, and gives the SQL that creates it. It also
 * gives the content URI and MIME types that expose the table through the app's provider authority.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public final class TextMessageTable implements BaseColumns {

    public static final String TABLE_NAME = "textMessage";

    public static final String MSG_ID = "msg_id";
    public static final String BODY = "body";

    /**
     * Produces "create table textMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER,
     * msg_id TEXT,body TEXT, UNIQUE(msg_id) ON CONFLICT REPLACE);". The table keeps at most one
     * body per msg_id, and a later insert with the same id replaces the earlier row.
     */
    public static final String sqlCreate = new StringBuilder()
            .append("create table ")
            .append(TABLE_NAME)
            .append("(")
            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
            .append(_COUNT).append(" INTEGER").append(", ")
            .append(MSG_ID).append(" TEXT").append(",")
            .append(BODY).append(" TEXT").append(", ")
            .append("UNIQUE(").append(MSG_ID).append(") ON CONFLICT REPLACE")
            .append(");")
            .toString();

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    /**
     * These follow Android's convention: the dir type describes a set of rows and the item type a
     * single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
}
