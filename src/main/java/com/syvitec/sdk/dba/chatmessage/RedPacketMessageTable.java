/*
 * Names the redPacketMessage table and its columns, and gives the SQL that creates it. It also
 * gives the content URI and MIME types that expose the table through the app's provider authority.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public final class RedPacketMessageTable implements BaseColumns {

    public static final String TABLE_NAME = "redPacketMessage";

    public static final String MSG_ID = "msg_id";
    public static final String RED_PACKET_ID = "red_packet_id";
    public static final String RED_PACKET_CONTENT = "red_packet_content";

    /**
     * Produces "create table redPacketMessage(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count
     * INTEGER, msg_id TEXT,red_packet_id TEXT,red_packet_content TEXT, UNIQUE(msg_id) ON CONFLICT
     * REPLACE);". The table therefore holds at most one row per msg_id, and a later row with the
     * same id replaces the first.
     */
    public static final String sqlCreate = new StringBuilder()
            .append("create table ")
            .append(TABLE_NAME)
            .append("(")
            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
            .append(_COUNT).append(" INTEGER").append(", ")
            .append(MSG_ID).append(" TEXT").append(",")
            .append(RED_PACKET_ID).append(" TEXT").append(",")
            .append(RED_PACKET_CONTENT).append(" TEXT").append(", ")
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
