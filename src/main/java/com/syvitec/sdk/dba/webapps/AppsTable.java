/*
 * Holds the schema of the apps table as constants: its column names, the CREATE statement, its
 * content URI and MIME types, and an ALTER statement that adds saas_app_id. UNIQUE(agentid) ON
 * CONFLICT REPLACE means that inserting an agentid that already exists deletes the old row and
 * inserts a new one. The new row gets a new _ID, and every column left out of the insert falls
 * back to its default. New tables already contain saas_app_id. SQL_UPDATE_FROM_26 expands its
 * placeholders to "alter table apps add column saas_app_id TEXT " for tables created without that
 * column.
 */
package com.syvitec.sdk.dba.webapps;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * 应用号列表
 */

public class AppsTable implements BaseColumns {

    /**
     * The table name offered by this provider
     */
    public static final String TABLE_NAME            = "apps";

    /**
     * 应用号id
     *
     */
    public static final String AGENTID             = "agentid";
    /**
     * 企业id
     *
     */
    public static final String TID             = "tid";
    /**
     * saas应用id
     *
     */
    public static final String SAAS_APP_ID             = "saas_app_id";
    /**
     * 应用号名称
     *
     */
    public static final String NAME                 = "name";

    /**
     * 应用号描述
     *
     */
    public static final String DESC             = "desc";

    /**
     * 图标的url
     *
     */
    public static final String ICON_URL         = "icon_url";

    /**
     * 应用号的url
     *
     */
    public static final String URL         = "url";

    /**
     * 修改日期
     *
     */
    public static final String MODIFICATION_DATE = "modification";

    /**
     * 客户端类型
     *
     */
    public static final String CLIENT_TYPE   = "client_type";

    /**
     * 颜色
     *
     */
    public static final String COLOR         = "color";
    /**
     * Both columns are stored as INTEGER DEFAULT 0, so a row that is inserted or replaced without
     * them reads 0.
     */
    public static final String IS_NOTIFY    = "is_notify";
    public static final String MSG_COUNT    = "msg_count";

    /**
     * IS_NEW, MSG_STYLE and SHOWMODE are INTEGER columns that default to 0 when the insert omits
     * them.
     */
    public static final String IS_NEW       = "is_new";
    public static final String MSG_STYLE    = "msg_style";
    public static final String SHOWMODE    = "showmode";

    /**
     * Stored as INTEGER DEFAULT 0, so rows inserted without a value all share 0, and SQLite
     * decides their relative order when sorting on this column.
     */
    public static final String SORT    = "sort";

    /**
     * The SQL request to create this table
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            _COUNT + " INTEGER, " +
            AGENTID + " TEXT NOT NULL," +
            TID + " TEXT NOT NULL DEFAULT 0," +
            SAAS_APP_ID + " TEXT," +
            NAME + " TEXT," +
            DESC + " TEXT," +
            ICON_URL + " TEXT," +
            URL + " TEXT," +
            MODIFICATION_DATE + " TEXT," +
            CLIENT_TYPE + " INTEGER DEFAULT 0," +
            IS_NOTIFY +" INTEGER DEFAULT 0," +
            MSG_COUNT + " INTEGER DEFAULT 0," +
            IS_NEW +" INTEGER DEFAULT 0," +
            SORT +" INTEGER DEFAULT 0," +
            COLOR + " INTEGER," +
            SHOWMODE +" INTEGER DEFAULT 0," +
            MSG_STYLE +" INTEGER DEFAULT 0," +
            " UNIQUE (" + AGENTID + ") ON CONFLICT REPLACE" +
            ");";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri	    CONTENT_URI	   = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + '/' + TABLE_NAME);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of apps.
     */
    public static final String CONTENT_TYPE	   = "vnd.android.cursor.dir/" + TABLE_NAME;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single app.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;


    /**
     * 26 version to 27 add saas app id
     */

    public static final String SQL_UPDATE_FROM_26 = Strings.format( "alter table {TABLE_NAME} add column {SAAS_APP_ID} TEXT ")
            .with("TABLE_NAME", TABLE_NAME)
            .with("SAAS_APP_ID",SAAS_APP_ID)
            .build();

}
