/*
 * Defines the positions table: its column names, the content URI and MIME types used by the proxy,
 * and SQL to create the table, index the JID column and add the icon column on upgrade. Each SQL
 * string fills {NAME} placeholders from the column constants through Strings.format, so renaming a
 * constant changes the generated SQL with it.
 */
package com.syvitec.sdk.dba.organization;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class PositionsTable implements BaseColumns {
	
	public static final String TABLE_NAME = "positions";

    public static final String TID        = "tid";
 
    public static final String JID        = "jid";
    
    public static final String ORG       = "org";
    
    public static final String ICON      = "icon";
    
    public static final String ORGUNIT   = "orgunit";
    
    public static final String POSITION  = "position"; 

    public static final String TELEPHONE = "telephone";
    
    public static final String EXTPHONE  = "extphone";
    
    public static final String WORKEMAIL = "workemail";
    
    public static final String JOBNUMBER = "jobnumber"; 
    
    public static final String STATUS    = "status";

	/**
	 * PositionsHelper notifies observers on this base URI after inserts; the proxy's matcher
	 * registers its /# and /all child paths.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
            + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
            + TABLE_NAME;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
            + TABLE_NAME;
	
	/**
	 * tid and jid are NOT NULL. UNIQUE(tid, jid) ON CONFLICT REPLACE makes a second insert of the
	 * same pair delete the old row and write a new one with a fresh _id, so each user has at most
	 * one row per tenant.
	 */
	public static final String SQL_CREATE_TABLE =
			Strings.format("CREATE TABLE {TABLE_NAME} ("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " _count INTEGER,"
					+ " {TID} TEXT NOT NULL,"
					+ "{JID} TEXT NOT NULL,"
					+ "{ORG} TEXT,"
					+ " {ICON} TEXT,"
					+ " {ORGUNIT} TEXT,"
                    + " {POSITION} TEXT,"
					+ " {TELEPHONE} TEXT,"
					+ " {EXTPHONE} TEXT,"
					+ " {WORKEMAIL} TEXT,"
                    + " {JOBNUMBER} TEXT,"
					+ " {STATUS} TEXT,"
                    + " UNIQUE({TID},{JID}) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("TID", TID)
                    .with("JID", JID)
                    .with("ORG", ORG)
                    .with("ICON", ICON)
                    .with("ORGUNIT", ORGUNIT)
                    .with("POSITION", POSITION)
                    .with("TELEPHONE", TELEPHONE)
                    .with("EXTPHONE", EXTPHONE)
                    .with("WORKEMAIL", WORKEMAIL)
                    .with("JOBNUMBER", JOBNUMBER)
                    .with("STATUS", STATUS).build();

    /**
     * IF NOT EXISTS lets the statement run again without error; the index serves the jid = ?
     * filters used in PositionsHelper.
     */
    public static final String SQL_INDEX_JID = Strings.format("CREATE INDEX IF NOT EXISTS index_position_jid ON {TABLE_NAME}({JID});")
            .with("TABLE_NAME", TABLE_NAME).with("JID", JID).build();

	/**
	 * Run by the proxy's version 2 upgrade only after it confirms icon is absent; existing rows
	 * get null in the new column.
	 */
	public static final String SQL_UPDATE_FROM_1 = Strings
			.format("alter table {TABLE_NAME} add column {ICON} TEXT;")
			.with("TABLE_NAME", TABLE_NAME).with("ICON", ICON).build();
}
