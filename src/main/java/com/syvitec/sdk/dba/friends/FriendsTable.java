/*
 * Defines the friends table for the provider: its name, content URI and MIME types, its column
 * names and its CREATE statement. FriendDBProxy runs SQL_CREATE_TABLE, and FriendHelper reads and
 * writes these columns and notifies CONTENT_URI after writes.
 */
package com.syvitec.sdk.dba.friends;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * 用户好友表
 */
public class FriendsTable implements BaseColumns {
    public static final String TABLE_NAME = "friends";//表名
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    public static final String JID = "jid";//好友jid
    public static final String NAME = "name";//昵称
    public static final String SEX = "sex";//性别
    public static final String PINYIN = "pinyin";//名称拼音

    /**
     * Strings.format fills each {placeholder} from the with() calls, so changing a column constant
     * also changes the DDL. ON CONFLICT REPLACE means a second insert with the same jid deletes
     * the old row and inserts the new one with a fresh _id.
     */
    public static final String SQL_CREATE_TABLE = Strings.format("" +
            "CREATE TABLE {TABLE_NAME} ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "_count INTEGER, " +
            "{JID} TEXT, " +
            "{NAME} TEXT, " +
            "{SEX} TEXT, " +
            "{PINYIN} TEXT, " +
            "UNIQUE({JID}) ON CONFLICT REPLACE);" +
            "")
            .with("TABLE_NAME", TABLE_NAME)
            .with("JID", JID)
            .with("NAME", NAME)
            .with("SEX", SEX)
            .with("PINYIN", PINYIN)
            .build();
}
