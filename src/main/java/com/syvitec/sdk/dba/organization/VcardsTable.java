/*
 * Defines the vcards table as string constants: the column names, the content URI and MIME types,
 * and the SQL that VcardDBProxy runs to create it, index it and add columns during upgrades. Each
 * statement is assembled once at class load by Strings.format, filling each {KEY} placeholder with
 * the value bound by the matching with call.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class VcardsTable implements BaseColumns {

    /**
     * Built from the same authority and table name that VcardDBProxy registers in its matcher, so
     * this URI is one that proxy accepts.
     */
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + GzbDatabaseProvider.AUTHORITY + "/" + VcardsTable.TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + VcardsTable.TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + VcardsTable.TABLE_NAME;

    public static final String TABLE_NAME = "vcards";
    public static final String JID = "jid";
    public static final String NICKNAME = "nickname";
    public static final String SEX = "sex";
    /**
     * The stored column name is the string signatrue. Queries and the create statement address the
     * column by this exact string, so changing it would stop them from finding the column in
     * existing databases.
     */
    public static final String SIGNATURE = "signatrue";
    public static final String COMPANYEMAIL = "companyEmail";
    public static final String WORKCELL = "workCell";
    public static final String MOBILE_SHOWMODE = "mobileShow";
    public static final String SIP_ACCOUNT = "sipAccount";
    public static final String PINYIN = "pinyin";
    public static final String SHORT_PINYIN = "short_pinyin";
    public static final String T9KEY = "t9key";
    public static final String ENG_NAME = "english_name";
    public static final String AVATAR_URL = "avatar_url";
    public static final String STATUS = "status";
    public static final String CLIENTENABLED = "clientEnabled";
    public static final String VERSION = "version";
    public static final String MAIN_VERSION = "main_version";

    /**
     * Unlike the index statements, this one has no IF NOT EXISTS, so it raises an SQL error if
     * vcards already exists; it runs only from onDoCreateDatabase. UNIQUE(jid) ON CONFLICT REPLACE
     * makes an insert for an existing jid replace that row. Because version and main_version have
     * TEXT affinity, the numeric default 0 is stored as the text 0.
     */
    public static final String SQL_CREATE_TABLE =
            Strings.format("CREATE TABLE {TABLE_NAME} ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "_count INTEGER, " +
                            "{JID} TEXT, " +
                            "{NICKNAME} TEXT, " +
                            "{SEX} TEXT, " +
                            "{SIGNATURE} TEXT, " +
                            "{COMPANYEMAIL} TEXT, " +
                            "{WORKCELL} TEXT, " +
                            "{MOBILE_SHOWMODE} TEXT, " +
                            "{SIP_ACCOUNT} TEXT, " +
                            "{PINYIN} TEXT, " +
                            "{SHORT_PINYIN} TEXT, " +
                            "{T9KEY} TEXT, " +
                            "{ENG_NAME} TEXT, " +
                            "{AVATAR_URL} TEXT, " +
                            "{STATUS} TEXT, " +
                            "{CLIENTENABLED} INTEGER DEFAULT 1, " +
                            "{VERSION} TEXT DEFAULT 0, " +
                            "{MAIN_VERSION} TEXT DEFAULT 0, " +
                            "UNIQUE({JID}) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("JID", JID)
                    .with("NICKNAME", NICKNAME)
                    .with("SEX", SEX)
                    .with("SIGNATURE", SIGNATURE)
                    .with("COMPANYEMAIL", COMPANYEMAIL)
                    .with("WORKCELL", WORKCELL)
                    .with("MOBILE_SHOWMODE", MOBILE_SHOWMODE)
                    .with("SIP_ACCOUNT", SIP_ACCOUNT)
                    .with("PINYIN", PINYIN)
                    .with("SHORT_PINYIN", SHORT_PINYIN)
                    .with("T9KEY", T9KEY)
                    .with("ENG_NAME", ENG_NAME)
                    .with("AVATAR_URL", AVATAR_URL)
                    .with("STATUS", STATUS)
                    .with("CLIENTENABLED", CLIENTENABLED)
                    .with("VERSION", VERSION)
                    .with("MAIN_VERSION", MAIN_VERSION)
                    .build();

    /**
     * Indexes sipAccount here and workCell below as two separate single-column indexes. IF NOT
     * EXISTS lets them be rerun without error.
     */
    public static final String SQL_INDEX_SIPACCOUNT =
            Strings.format("CREATE INDEX IF NOT EXISTS index_vcard_sipaccount ON {TABLE_NAME}({SIP_ACCOUNT});")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("SIP_ACCOUNT", SIP_ACCOUNT)
                    .build();

    public static final String SQL_INDEX_WORKCELL =
            Strings.format("CREATE INDEX IF NOT EXISTS index_vcard_workcell ON {TABLE_NAME}({WORKCELL});")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("WORKCELL", WORKCELL)
                    .build();

    /**
     * Adds status to databases created before the column existed, and existing rows get NULL.
     * VcardDBProxy runs this only after checking that the column is absent.
     */
    public static final String SQL_UPDATE_FROM_13_add_status =
            Strings.format("ALTER TABLE {TABLE_NAME} ADD COLUMN {STATUS} TEXT;")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("STATUS", STATUS)
                    .build();

    /**
     * SQL keywords are case-insensitive, so the lower-case form is equivalent. Existing rows take
     * the default 1, matching new rows from the create statement.
     */
    public static final String SQL_UPDATE_FROM_29_add_clientEnabled =
            Strings.format("alter table {TABLE_NAME} add column {CLIENTENABLED} INTEGER DEFAULT 1;")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("CLIENTENABLED", CLIENTENABLED)
                    .build();
}
