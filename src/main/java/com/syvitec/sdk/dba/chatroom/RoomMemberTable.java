package com.syvitec.sdk.dba.chatroom;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * Column names, table DDL and index for roomMember; the table is created in
 * ChatRoomDBProxy.onDoCreateDatabase.
 */
public class RoomMemberTable {

    /**
     * The table name offered by this provider
     */
    public static final String TABLE_NAME = "roomMember";

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY
            + "/" + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
     * person.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    /**
     * CHATROOM_JID JID
     * <P>Type: TEXT</P>
     */
    public static final String CHATROOM_JID = "chatroom_jid";

    /**
     * JID
     * <P>Type: TEXT</P>
     */
    public static final String JID = "jid";

    /**
     * MEMBER_NAME
     * <P>Type: TEXT</P>
     */
    public static final String MEMBER_NAME = "member_name";

    /**
     * MEMBER_JID
     * <P>Type: TEXT</P>
     */
    public static final String MEMBER_JID = "member_jid";

    /**
     * ROLE
     * <P>Type: INTEGER</P>
     */
    public static final String ROLE = "role";

    /**
     * Uniqueness is on jid alone, not on chatroom_jid together with jid. If the same jid is
     * inserted under a second room, REPLACE deletes the row held for the first room.
     */
    public static final String SQL_CREATE_TABLE = Strings
            .format("CREATE TABLE {TABLE_NAME} ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _count INTEGER,"
                    + " {JID} TEXT,"
                    + " {CHATROOM_JID} TEXT,"
                    + " {MEMBER_NAME} TEXT,"
                    + " {MEMBER_JID} TEXT,"
                    + " {ROLE} INTEGER,"
                    + " UNIQUE({JID}) ON CONFLICT REPLACE);")
            .with("TABLE_NAME", TABLE_NAME)
            .with("JID", JID)
            .with("CHATROOM_JID", CHATROOM_JID)
            .with("MEMBER_NAME", MEMBER_NAME)
            .with("MEMBER_JID", MEMBER_JID)
            .with("ROLE", ROLE)
            .build();

    /**
     * The index name says member_jid, but it is built on chatroom_jid. IF NOT EXISTS lets it run
     * again on an existing database without error.
     */
    public static final String SQL_INDEX_JID = Strings.format("CREATE INDEX IF NOT EXISTS index_member_jid ON {TABLE_NAME}({CHATROOM_JID});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("CHATROOM_JID", CHATROOM_JID)
            .build();
}
