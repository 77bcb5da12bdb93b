/*
 * Mirrors the phone numbers of the Android system address book into the localcontact table of the
 * SQLCipher database, serves lookups from that table, and writes contacts back into the address
 * book. saveContactsToDB empties the table. It then reads one entry per non-empty phone row
 * through getAllContacts and createLocalContact, and stores them with bulkInsert in one DBHelper
 * transaction. Each row carries pinyin, short pinyin and a T9 key so that the search methods can
 * match it. bulkInsert and the three update methods notify LocalContactTable.CONTENT_URI so that
 * observers reload. The insert and add methods go the other way, creating or changing system
 * contacts through ContactsContract.
 */
package com.syvitec.sdk.dba.localcontact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.ChineseHelper;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.T9Utils;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class LocalContactHelper {

    private static final String TAG = "LocalContactHelper";

    /**
     * Builds one row from item and hands it to db.insert. It returns 1 when both db and item are
     * non-null and 0 otherwise, so bulkInsert can sum the results. Because jid is unique with
     * REPLACE in the table, a second item with the same jid replaces the earlier row instead of
     * adding one.
     */
    public static int insert(SQLiteDatabase db, LocalContact item) {
        int index = 0;
        if (db != null && item != null) {
            ContentValues values = new ContentValues(16);
            values.put(LocalContactTable.CONTACTID, item.getConcactId());
            values.put(LocalContactTable.JID, item.getJid());
            values.put(LocalContactTable.NAME, item.getName());
            values.put(LocalContactTable.PINYIN, item.getPinYin());
            values.put(LocalContactTable.SHORTPINYIN, item.getShortPinYin());
            // Stores the short-pinyin key and the full-pinyin key joined by a comma, so one
            // contains-match LIKE in searchLocalContactByT9Key can hit either form. Pinyin values
            // built by createLocalContact are defaulted to empty rather than null.
            values.put(LocalContactTable.T9KEY, T9Utils.convertPinyinToT9Key(item.getShortPinYin())
                    + "," + T9Utils.convertPinyinToT9Key(item.getPinYin()));
            values.put(LocalContactTable.PHONENUM, item.getPhoneNum());
            // getLocalContactsFromDB reads this back as registered only when the stored value is
            // exactly 1.
            values.put(LocalContactTable.ISRESGITERED, item.isRegistered());
            values.put(LocalContactTable.RELATIONSHIP, item.getRelationShip());
            db.insert(LocalContactTable.TABLE_NAME, null, values);
            index++;
        }
        return index;
    }


    /**
     * Writes all contacts in one transaction and returns how many items were inserted. It returns
     * -1 if any exception escaped; in that case endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back. A null list throws inside the
     * try and also yields -1. An empty list returns 0, which still counts as success.
     */
    public static int bulkInsert(Context context, List<LocalContact> localContacts) {
        int ret = 0;

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (LocalContact item : localContacts) {
                ret += insert(db, item);
            }
            // Reached only after every insert returned. Without this call, endTransaction would
            // roll back every row.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            ret = -1;
            Logger.e(TAG, "#bulkInsert Localcontact", e);
        } finally {
            DBHelper.endTransaction();
        }

        // Observers of CONTENT_URI are notified only after a committed batch, including an empty
        // one.
        if (ret >= 0) {
            context.getContentResolver().notifyChange(LocalContactTable.CONTENT_URI, null);
        }

        return ret;
    }

    /**
     * Rebuilds the table from the system address book and returns true when bulkInsert committed.
     * A SecurityException, which Android raises when reading contacts is not permitted, is caught
     * and gives false. By then cleanAllLocalContact has already emptied the table.
     */
    public static boolean saveContactsToDB(Context context) {
        boolean ret = false;
        try {
            cleanAllLocalContact();
            long start = System.currentTimeMillis();
            List<LocalContact> local_contacts = getAllContacts(context);
            int insert_ret = bulkInsert(context, local_contacts);
            Logger.d(TAG, "save to table LocalContacts spand time : "
                    + (System.currentTimeMillis() - start)
                    + " ms, ret:" + insert_ret);
            // Zero inserted rows still gives true; only -1 from bulkInsert means failure.
            ret = insert_ret >= 0;
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Deletes every row without notifying CONTENT_URI. When this is called from saveContactsToDB,
     * the notification comes from the following bulkInsert.
     */
    public static void cleanAllLocalContact() {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            db.delete(LocalContactTable.TABLE_NAME, null, null);
        }
    }

    /**
     * Reads every phone data row from the system provider and builds one LocalContact per row that
     * has a non-empty number. A person with two numbers therefore yields two entries, each with
     * its own jid. Returns an immutable empty list if the provider gives no cursor; otherwise it
     * returns a new ArrayList sized to the row count.
     */
    public static List<LocalContact> getAllContacts(Context context) {
        long start = System.currentTimeMillis();
        List<LocalContact> localContacts = Collections.emptyList();
        String columns[] = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };

        Cursor phoneCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
                null, null, null);

        if (phoneCursor != null) {
            Logger.d(TAG, "phoneCursor.getCount: " + phoneCursor.getCount());
            localContacts = new ArrayList<>(phoneCursor.getCount());

            int nPhoneIdx = phoneCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nNameIdx = phoneCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int nIdIdx = phoneCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            while (phoneCursor.moveToNext()) {
                String strPhoneNumber = phoneCursor.getString(nPhoneIdx);
                if (!TextUtils.isEmpty(strPhoneNumber)) {
                    String strName = phoneCursor.getString(nNameIdx);
                    String strContactId = phoneCursor.getString(nIdIdx);
                    // Numbers are normalised before createLocalContact uses them. Both the stored
                    // phonenum and the jid therefore carry the normalised form, which the
                    // by-number lookups and updates must match exactly.
                    strPhoneNumber = PhoneUtils.replaceSpecialNum(strPhoneNumber);
                    LocalContact contact = createLocalContact(strContactId, strName,
                            strPhoneNumber);
                    localContacts.add(contact);
                }
            }
            phoneCursor.close();
        }

        Logger.d(TAG, "load system Contacts is expend time : "
                + (System.currentTimeMillis() - start) + " ms");
        return localContacts;
    }

    /**
     * Concatenates the VERSION value of every raw contact, with no separator, in the order the
     * provider returns them. For the same row order the string changes whenever any version
     * changes: a new value of equal length differs in place, and one of a different length changes
     * the total length. Adding or removing a raw contact changes the length too. No cursor or no
     * rows gives an empty string.
     */
    public static String getSystemContactVersion(Context context) {
        StringBuffer local_verion = new StringBuffer("");
        String[] PROJECTION = {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.VERSION
        };

        Cursor contactsCursor = context.getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION,
                        null, null, null);
        while (contactsCursor != null && contactsCursor.moveToNext()) {
            // Index 1 is VERSION because of the projection order above, so reordering PROJECTION
            // needs this index changed as well.
            local_verion.append(contactsCursor.getString(1));
        }

        if (contactsCursor != null) {
            contactsCursor.close();
        }

        return local_verion.toString();
    }

    /**
     * Derives the stored fields for one phone row. The jid is the contact id followed by the
     * number; for example, id "12" and number "5551234" give "125551234". This keeps two numbers
     * of one person as separate rows under the unique jid. Null pinyin results become empty
     * strings.
     */
    private static LocalContact createLocalContact(String id, String name, String num) {
        LocalContact contact = new LocalContact(id + "", name);
        String chineseToEng = ChineseHelper.hanziToPinyin(name);
        String chineseToEng_s = ChineseHelper.hanziToShortPinyin(name);
        chineseToEng = chineseToEng == null ? "" : chineseToEng;
        chineseToEng_s = chineseToEng_s == null ? "" : chineseToEng_s;

        contact.setConcactId(id);
        contact.setJID(id + num);
        contact.setName(name);
        contact.setPinYin(chineseToEng);
        contact.setShortPinYin(chineseToEng_s);
        contact.setPhoneNum(num);

        return contact;
    }

    /**
     * Loads every stored row into a new LocalContact, sorted by full pinyin with case ignored.
     * contact_id and relationship are not read. An empty table gives an empty list.
     */
    public static List<LocalContact> getLocalContactsFromDB() {
        List<LocalContact> localContacts = new ArrayList<LocalContact>();
        String columns[] = new String[]{"_id", LocalContactTable.JID,
                LocalContactTable.NAME, LocalContactTable.PHONENUM,
                LocalContactTable.PINYIN, LocalContactTable.SHORTPINYIN,
                LocalContactTable.ISRESGITERED};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, null, null,
                null, null, LocalContactTable.PINYIN + " COLLATE NOCASE ASC;");
        if (cursor != null) {
            long nRowId;
            String strJid;
            String strName;
            String strPhoneNum;
            String strPinYin;
            String strShortPinYin;
            int nResRegistered;

            int nRowIdx = cursor.getColumnIndex("_id");
            int nJidIdx = cursor.getColumnIndex(LocalContactTable.JID);
            int nNameIdx = cursor.getColumnIndex(LocalContactTable.NAME);
            int nPhoneNumIdx = cursor.getColumnIndex(LocalContactTable.PHONENUM);
            int nPinYinIdx = cursor.getColumnIndex(LocalContactTable.PINYIN);
            int nShortPinYinIdx = cursor.getColumnIndex(LocalContactTable.SHORTPINYIN);
            int nResRegisteredIdx = cursor.getColumnIndex(LocalContactTable.ISRESGITERED);

            while (cursor.moveToNext()) {
                strPhoneNum = cursor.getString(nPhoneNumIdx);
                nRowId = cursor.getLong(nRowIdx);
                strJid = cursor.getString(nJidIdx);
                strName = cursor.getString(nNameIdx);
                strPinYin = cursor.getString(nPinYinIdx);
                strShortPinYin = cursor.getString(nShortPinYinIdx);
                nResRegistered = cursor.getInt(nResRegisteredIdx);

                LocalContact localContact = new LocalContact(strJid);
                localContact.setRowId(nRowId);
                localContact.setJID(strJid);
                localContact.setName(strName);
                localContact.setPhoneNum(strPhoneNum);
                localContact.setPinYin(strPinYin);
                localContact.setShortPinYin(strShortPinYin);
                // Only the exact value 1 counts as registered; any other stored number reads as
                // false.
                localContact.setRegistered(nResRegistered == 1);

                localContacts.add(localContact);
            }
            cursor.close();
        }

        return localContacts;
    }

    /**
     * Returns, in table order, the stored numbers that PhoneUtils.isMobileNumber accepts, each
     * passed through replaceSpecialNum again. Duplicates are kept when several rows share a
     * number.
     */
    public static List<String> getLocalContactPhoneNumsFromDB() {
        List<String> localPhoneNum = new ArrayList<String>();
        String columns[] = new String[]{LocalContactTable.PHONENUM};
        String phoneNum = null;

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, null,
                null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            phoneNum = cursor.getString(cursor
                    .getColumnIndex(LocalContactTable.PHONENUM));
            if (PhoneUtils.isMobileNumber(phoneNum)) {
                phoneNum = PhoneUtils.replaceSpecialNum(phoneNum);
                localPhoneNum.add(phoneNum);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return localPhoneNum;
    }

    /**
     * Sets jid on every row whose phonenum equals phoneNum exactly, so phoneNum must be in the
     * normalised form written by getAllContacts. Because jid is unique with REPLACE, SQLite
     * deletes conflicting rows when several rows share the number or another row already holds
     * jid. Only one row with that jid remains. Observers are notified even when no row matched.
     */
    public static void updateJidWithPhoneNum(Context context, String phoneNum,
                                             String jid) {
        ContentValues values = new ContentValues();
        String selection = LocalContactTable.PHONENUM + "=?";
        String[] selectionArgs = {phoneNum};
        values.put(LocalContactTable.JID, jid);

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(LocalContactTable.TABLE_NAME, values, selection, selectionArgs);
        context.getContentResolver().notifyChange(LocalContactTable.CONTENT_URI,
                null);
    }

    /**
     * Uses the same exact phonenum match as updateJidWithPhoneNum. Every matching row gets
     * nRelationShip, and observers are notified even when nothing changed.
     */
    public static void updateRelationShipWithPhoneNum(Context context, String phoneNum,
                                                      int nRelationShip) {
        ContentValues values = new ContentValues();
        String selection = LocalContactTable.PHONENUM + "=?";
        String[] selectionArgs = {phoneNum};
        values.put(LocalContactTable.RELATIONSHIP, nRelationShip);

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(LocalContactTable.TABLE_NAME, values, selection, selectionArgs);
        context.getContentResolver().notifyChange(LocalContactTable.CONTENT_URI,
                null);
    }

    /**
     * Writes nIsRes to every row with this exact phonenum; getLocalContactsFromDB treats only 1 as
     * registered.
     */
    public static void updateRegistered(Context context, String phoneNum, int nIsRes) {
        ContentValues values = new ContentValues();
        String selection = LocalContactTable.PHONENUM + "=?";
        String[] selectionArgs = {phoneNum};
        values.put(LocalContactTable.ISRESGITERED, nIsRes);

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(LocalContactTable.TABLE_NAME, values, selection, selectionArgs);
        context.getContentResolver().notifyChange(LocalContactTable.CONTENT_URI,
                null);
    }

    /**
     * Matches the argument against both jid and contact_id, so either a stored jid or a system
     * contact id finds the row. When several rows match, the loop keeps the name from the last row
     * the cursor returns. No match gives an empty string.
     */
    public static String getLocalContactNameByJid(String jid) {
        String localContactName = "";
        String columns[] = new String[]{LocalContactTable.NAME};
        String selection = LocalContactTable.JID + "=? or "
                + LocalContactTable.CONTACTID + "=?";
        String[] selectionArgs = {jid, jid};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            localContactName = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return localContactName;
    }

    // if contact num has never existed, it returns an empty string
    public static String getLocalContactNameByNum(String contactNum) {
        // Null and empty numbers return before any query. Otherwise the number must equal the
        // stored normalised phonenum exactly, and with several matches the last row's name wins.
        String localContactName = "";
        if (TextUtils.isEmpty(contactNum)) {
            return localContactName;
        }

        String columns[] = new String[]{LocalContactTable.NAME};
        String selection = LocalContactTable.PHONENUM + "=?";
        String[] selectionArgs = {contactNum};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            localContactName = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return localContactName;
    }

    /**
     * Uses the same jid-or-contact_id match as getLocalContactNameByJid. Returns the last matching
     * row's number, or an empty string when nothing matches.
     */
    public static String getLocalContactNumByJid(String jid) {
        String localContactNum = "";
        String columns[] = new String[]{LocalContactTable.PHONENUM};
        String selection = LocalContactTable.JID + "=? or "
                + LocalContactTable.CONTACTID + "=?";
        String[] selectionArgs = {jid, jid};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            localContactNum = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return localContactNum;
    }


    /**
     * Finds up to limit rows whose name contains keyword as literal text. keyword must be non-null
     * because replaceAll is called on it. The returned contacts carry jid, name, pinyin, short
     * pinyin and number, but no row id or registration flag.
     */
    public static List<LocalContact> searchLocalContactByName(String keyword, int limit) {
        List<LocalContact> localContacts = new ArrayList<LocalContact>();
        // 'M' is declared as the LIKE escape character, so the keyword's first character is
        // matched literally. Any 'M', '%' or '_' later in the keyword is prefixed with M, so it matches itself.
        String con = "M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%";

        String columns[] = new String[]{LocalContactTable.JID,
                LocalContactTable.NAME, LocalContactTable.PINYIN,
                LocalContactTable.SHORTPINYIN, LocalContactTable.PHONENUM};
        String selection = LocalContactTable.NAME + " like ? ESCAPE 'M'";
        // The leading % turns the prefix pattern into a contains-match. For keyword "a_b", con is
        // "MaM_b%" and the bound argument "%MaM_b%" matches any name containing the literal text
        // a_b.
        String[] selectionArgs = {"%" + con};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The limit becomes the SQL LIMIT clause. There is no ORDER BY, so which rows fill it
        // follows the database's own order.
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null, String.valueOf(limit));
        if (cursor != null && !cursor.isClosed()) {
            // On an empty cursor, moveToFirst leaves the position after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            String strJid;
            String strName;
            String strPhoneNum;
            String strShortPinYin;
            String strPinYin;

            while (!cursor.isAfterLast()) {
                strJid = cursor.getString(cursor.getColumnIndex(LocalContactTable.JID));
                strName = cursor.getString(cursor.getColumnIndex(LocalContactTable.NAME));
                strPhoneNum = cursor.getString(cursor.getColumnIndex(LocalContactTable.PHONENUM));
                strShortPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.SHORTPINYIN));
                strPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.PINYIN));

                LocalContact localContact = new LocalContact(strJid, strName);
                localContact.setPhoneNum(strPhoneNum);
                localContact.setPinYin(strPinYin);
                localContact.setShortPinYin(strShortPinYin);

                localContacts.add(localContact);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return localContacts;
    }

    /**
     * Uses the same literal contains-match as searchLocalContactByName, tried against both full
     * and short pinyin. The escaped pattern is bound once for each column, and up to nLimit rows
     * come back.
     */
    public static List<LocalContact> searchLocalContactByPinyin(String keyword, int nLimit) {
        List<LocalContact> localContacts = new ArrayList<LocalContact>();
        String con = "M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%";
        String columns[] = new String[]{LocalContactTable.JID,
                LocalContactTable.NAME, LocalContactTable.PINYIN,
                LocalContactTable.SHORTPINYIN, LocalContactTable.PHONENUM};
        String selection = LocalContactTable.PINYIN + " like ? ESCAPE 'M' or "
                + LocalContactTable.SHORTPINYIN + " like ? ESCAPE 'M'";

        String[] selectionArgs = {"%" + con, "%" + con};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null, String.valueOf(nLimit));
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            String strJid;
            String strName;
            String strPhoneNum;
            String strShortPinYin;
            String strPinYin;

            while (!cursor.isAfterLast()) {
                strJid = cursor.getString(cursor.getColumnIndex(LocalContactTable.JID));
                strName = cursor.getString(cursor.getColumnIndex(LocalContactTable.NAME));
                strPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.PINYIN));
                strShortPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.SHORTPINYIN));
                strPhoneNum = cursor.getString(cursor.getColumnIndex(LocalContactTable.PHONENUM));

                LocalContact localContact = new LocalContact(strJid, strName);
                localContact.setPinYin(strPinYin);
                localContact.setShortPinYin(strShortPinYin);
                localContact.setPhoneNum(strPhoneNum);

                localContacts.add(localContact);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return localContacts;
    }

    public static List<LocalContact> searchLocalContactByPhone(String keyword, int nLimit) {
        List<LocalContact> localContacts = new ArrayList<LocalContact>();
        // Contains-match on the stored number with no escape clause, so any % or _ inside keyword
        // still acts as a LIKE wildcard. For example, "555" becomes "%555%".
        keyword = "%" + keyword + "%";
        String columns[] = {LocalContactTable.JID, LocalContactTable.NAME,
                LocalContactTable.PHONENUM, LocalContactTable.PINYIN,
                LocalContactTable.SHORTPINYIN};
        String selection = LocalContactTable.PHONENUM + " like ?";
        String[] selectionArgs = {keyword};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null, String.valueOf(nLimit));
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            String strJid;
            String strName;
            String strPhoneNum;
            String strPinYin;
            String strShortPinYin;

            while (!cursor.isAfterLast()) {
                strJid = cursor.getString(cursor.getColumnIndex(LocalContactTable.JID));
                strName = cursor.getString(cursor.getColumnIndex(LocalContactTable.NAME));
                strPhoneNum = cursor.getString(cursor.getColumnIndex(LocalContactTable.PHONENUM));
                strPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.PINYIN));
                strShortPinYin = cursor.getString(cursor.getColumnIndex(LocalContactTable.SHORTPINYIN));

                LocalContact localContact = new LocalContact(strJid, strName);
                localContact.setPhoneNum(strPhoneNum);
                localContact.setPinYin(strPinYin);
                localContact.setShortPinYin(strShortPinYin);

                localContacts.add(localContact);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return localContacts;
    }

    /**
     * Matches the T9 key column, which holds the short key and the full key joined by a comma, so
     * a hit in either part returns the row. Results carry no phone number because that column is
     * not selected.
     */
    public static List<LocalContact> searchLocalContactByT9Key(String t9key, int nLimit) {

        List<LocalContact> localContacts = new ArrayList<LocalContact>();

        String columns[] = new String[]{LocalContactTable.JID,
                LocalContactTable.NAME, LocalContactTable.PINYIN,
                LocalContactTable.SHORTPINYIN};
        String selection = LocalContactTable.T9KEY + " like ?  ESCAPE 'M' ";
        // M marks the first character of t9key as literal. For t9key "23" the argument is "%M23%",
        // which matches any key containing 23.
        String[] selectionArgs = {"%" + "M" + t9key + "%"};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(LocalContactTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, null, String.valueOf(nLimit));
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            String jid;
            String name;
            String pinyin;
            String shortPinyin;

            while (!cursor.isAfterLast()) {
                jid = cursor.getString(cursor.getColumnIndex(LocalContactTable.JID));
                name = cursor.getString(cursor.getColumnIndex(LocalContactTable.NAME));
                pinyin = cursor.getString(cursor.getColumnIndex(LocalContactTable.PINYIN));
                shortPinyin = cursor.getString(cursor.getColumnIndex(LocalContactTable.SHORTPINYIN));

                LocalContact localContact = new LocalContact(jid, name);
                localContact.setPinYin(pinyin);
                localContact.setShortPinYin(shortPinyin);

                localContacts.add(localContact);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return localContacts;
    }

    /**
     * Writes name and number into the system address book only when number is non-empty and the
     * pair differs from the one last saved in SharePreHelper. For example, after a saved pair
     * ("A", "5551234"), calling again with the same pair does nothing, while ("A", "5559999") goes
     * through addOrUpdateSysContact.
     */
    public static void insertNumToLocalContact(Context context, String name,
                                               String number) {

        String nameKey = SharePreHelper.getSystemContactName(context);
        String numKey = SharePreHelper.getSystemContactNumber(context);
        if (!TextUtils.isEmpty(number)
                && (TextUtils.isEmpty(nameKey)
                || TextUtils.isEmpty(numKey)
                || !numKey.equals(number)
                || !nameKey.equals(name))) {

            try {
                addOrUpdateSysContact(context, name, number);
                // The pair is remembered only after addOrUpdateSysContact returns, so a
                // SecurityException skips these saves and the next call tries again. The other
                // exceptions that method catches never reach here, so the pair is saved in those
                // cases too.
                SharePreHelper.saveSystemContactName(context, name);
                SharePreHelper.saveSystemContactNumber(context, number);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true whenever addOrAppendSysContact ran without a SecurityException, including when
     * the name and number already existed and nothing was written. An empty number returns false
     * without touching the address book.
     */
    public static boolean insertPresetNumberToLocalContact(Context context, String name,
                                                           String number) {
        boolean ret = false;
        if (!TextUtils.isEmpty(number)) {

            try {
                addOrAppendSysContact(context, name, number);
                ret = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Add a contact to the system address book, or update a matching one
     */
    public static void addOrUpdateSysContact(Context context, String name, String number) {
        // Looks for a phone row whose number equals number or whose display name equals name, and
        // acts on the first such row only. SecurityException is rethrown to the caller;
        // NumberFormatException and IllegalArgumentException are printed and dropped.
        ContentValues values = new ContentValues();
        try {
            String[] args = {number, name};
            Cursor contactsCursor = context
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                                    + " or "
                                    + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?",
                            args, null);
            // a matching contact exists, update the data.
            if (contactsCursor != null && contactsCursor.moveToNext()) {
                String nCurrentContacId = contactsCursor.getString(contactsCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String strNumber = contactsCursor.getString(contactsCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // An equal number means the first row matched on number, so only the name may
                // differ and the name is rewritten. Otherwise the row matched on display name, and
                // the number is replaced in every phone data row of that contact.
                if (strNumber.equals(number)) { // number is same, need to change name
                    String[] nameargs = {nCurrentContacId,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                    values.clear();
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
                    // Data rows are selected by contact_id and mimetype, so every structured-name
                    // row of that contact, across all its raw contacts, gets the new given name.
                    context.getContentResolver().update(
                            ContactsContract.Data.CONTENT_URI,
                            values,
                            "contact_id =? and mimetype =?",
                            nameargs);
                } else {
                    String[] numberargs = {nCurrentContacId,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                    values.clear();
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    context.getContentResolver().update(
                            ContactsContract.Data.CONTENT_URI,
                            values,
                            "contact_id =? and mimetype =?",
                            numberargs);
                }
                contactsCursor.close();
            } else { // insert a new contact into address book

                // insert into raw_contants table, get rawId
                Uri rawContactUri = context.getContentResolver().insert(
                        ContactsContract.RawContacts.CONTENT_URI, values);
                // values has never been filled on this path, so the raw contact was inserted with
                // no fields. A null uri is only logged, and no data rows are written.
                if (rawContactUri == null) {
                    Logger.d(TAG, "rawContactUri is null");
                } else {
                    long rawId = ContentUris.parseId(rawContactUri);
                    // insert into data table
                    // insert name
                    values.clear();
                    // Both data rows point at the new raw contact through rawId: first the
                    // structured name, then a phone row typed TYPE_MOBILE.
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    values.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            name);
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
                            values);
                    // insert phone number
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
                            values);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // Rethrown so insertNumToLocalContact skips saving the pair to preferences.
            throw e;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds number under a contact whose display name is exactly contactName, without removing
     * existing numbers. If a phone row for that name already holds this number, it returns at
     * once. If the name exists with other numbers, the number is appended as a new mobile row on
     * that raw contact. An unknown name gets a new raw contact. For example, with "Li" holding
     * 111, ("Li", "222") appends 222, and a repeat call returns early.
     */
    public static void addOrAppendSysContact(Context context, String contactName, String number) {
        ContentValues values = new ContentValues();
        try {
            String[] args = {contactName};
            Cursor contactsCursor = context
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",
                            args, null);

            if (contactsCursor != null) {

                int numberIdx = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactIdIdx = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
                String existContactId = "";
                while (contactsCursor.moveToNext()) {
                    String existNumber = contactsCursor.getString(numberIdx);
                    if (!TextUtils.isEmpty(existNumber) && existNumber.equals(number)) {
                        Logger.d(TAG, "name & phone number exists, return directly");
                        contactsCursor.close();
                        return;
                    }
                    // Read from RAW_CONTACT_ID. After the loop it holds the value from the last
                    // row read, and the appended phone row is attached to that raw contact.
                    existContactId = contactsCursor.getString(contactIdIdx);
                }

                // Empty means the cursor had no rows, so control falls through to creating a new
                // contact with values still empty.
                if (!TextUtils.isEmpty(existContactId)) {
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, existContactId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    Logger.d(TAG, "append phone number to existing Contact，" +
                            "contactId: " + existContactId + ", name: " + contactName + ", phone: " + number);
                    contactsCursor.close();
                    return;
                }
            }

            // insert into raw_contants table, get rawId
            Uri rawContactUri = context.getContentResolver().insert(
                    ContactsContract.RawContacts.CONTENT_URI, values);
            // A null uri is only logged, and no name or phone row is written.
            if (rawContactUri == null) {
                Logger.d(TAG, "rawContactUri is null");
            } else {
                long rawId = ContentUris.parseId(rawContactUri);
                // insert into data table
                // insert name
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactName);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                // insert phone number
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                Logger.d(TAG, "add an new Contact，rawContactId: " + rawId + ", " +
                        "name: " + contactName + ", phone: " + number);
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            // Rethrown so that insertPresetNumberToLocalContact returns false. The other two
            // exceptions are only printed, and that caller then reports success.
            throw e;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
