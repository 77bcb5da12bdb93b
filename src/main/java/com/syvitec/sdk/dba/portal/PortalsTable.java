/*
 * Holds the table name, MIME types, content URI, column names and CREATE TABLE statement for the
 * portals table that PortalDBProxy creates.
 */
package com.syvitec.sdk.dba.portal;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

public class PortalsTable implements BaseColumns {
	public static final String TABLE_NAME = "protals";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
			+ TABLE_NAME;
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
			+ TABLE_NAME;

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
	
	/**
	 * Unique key: with ON CONFLICT REPLACE in the DDL, inserting an existing content_id deletes
	 * the old row and inserts the new one under a new _id unless one is supplied.
	 */
	public static final String CONTENT_ID = "content_id";
	
	public static final String CONTENT_CATEGORY = "content_category";

	/** BEGIN: The below strings is used for DB creating */
	public static final String SQL_CREATE_TABLE = 
		"create table "+TABLE_NAME+"("
				+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+_COUNT+" INTEGER, "
				+CONTENT_ID+" TEXT NOT NULL,"
				+CONTENT_CATEGORY+" INTEGER NOT NULL,"
				+"  UNIQUE("+CONTENT_ID+") ON CONFLICT REPLACE);";

}
