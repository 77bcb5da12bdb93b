/*
 * Names the friendApplyMessage table: its columns, content URI, directory and item MIME types, and
 * its CREATE statement. FriendApplyMessageHelper reads and writes rows through these names and
 * notifies observers on CONTENT_URI.
 */
package com.syvitec.sdk.dba.friends;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public class FriendApplyMessageTable {
    public static final String TABLE_NAME = "friendApplyMessage";
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir" + "/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item" + "/" + TABLE_NAME;

    public static final String _ID = "_id";
    public static final String APPLY_ID = "apply_id";
    public static final String APPLY_DESC = "apply_desc";
    public static final String APPLY_STATE = "apply_state";
    public static final String TIMESTAMP = "timestamp";
    public static final String OPERATOR_JID = "operator_jid";
    public static final String CHECKED = "checked";

    /**
     * A new row starts unread (checked 0) with apply_state 0 unless the insert sets them.
     * UNIQUE(apply_id) ON CONFLICT REPLACE makes an insert with an existing apply_id delete the
     * old row and add a new one with a fresh _id.
     */
    public static final String SQL_CREATE_TABLE = "create table " + TABLE_NAME +
        "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, " +
            APPLY_ID + " TEXT," +
            APPLY_DESC + " TEXT," +
            APPLY_STATE + " INTEGER DEFAULT 0," +
            OPERATOR_JID + " TEXT," +
            CHECKED + " INTEGER DEFAULT 0," +
            TIMESTAMP + " INTEGER, UNIQUE(" + APPLY_ID +") ON CONFLICT REPLACE" +
        ");";
}
