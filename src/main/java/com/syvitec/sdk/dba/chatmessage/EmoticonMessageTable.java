/*
 * Defines the emoticonMessage table for GzbDatabaseProvider: its name, content URI, MIME types,
 * column names, CREATE statement, and an ALTER statement that adds the package-id column to a
 * table created without it.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * emoticonMessage 数据表
 */
public final class EmoticonMessageTable implements BaseColumns {

    public static final String TABLE_NAME = "emoticonMessage";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/emoticonMessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/emoticonMessage";

    public static final String MSG_ID = "msg_id";
    public static final String EMOTICON_ID = "emoticon_id";

    public static final String EMOTICON_PKG_ID = "emoticon_pkg_id";
    public static final String EMOTICON_CONTENT = "emoticon_content";

    /**
     * _ID and _COUNT come from BaseColumns as '_id' and '_count'. UNIQUE(msg_id) ON CONFLICT
     * REPLACE makes a second insert for the same msg_id overwrite the earlier row.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            _COUNT  + " INTEGER, " +
            MSG_ID + " TEXT," +
            EMOTICON_ID + " TEXT," +
            EMOTICON_PKG_ID + " TEXT," +
            EMOTICON_CONTENT + " TEXT, " +
            "UNIQUE(" + MSG_ID + ") ON CONFLICT REPLACE);";

    /**
     * Fills the {TABLE_NAME} and {PKG_ID} placeholders to produce 'alter table emoticonMessage add
     * column emoticon_pkg_id TEXT;'.
     */
    public static final String SQL_UPDATE_FROM_4 = Strings.format("alter table {TABLE_NAME} add column {PKG_ID} TEXT;")
            .with("TABLE_NAME", TABLE_NAME)
            .with("PKG_ID", EMOTICON_PKG_ID)
            .build();

}
