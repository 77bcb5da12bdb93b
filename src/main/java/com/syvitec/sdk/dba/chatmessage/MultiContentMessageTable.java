/*
 * Defines the multiContentMessage table, one row per article with its message id, article id,
 * title, description, link and picture link, plus the content URI and MIME types built from the
 * table name.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public class MultiContentMessageTable {
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/"
            + MultiContentMessageTable.TABLE_NAME);
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + MultiContentMessageTable.TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + MultiContentMessageTable.TABLE_NAME;

    public static final String TABLE_NAME = "multiContentMessage";
    public static final String _ID = "_id";
    public static final String MSG_ID = "msg_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String TITLE = "title";
    public static final String DESC = "description";
    public static final String URL = "url";
    public static final String PIC_URL = "pic_url";

    /**
     * A message may hold many articles, but at most one row per article id; inserting a duplicate
     * (msg_id, article_id) pair replaces the earlier row.
     */
    public static final String sqlCreate = "create table " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BaseColumns._COUNT + " INTEGER, " +
            MSG_ID + " TEXT," +
            ARTICLE_ID + " TEXT," +
            TITLE + " TEXT," +
            DESC + " TEXT," +
            URL + " TEXT," +
            PIC_URL + " TEXT, " +
            "UNIQUE(" + MSG_ID + "," + ARTICLE_ID + ") ON CONFLICT REPLACE" + ");";
}
