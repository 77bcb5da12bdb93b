/*
 * Holds the column names, content URI, MIME types and CREATE statement for the contactexts table,
 * which stores an optional value and display mode for each tid, jid and extid triple.
 */
package com.syvitec.sdk.dba.organization;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class ContactExtsTable implements BaseColumns {
	public final static String TABLE_NAME = "contactexts";
	public static final Uri CONTENT_URI = 
			Uri.parse("content://"+ GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"+TABLE_NAME;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"+TABLE_NAME;

	public final static String TID = "tid";
	public final static String JID = "jid";
	public final static String EXTID = "extid";
	public final static String VALUE = "value";
	public final static String SHOWMODE = "showmode";

	/**
	 * Strings.format swaps each {NAME} placeholder for the string given to with(), so "{TID} TEXT
	 * NOT NULL" becomes "tid TEXT NOT NULL". The UNIQUE clause with ON CONFLICT REPLACE means that
	 * a second insert of the same tid, jid and extid removes the old row and keeps the new one.
	 */
	public final static String SQL_CREATE_TABLE = 
			Strings.format("CREATE TABLE {TABLE_NAME} ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _count INTEGER, " +
							"{TID} TEXT NOT NULL, " +
							"{JID} TEXT NOT NULL, " +
							"{EXTID} TEXT NOT NULL, " +
							"{VALUE} TEXT, " +
							"{SHOWMODE} TEXT, " +
							"UNIQUE({TID},{JID},{EXTID}) ON CONFLICT REPLACE);")
					.with("TABLE_NAME", TABLE_NAME)
					.with("TID", TID)
					.with("JID", JID)
					.with("EXTID", EXTID)
					.with("VALUE", VALUE)
					.with("SHOWMODE", SHOWMODE)
					.build();

}
