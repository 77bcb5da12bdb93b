/*
 * Defines the department table's name, column names, content URI and MIME types. It also holds the
 * SQL that creates the table and its tenant index, which DepartmentsHelper relies on.
 */
package com.syvitec.sdk.dba.organization;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class DepartmentsTable implements BaseColumns {

    public static final String TABLE_NAME = "department";
    public static final String ID = "id";
    public static final String TID = "tid";
    public static final String PARENTID = "parentID";
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String SORTNUM = "sortnum";
    public static final String COUNT = "count";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/department";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/department";

    /**
     * UNIQUE(id) ON CONFLICT REPLACE makes any insert with an existing id replace that row.
     * version defaults to 0, and sortnum and count default to 0.
     */
    static public final String SQL_CREATE_TABLE = Strings.format("CREATE TABLE {TABLE_NAME} ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, {ID} TEXT NOT NULL, {TID} TEXT, {PARENTID} TEXT, {NAME} TEXT, {VERSION} TEXT DEFAULT 0, {SORTNUM} INTEGER DEFAULT 0, {COUNT} INTEGER DEFAULT 0, UNIQUE({ID}) ON CONFLICT REPLACE);")
            .with("TABLE_NAME", TABLE_NAME)
            .with("ID", ID)
            .with("TID", TID)
            .with("PARENTID", PARENTID)
            .with("NAME", NAME)
            .with("VERSION", VERSION)
            .with("SORTNUM", SORTNUM)
            .with("COUNT", COUNT)
            .build();

    /**
     * Indexes tid, which is the filter column for tenant lookups and deletes.
     */
    public static final String SQL_INDEX_TID = Strings.format("CREATE INDEX IF NOT EXISTS index_depart_tid ON {TABLE_NAME}({TID});")
            .with("TABLE_NAME", TABLE_NAME)
            .with("TID", TID)
            .build();
}
