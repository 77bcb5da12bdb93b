/*
 * Holds the column names, content uri and MIME strings for the chatRoom table, along with the SQL
 * used to create it and to add later columns. Each SQL string is built during class initialisation
 * by Strings.format, which substitutes the {KEY} placeholders with the values given to with().
 * SQL_CREATE_TABLE lists every column, including those the ALTER strings add, so a freshly created
 * table and an upgraded one end up with the same columns. Adding a column therefore needs three
 * changes: the column in the create template with its with() call, an ALTER string, and a guarded
 * upgrade step in ChatRoomDBProxy.
 */
package com.syvitec.sdk.dba.chatroom;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * Implementing BaseColumns supplies the _id and _count names, which the create statement writes
 * out literally.
 */
public class ChatRoomTable implements BaseColumns
{
    /**
     * Serves as both the SQL table name and the uri path registered in ChatRoomDBProxy's matcher.
     */
    public static final String TABLE_NAME = "chatRoom";

    /**
     * Built from the same authority and path that ChatRoomDBProxy registers, so this uri matches
     * CODE_CHATROOMTABLE.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
     * chat room.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " desc";

    /**
     * JID
     * <P>Type: TEXT</P>
     */
    public static final String JID = "jid";

    /**
     * SUBJECT
     * <P>Type: TEXT</P>
     */
    public static final String SUBJECT = "subject";

    /**
     * DESCRIPTION
     * <P>Type: TEXT</P>
     */
    public static final String DESCRIPTION = "description";

    /**
     * NEEDTOUPDATEINFO
     * <P>Type: int</P>
     */
    @Deprecated
    public static final String NEEDTOUPDATEINFO = "need_to_change_avatar";

    /**
     * CREATOR
     * <P>Type: TEXT</P>
     */
    public static final String CREATOR = "creator";

    /**
     * ADMIN
     * <P>Type: TEXT</P>
     */
    public static final String ADMIN = "admin";

    /**
     * CREATIONDATE
     * <P>Type: TEXT</P>
     */
    public static final String CREATIONDATE = "creation_date";

    /**
     * MODIFICATIONDATE
     * <P>Type: TEXT</P>
     */
    public static final String MODIFICATIONDATE = "modification_date";

    /**
     * PINYIN
     * <P>Type: TEXT</P>
     */
    public static final String PINYIN = "pinyin";

    /**
     * SHORT_PINYIN
     * <P>Type: TEXT</P>
     */
    public static final String SHORT_PINYIN = "short_pinyin";

    /**
     * MEMBERINVITEFLAG
     * <P>Type: INTEGER</P>
     */
    public static final String MEMBERINVITEFLAG = "member_invite_flag";

    /**
     * MEMBEREXITFLAG
     * <P>Type: INTEGER</P>
     */
    public static final String MEMBEREXITFLAG = "member_exit_flag";

    /**
     * CONFENABLEFLAG
     * <P>Type: INTEGER</P>
     */
    public static final String CONFENABLEFLAG = "conf_enable_flag";

    /**
     * AVATAR_URL
     * <P>Type: TEXT</P>
     */
    public static final String AVATAR_URL = "avatar_url";

    /**
     * TENEMENT_ID
     * <P>Type: TEXT</P>
     */
    public static final String TENEMENT_ID = "tenement_id";


    /**
     * CERTIFIED
     * <P>Type: INTEGER</P>
     */
    public static final String CERTIFIED = "certified";


    /**
     * Stored as INTEGER DEFAULT 0, both in the create statement and when added at upgrade step 12.
     */
    public static final String TYPE = "type";

    /**
     * Both agent columns are TEXT with no default, so rows that existed before step 12 read NULL
     * in them.
     */
    public static final String AGENT_ID = "agent_id";
    public static final String AGENT_URL = "agent_url";

    /**
     * SYNC_MESSAGE
     * <P>Type: INTEGER</P>
     */
    public static final String SYNC_MESSAGE = "sync_message";

