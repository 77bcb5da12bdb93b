package com.syvitec.sdk.dba.chatroom;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * Declares the same table name, URI and column names as RoomMemberTable, but has no MEMBER_JID and
 * no DDL. A change to the roomMember schema has to be copied here by hand.
 */
public class RoomMember {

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
     * PINYIN
     * <P>Type: TEXT</P>
     */
    public static final String PINYIN = "pinyin";

    /**
     * ROLE
     * <P>Type: INTEGER</P>
     */
    public static final String ROLE = "role";

}
