/*
 * Declares the localcontact table: its name, column names, content types, the content URI and the
 * CREATE TABLE statement that LocalContactHelper reads and writes against. The helper's bulk
 * insert and updates notify observers on CONTENT_URI.
 */
package com.syvitec.sdk.dba.localcontact;

import android.net.Uri;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class LocalContactTable {
    public static final String TABLE_NAME = "localcontact";
    public static final String CONTACTID = "contact_id";
    public static final String JID = "jid";
    public static final String NAME = "name";
    public static final String PINYIN = "pinyin";
    public static final String SHORTPINYIN = "short_pinyin";
    /**
     * Holds the T9 key of the short pinyin and of the full pinyin, joined by a comma.
     */
    public static final String T9KEY = "t9key";
    public static final String PHONENUM = "phonenum";
    public static final String ISRESGITERED = "isRegistered";
    public static final String RELATIONSHIP = "relationship";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
    /**
     * Built from the provider's AUTHORITY plus the table name, and used as the change-notification
     * uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GzbDatabaseProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Each {KEY} placeholder is replaced by the matching constant, so renaming a column constant
     * renames it here too. UNIQUE(jid) ON CONFLICT REPLACE makes an insert or update that brings
     * an existing jid delete the older row. isRegistered and relationship default to 0 when not
     * supplied.
     */
    public static final String SQL_CREATE_TABLE = Strings.format("CREATE TABLE {TABLE_NAME} ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_count INTEGER, "
                    + "{CONTACTID} TEXT, "
                    + "{JID} TEXT, "
                    + "{NAME} TEXT, "
                    + "{PINYIN} TEXT, "
                    + "{SHORTPINYIN} TEXT, "
                    + "{T9KEY} TEXT, "
                    + "{PHONENUM} TEXT, "
                    + "{ISRESGITERED} INTEGER DEFAULT 0, {RELATIONSHIP} INTEGER DEFAULT 0, "
                    + "UNIQUE({JID}) ON CONFLICT REPLACE"
                    + ");")
            .with("TABLE_NAME", TABLE_NAME)
            .with("CONTACTID", CONTACTID)
            .with("JID", JID)
            .with("NAME", NAME)
            .with("PINYIN", PINYIN)
            .with("SHORTPINYIN", SHORTPINYIN)
            .with("T9KEY", T9KEY)
            .with("PHONENUM", PHONENUM)
            .with("ISRESGITERED", ISRESGITERED)
            .with("RELATIONSHIP", RELATIONSHIP)
            .build();
}
