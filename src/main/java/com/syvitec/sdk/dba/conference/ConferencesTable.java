package com.syvitec.sdk.dba.conference;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * Schema constants for the conference history table; one row per finished or cancelled
 * conference, keyed by the server conference id (conf_id).
 */
public class ConferencesTable implements BaseColumns {
    public static final String TABLE_NAME = "conferences";

    public static final String CONF_SN = "confSN";

    public static final String SERVER_CONF_SN = "server_confSN";

    public static final String CONF_ID = "conf_id";

    public static final String CONF_STATUS = "conf_status";

    public static final String FINISH_CODE = "finish_code";

    public static final String CONF_TITLE = "conftitle";

    /**
     * Start time: the UTC milliseconds as a decimal string, or the server's start time string.
     */
    public static final String START_TIME = "starttime";

    public static final String CONF_DURATION = "conf_duration";

    public static final String END_TIME = "endtime";

    /**
     * Chairman user id, or the chairman's phone number when there is no user id.
     */
    public static final String CHAIRMAN = "chairman";

    public static final String CONF_AVATAR = "conf_avatar";

    /**
     * 1 for a conference pinned to the top, 0 otherwise.
     */
    public static final String IS_TOP = "is_top";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/conferences";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/conferences";

    public static final String DEFAULT_SORT_ORDER = IS_TOP + " DESC," + START_TIME + " DESC";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * UNIQUE(conf_id) ON CONFLICT REPLACE: storing the same conference again replaces its row.
     */
    public static final String SQL_CREATE_TABLE =
            Strings.format("CREATE TABLE {TABLE_NAME} ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_count INTEGER, "
                    + "{CONF_SN} TEXT, "
                    + "{SERVER_CONF_SN} TEXT, "
                    + "{CONF_ID} TEXT, "
                    + "{CONF_STATUS} INTEGER, "
                    + "{FINISH_CODE} INTEGER DEFAULT 0, "
                    + "{CONF_TITLE} TEXT, "
                    + "{START_TIME} TEXT, "
                    + "{CONF_DURATION} INTEGER DEFAULT 0, "
                    + "{END_TIME} TEXT, "
                    + "{CHAIRMAN} TEXT, "
                    + "{CONF_AVATAR} TEXT, "
                    + "{IS_TOP} INTEGER DEFAULT 0, "
                    + " UNIQUE({CONF_ID}) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("CONF_SN", CONF_SN)
                    .with("SERVER_CONF_SN", SERVER_CONF_SN)
                    .with("CONF_ID", CONF_ID)
                    .with("CONF_STATUS", CONF_STATUS)
                    .with("FINISH_CODE", FINISH_CODE)
                    .with("CONF_TITLE", CONF_TITLE)
                    .with("START_TIME", START_TIME)
                    .with("CONF_DURATION", CONF_DURATION)
                    .with("END_TIME", END_TIME)
                    .with("CHAIRMAN", CHAIRMAN)
                    .with("CONF_AVATAR", CONF_AVATAR)
                    .with("IS_TOP", IS_TOP)
                    .build();

    /**
     * Used by the upgrade to version 19 for databases created before finish_code existed; ADD
     * COLUMN fails if the column is already there, so callers check first.
     */
    public static final String SQL_UPDATE_FROM_18_add_finishcode =
            Strings.format("ALTER TABLE {TABLE_NAME} ADD COLUMN {FINISH_CODE} INTEGER DEFAULT 0;")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("FINISH_CODE", FINISH_CODE)
                    .build();
}
