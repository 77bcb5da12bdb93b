/*
 * Holds the column names, content URIs, MIME types and SQL for the conference members table, which
 * keeps one row per participant of a conference. SQL_CREATE_TABLE fills its brace placeholders
 * from the constants with Strings.format, so the table's DDL and the column names that queries use
 * stay in step. SQL_UPDATE_FROM_21_ADD_MEMBER_INDEX adds the member_index column to a table that
 * lacks it.
 */
package com.syvitec.sdk.dba.conference;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class ConferenceMembersTable implements BaseColumns {
    public static final String TABLE_NAME = "conferenceMembers";

    public static final String _ID = "_id";

    public static final String CONF_SN = "confSN";

    public static final String JID = "jid";

    public static final String ISCHAIRMAN = "is_chair_man";

    public static final String PHONENUMS = "phone_nums";

    /**
     * Unique key of a row: the table's UNIQUE ... ON CONFLICT REPLACE clause on this column makes
     * a second insert with the same key replace the earlier row instead of failing.
     */
    public static final String MEMBER_ID = "member_id";//confSN + "_" + member_index

    public static final String MEMBER_INDEX = "member_index";

    public static final String NAME = "name";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/conferenceMembers";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/conferenceMembers";

    /**
     * Rows are listed newest first, because _id is an autoincrement key.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " desc";

    /**
     * Content observers of member changes are notified on this URI after a bulk member insert.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Each {NAME} placeholder is replaced by the value given to the matching .with call; the
     * unique clause spells member_id literally, which is the value of MEMBER_ID.
     */
    public static final String SQL_CREATE_TABLE =
            Strings.format("CREATE TABLE {TABLE_NAME} ( "
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "_count INTEGER, "
                    + "{CONF_SN} INTEGER, "
                    + "{ISCHAIRMAN} INTEGER, "
                    + "{JID} TEXT, "
                    + "{PHONENUMS} TEXT, "
                    + "{MEMBER_ID} TEXT, "
                    + "{NAME} TEXT, "
                    + "{MEMBER_INDEX} INTEGER, "
                    + " UNIQUE(member_id) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("CONF_SN", CONF_SN)
                    .with("ISCHAIRMAN", ISCHAIRMAN)
                    .with("JID", JID)
                    .with("PHONENUMS", PHONENUMS)
                    .with("MEMBER_ID", MEMBER_ID)
                    .with("NAME", NAME)
                    .with("MEMBER_INDEX", MEMBER_INDEX)
                    .build();

    /**
     * ALTER TABLE ADD COLUMN fails when the column already exists, so ConferencesDBProxy runs this
     * only after checking that member_index is missing.
     */
    public static final String SQL_UPDATE_FROM_21_ADD_MEMBER_INDEX =
            Strings.format("ALTER TABLE {TABLE_NAME} ADD COLUMN {MEMBER_INDEX} INTEGER;")
                .with("TABLE_NAME", TABLE_NAME)
                .with("MEMBER_INDEX", MEMBER_INDEX)
                .build();
}
