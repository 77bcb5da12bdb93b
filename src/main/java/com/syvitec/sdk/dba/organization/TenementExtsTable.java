/*
 * Holds the deprecated tenementexts table's column names, content URI, MIME types and CREATE
 * statement, built by filling placeholders from the constants.
 */
package com.syvitec.sdk.dba.organization;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

@Deprecated
public class TenementExtsTable implements BaseColumns {
	
	public static final String TABLE_NAME = "tenementexts";

    public static final String TID = "tid";

    public static final String EXTID = "extid";
    
    public static final String DN = "dn";
    
    public static final String CATEGORY = "category";
    
    public static final String SORT = "sort";

	public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
            + TABLE_NAME;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
            + TABLE_NAME;
	
	/**
	 * tid and extid are required and unique as a pair, and ON CONFLICT REPLACE swaps a duplicate
	 * pair's row for the new one instead of failing. sort is the one INTEGER column besides _id
	 * and _count.
	 */
	public static final String SQL_CREATE_TABLE =
			Strings.format("CREATE TABLE {TABLE_NAME} ("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " _count INTEGER,"
					+ " {TID} TEXT NOT NULL,"
					+ " {EXTID} TEXT NOT NULL,"
					+ " {DN} TEXT,"
					+ " {CATEGORY} TEXT,"
					+ " {SORT} INTEGER,"
					+ " UNIQUE({TID},{EXTID}) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("TID", TID)
                    .with("EXTID", EXTID)
                    .with("DN", DN)
                    .with("CATEGORY", CATEGORY)
                    .with("SORT", SORT).build();
}
