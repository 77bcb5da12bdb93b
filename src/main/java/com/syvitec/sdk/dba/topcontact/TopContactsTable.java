package com.syvitec.sdk.dba.topcontact;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;

/**
 * Column names and uris for the top contacts table, which keeps one row per jid.
 */
public class TopContactsTable implements BaseColumns {

	/**
	 * Name of this table.
	 */
	public static final String TABLE_NAME = "topContacts";

	public static final String JID = "jid";

	/**
	 * ON CONFLICT REPLACE makes an insert of an existing jid delete the old row and add a new one,
	 * so its _id changes rather than the row being updated in place.
	 */
	public static final String SQL_CREATE_TABLE = "create table " + TABLE_NAME + "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			_COUNT + " INTEGER, " +
			JID + " TEXT, " +

			"UNIQUE(" + JID + ") ON CONFLICT REPLACE" +

			");";

	/**
	 * The content:// style URL for this table.
	 */
	public static final Uri	    CONTENT_URI	  = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + '/' + TABLE_NAME);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of top contacts.
	 */
	public static final String CONTENT_TYPE	  = "vnd.android.cursor.dir/" + TABLE_NAME;

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single top contact.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

}
