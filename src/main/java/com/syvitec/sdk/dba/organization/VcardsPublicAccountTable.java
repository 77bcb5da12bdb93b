/*
 * Holds the name, column names, content URI, MIME types and create statement for a table that
 * links a vcard JID to a public-account JID.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

public class VcardsPublicAccountTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + GzbDatabaseProvider.AUTHORITY + "/" + VcardsPublicAccountTable.TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + VcardsPublicAccountTable.TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + VcardsPublicAccountTable.TABLE_NAME;

    public static final String TABLE_NAME = "vcards_publicaccount";
    public static final String VCARD_JID = "vcard_jid";
    public static final String PUBLICACCOUNT_JID = "publicaccount_jid";

    /**
     * IF NOT EXISTS lets both the create path and the 18-to-19 upgrade run this statement. UNIQUE
     * on vcard_jid with ON CONFLICT REPLACE means a second row with the same vcard_jid deletes the
     * earlier row, so each vcard maps to at most one public account.
     */
    public static final String SQL_CREATE_TABLE =
            Strings.format("CREATE TABLE IF NOT EXISTS {TABLE_NAME} ( " +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "_count INTEGER, " +
                            "{VCARD_JID} TEXT, " +
                            "{PUBLICACCOUNT_JID} TEXT, " +
                            "UNIQUE({VCARD_JID}) ON CONFLICT REPLACE);")
                    .with("TABLE_NAME", TABLE_NAME)
                    .with("VCARD_JID", VCARD_JID)
                    .with("PUBLICACCOUNT_JID", PUBLICACCOUNT_JID)
                    .build();


}