    /**
     * UNIQUE(jid) ON CONFLICT REPLACE makes inserting an existing jid delete the old row and
     * insert the new one. With AUTOINCREMENT the new row gets a fresh, higher _id, so under
     * DEFAULT_SORT_ORDER a re-inserted room moves to the top. Every placeholder in the template
     * has a matching with() call, and the need_to_change_avatar column is still created even
     * though its constant is deprecated.
     */
    public static final String SQL_CREATE_TABLE = Strings
            .format("CREATE TABLE {TABLE_NAME} ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _count INTEGER,"
                    + " {JID} TEXT,"
                    + " {SUBJECT} TEXT,"
                    + " {DESCRIPTION} TEXT,"
                    + " {NEEDTOUPDATEINFO} INTEGER,"
                    + " {CREATOR} TEXT,"
                    + " {ADMIN} TEXT,"
                    + " {CREATIONDATE} TEXT,"
                    + " {MODIFICATIONDATE} TEXT,"
                    + " {PINYIN} TEXT,"
                    + " {SHORT_PINYIN} TEXT,"
                    + " {MEMBERINVITEFLAG} INTEGER,"
                    + " {MEMBEREXITFLAG} INTEGER,"
                    + " {CONFENABLEFLAG} INTEGER,"
                    + " {AVATAR_URL} TEXT,"
                    + " {TENEMENT_ID} TEXT,"
                    + " {CERTIFIED} INTEGER DEFAULT 0,"
                    + " {TYPE} INTEGER DEFAULT 0,"
                    + " {AGENT_ID} TEXT,"
                    + " {AGENT_URL} TEXT,"
                    + " {SYNC_MESSAGE} INTEGER DEFAULT 0,"
                    + " UNIQUE({JID}) ON CONFLICT REPLACE);")
            .with("TABLE_NAME", TABLE_NAME)
            .with("JID", JID)
            .with("SUBJECT", SUBJECT)
            .with("DESCRIPTION",DESCRIPTION)
            .with("NEEDTOUPDATEINFO", NEEDTOUPDATEINFO)
            .with("CREATOR", CREATOR)
            .with("ADMIN", ADMIN)
            .with("CREATIONDATE", CREATIONDATE)
            .with("MODIFICATIONDATE", MODIFICATIONDATE)
            .with("PINYIN", PINYIN)
            .with("SHORT_PINYIN", SHORT_PINYIN)
            .with("MEMBERINVITEFLAG", MEMBERINVITEFLAG)
            .with("MEMBEREXITFLAG", MEMBEREXITFLAG)
            .with("CONFENABLEFLAG", CONFENABLEFLAG)
            .with("AVATAR_URL", AVATAR_URL)
            .with("TENEMENT_ID", TENEMENT_ID)
            .with("CERTIFIED", CERTIFIED)
            .with("TYPE", TYPE)
            .with("AGENT_ID", AGENT_ID)
            .with("AGENT_URL", AGENT_URL)
            .with("SYNC_MESSAGE", SYNC_MESSAGE)
            .build();

    /**
     * Used for step 3. Rows present before the ALTER read certified as 0, which matches the
     * default a freshly created table uses.
     */
    public static final String SQL_UPDATE_FROM_2 = Strings.format("alter table {TABLE_NAME} add column {CERTIFIED} INTEGER DEFAULT 0" + ";")
            .with("TABLE_NAME", TABLE_NAME)
            .with("CERTIFIED", CERTIFIED)
            .build();

    /**
     * The three step-12 statements are run separately, so each can be skipped when its column
     * already exists.
     */
    public static final String SQL_UPDATE_FROM_11_add_type = Strings.format("alter table {TABLE_NAME} add column {TYPE} INTEGER DEFAULT 0" + ";")
            .with("TABLE_NAME", TABLE_NAME)
            .with("TYPE", TYPE)
            .build();

    public static final String SQL_UPDATE_FROM_11_add_agent_id = Strings.format("alter table {TABLE_NAME} add column {AGENT_ID} TEXT" + ";")
            .with("TABLE_NAME", TABLE_NAME)
            .with("AGENT_ID", AGENT_ID)
            .build();

    public static final String SQL_UPDATE_FROM_11_add_agent_url = Strings.format("alter table {TABLE_NAME} add column {AGENT_URL} TEXT" + ";")
            .with("TABLE_NAME", TABLE_NAME)
            .with("AGENT_URL", AGENT_URL)
            .build();

    /**
     * Used for step 21. The column is INTEGER DEFAULT 0, matching its definition in
     * SQL_CREATE_TABLE.
     */
    public static final String SQL_UPDATE_FROM_20_add_sync_message = Strings.format("alter table {TABLE_NAME} add column {SYNC_MESSAGE} INTEGER DEFAULT 0" + ";")
            .with("TABLE_NAME", TABLE_NAME)
            .with("SYNC_MESSAGE", SYNC_MESSAGE)
            .build();
}
