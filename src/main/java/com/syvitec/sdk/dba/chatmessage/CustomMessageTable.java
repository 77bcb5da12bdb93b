/*
 * Names the customMessage table's columns, its content Uri and MIME types, and the statement that
 * creates it.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.dba.GzbDatabaseProvider;

public final class CustomMessageTable implements BaseColumns {
    public static final String MSG_ID = "msg_id";
    public static final String TABLE_NAME = "customMessage";
    public static final String BODY = "body";
    public static final String CLAZZ_TYPE = "clazz_type";
    public static final String CUSTOM_TYPE = "custom_type";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    /**
     * custom_type takes the value of CustomType.NONE when an insert omits it. UNIQUE(msg_id) ON
     * CONFLICT REPLACE keeps one row per message id by replacing the old row.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, " + MSG_ID + " TEXT,"
            +BODY + " TEXT,"
            +CLAZZ_TYPE +" TEXT,"
            +CUSTOM_TYPE+" INTEGER DEFAULT "+ CustomMessage.CustomType.NONE.getValue()+","
            + "  UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";
}
