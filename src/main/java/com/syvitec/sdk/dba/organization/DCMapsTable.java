/*
 * Defines the dcmap table's name, content URI, MIME types and columns, plus the SQL that
 * DCMapsDBProxy runs to create the table and its jid/gid index.
 */
package com.syvitec.sdk.dba.organization;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class DCMapsTable implements BaseColumns {
	public final static String TABLE_NAME = "dcmap";
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
			+ TABLE_NAME;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
			+ TABLE_NAME;

	public final static String TID = "tid";
	public final static String JID = "jid";
	public final static String GID = "gid";
	public final static String SORTNUM = "sortnum";

	/**
	 * Uniqueness covers only gid and jid, so a user has at most one row per department and a
	 * re-insert replaces it. The tid is stored on each row but is not part of the key. An insert
	 * that leaves out sortnum gets 0.
	 */
	public final static String SQL_CREATE_TABLE = Strings
			.format("CREATE TABLE {TABLE_NAME} ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, "
					+ "{TID} TEXT NOT NULL, "
					+ "{JID} TEXT NOT NULL, "
					+ "{GID} TEXT NOT NULL, "
					+ "{SORTNUM} INTEGER DEFAULT 0, "
					+ " UNIQUE({GID},{JID}) ON CONFLICT REPLACE);")
			.with("TABLE_NAME", TABLE_NAME).with("TID", TID).with("JID", JID)
			.with("GID", GID).with("SORTNUM", SORTNUM).build();

	/**
	 * The index leads with jid, so queries filtering on jid alone can use it. IF NOT EXISTS lets
	 * the statement run again without error.
	 */
	public final static String SQL_INDEX_JID_GID = Strings
			.format("CREATE INDEX IF NOT EXISTS index_dcmap_jid_gid ON {TABLE_NAME}({JID},{GID});")
			.with("TABLE_NAME", TABLE_NAME).with("JID", JID).with("GID", GID)
			.build();
}
