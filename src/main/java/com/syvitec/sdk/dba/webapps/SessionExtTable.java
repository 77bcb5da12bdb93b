package com.syvitec.sdk.dba.webapps;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * 接入号
 */

public class SessionExtTable implements BaseColumns {

    /**
     * The table name offered by this provider
     */
    public static final String TABLE_NAME = "session_ext";

    /**
     * ID接入号字段
     *
     */
    public static final String ID = "session_ext_id";

    /**
     * 接入号name
     *
     */
    public static final String NAME = "session_ext_name";

    /**
     * 排序
     *
     */
    public static final String ORDER = "session_ext_order";

    /**
     * 接入号的url
     *
     */
    public static final String URL = "session_ext_url";

    /**
     * 是否支持android接入号
     *
     */
    public static final String AVAILABLE_IN_ANDROID = "session_ext_available_in_android";

    /**
     * Android不支持接入号时的提示信息
     */
    public static final String AVAILABLE_SESSION = "session_ext_available_session";

    /**
     * 应用弹框打开方式
     */
    public static final String OPEN_MODE="open_mode";

    /**
     * The SQL request to create this table
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            _COUNT + " INTEGER, " +
            AppsTable.AGENTID + " TEXT NOT NULL," +
            ID + " TEXT," +
            NAME + " TEXT," +
            ORDER + " INTEGER DEFAULT 0," +
            URL + " TEXT," +
            AVAILABLE_IN_ANDROID + " INTEGER DEFAULT 0," +
            AVAILABLE_SESSION + " TEXT," +
            OPEN_MODE + " TEXT," +
            " UNIQUE (" + ID + ") ON CONFLICT REPLACE" +
            ");";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + '/' + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of session extensions.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single session extension.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;


    /**
     * Upgrade from version 27: add open_mode in msg_ext、session_ext
     */
    public static final String SQL_UPDATE_FROM_27 = Strings.format( "alter table {TABLE_NAME} add column {CALL_NUM} TEXT DEFAULT '';")
            .with("TABLE_NAME", TABLE_NAME)
            .with("CALL_NUM", OPEN_MODE)
            .build();
}
