/*
 * Defines the publicAccounts table for PublicAccountDBProxy: its name, MIME types, content URI and
 * column names, the full CREATE TABLE statement for new databases, and one ALTER TABLE statement
 * per upgrade step that adds a single column. The DDL already contains every column those steps
 * add, so on a freshly created table the existence checks in the proxy would skip each ALTER.
 */
package com.syvitec.sdk.dba.publicaccount;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class PublicAccountTable implements BaseColumns {

	public static final String TABLE_NAME = "publicAccounts";
	
	@Deprecated
	public static final String DEFAULT_SORT_ORDER = _ID + " desc";//For Query
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
			+ TABLE_NAME;
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
			+ TABLE_NAME;

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);
	
	
	/**
	 * Unique key: with ON CONFLICT REPLACE in SQL_CREATE_TABLE, inserting a jid that already
	 * exists deletes the old row and inserts the new one under a new _id unless one is supplied.
	 */
	public static final String JID = "jid";
	
	public static final String NAME = "name";
	
	public static final String DESCRIPTION = "description";
	
	public static final String ICON_URL = "icon_url";
	
	public static final String CREATIONDATE = "creation_date";
	
	public static final String MODIFICATIONDATE = "modification_date";
	
	public static final String TYPE = "type";
	
	public static final String PINYIN = "pinyin";
	
	public static final String SHORT_PINYIN = "short_pinyin";
	
	public static final String ISINTERACTIVE = "isInteractive";
	
	public static final String ISPRESENCEENABLED = "isPresenceEnabled";
	
	public static final String ISSUBSCRIBEENABLED = "isSubscribeEnabled";
	
	public static final String ISSHAREENABLED = "isShareEnabled";
	
	public static final String ISCOMPELETED = "isCompeleted";
	
	public static final String ADMIN_JIDS = "admin_jids";
	
	public static final String STATUS = "status";
	
	public static final String STATUS_UPDATE_TIME = "status_update_time";
	
	public static final String TENEMENT_ID = "tenement_id";
	
	/**
	 * Both support_associate and call_num default to an empty string rather than NULL, in the DDL
	 * and in their upgrade statements alike.
	 */
	public static final String SUPPORTASSOCIATE = "support_associate";
	public static final String CALL_NUM = "call_num";
	/** BEGIN: The below strings is used for DB creating */
	public static final String SQL_CREATE_TABLE = 
			"create table "+TABLE_NAME+"("
					+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
					+_COUNT+" INTEGER, "
					+JID+" TEXT,"
					+NAME+" TEXT,"
					+DESCRIPTION+" TEXT,"
					+ICON_URL+" TEXT,"
					+CREATIONDATE+" TEXT,"
					+MODIFICATIONDATE+" TEXT,"
					+TYPE+" TEXT,"
					+PINYIN+" TEXT,"
					+SHORT_PINYIN+" TEXT,"
					+ISINTERACTIVE+" INTEGER DEFAULT 0,"
					+ISPRESENCEENABLED+" INTEGER DEFAULT 0,"
					+ISSUBSCRIBEENABLED+" INTEGER DEFAULT 0,"
					+ISSHAREENABLED+" INTEGER DEFAULT 0,"
					+ISCOMPELETED+" INTEGER DEFAULT 0,"
					+ADMIN_JIDS+" TEXT,"
					+STATUS+" TEXT,"
					+STATUS_UPDATE_TIME+" TEXT,"
					+TENEMENT_ID+" TEXT,"
					+SUPPORTASSOCIATE+" TEXT DEFAULT '',"
					+ CALL_NUM+" TEXT DEFAULT '', "
					+"UNIQUE("+JID+") ON CONFLICT REPLACE);";

	/**
	 * Strings.format replaces each {KEY} placeholder with the value given to with, so this builds
	 * "alter table publicAccounts add column isSubscribeEnabled TEXT;".
	 */
	public static final String SQL_UPDATE_FROM_2 = Strings.format(
			"alter table {TABLE_NAME} add column {ISSUBSCRIBEENABLED} " + "TEXT;")
			.with("TABLE_NAME", TABLE_NAME)
			.with("ISSUBSCRIBEENABLED", ISSUBSCRIBEENABLED).build();
	
	public static final String SQL_UPDATE_FROM_5 = Strings.format(
			"alter table {TABLE_NAME} add column {ISSHAREENABLED} " + "INTEGER DEFAULT 0;")
			.with("TABLE_NAME", TABLE_NAME)
			.with("ISSHAREENABLED", ISSHAREENABLED).build();
	
	public static final String SQL_UPDATE_FROM_12 = Strings.format(
			"alter table {TABLE_NAME} add column {SUPPORTASSOCIATE} " + "TEXT DEFAULT '';")
			.with("TABLE_NAME", TABLE_NAME)
			.with("SUPPORTASSOCIATE", SUPPORTASSOCIATE).build();
	/**
	 * Same pattern, building "alter table publicAccounts add column call_num TEXT DEFAULT '';", so
	 * existing rows read an empty string, matching what new tables get by default.
	 */
	public static final String SQL_UPDATE_FROM_15 = Strings.format(
			"alter table {TABLE_NAME} add column {CALL_NUM} " + "TEXT DEFAULT '';")
			.with("TABLE_NAME", TABLE_NAME)
			.with("CALL_NUM", CALL_NUM).build();

}
