/*
 * Reads and writes the conferences and conferenceMembers tables directly through the writable
 * database from DBHelper, and notifies content observers on the tables' URIs after most writes.
 * Inserts turn Conference and ConfMemberInfo objects into ContentValues, and the bulk inserts run
 * the per-row helpers inside one DBHelper transaction. Reads map cursor rows back to those
 * objects; getConference adds its member list through getConfMembers, which enriches each member
 * from the vcard and position helpers. The other methods pin conferences, delete them with their
 * members, and copy vcard nicknames into stored member names.
 */
package com.syvitec.sdk.dba.conference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.PositionsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class ConferencesHelper {
    private static final String TAG = "ConfHelper";

    /**
     * Returns 0 without writing when the database is null or closed, or when value is null.
     * Otherwise it returns 1 once the insert is issued, whatever row id db.insert gives back.
     */
    private static int insertConference(SQLiteDatabase db, Conference value) {
        int result = 0;
        if (db == null || !db.isOpen() || value == null) {
            return result;
        }
        ContentValues values = new ContentValues(16);

        // confSN stores the local serial and server_confSN stores the server one; the readers map
        // them back through setLocalConfSN and setConfSN.
        values.put("confSN", value.getLocalConfSN());
        values.put("server_confSN", value.getConfSN());
        values.put("conf_status", value.getStatus().getValue());
        values.put("finish_code", value.getFinishStatus().getValue());
        values.put("conftitle", value.getConfTitle());
        // When getStartTimeUTC() is 0 the stored text is getStartTime(); otherwise the UTC value
        // is stored as a decimal string, so 1500 becomes "1500". Readers hand either form back
        // through setStartTime.
        values.put("starttime", value.getStartTimeUTC() == 0 ?
                value.getStartTime() : String.valueOf(value.getStartTimeUTC()));
        values.put("conf_duration", value.getDuration());
        values.put("endtime", value.getEndTime());
        // The chairman column holds the user id when there is one and the chairman number when
        // there is not; readers wrap either value as a PRIVATE GzbId.
        values.put("chairman", value.getChairManUserId() == null ?
                value.getChairManNum() : value.getChairManUserId().getId());
        // The avatar is always stored as an empty string, so conferences read back from this table
        // carry an empty avatar id.
        values.put("conf_avatar", "");
        values.put("conf_id", value.getConfId());


        db.insert("conferences", null, values);
        result = 1;

        return result;
    }

    public static void insertConference(Context context, Conference value) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Observers are notified only when the helper reports 1, so a null value or a closed
        // database sends no change.
        if (insertConference(db, value) > 0) {
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }
    }

    /**
     * Returns the count of rows inserted; null list entries add 0, so three conferences and one
     * null give 3. If any row throws, the result is -1 and the transaction ends without being
     * marked successful. An empty list or a failure sends no notification.
     */
    public static int bulkInsertConferences(Context context, List<Conference> list) {
        int result = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (Conference value : list) {
                result += insertConference(db, value);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            Logger.e(TAG, "#bulkInsert Conferences", e);
        } finally {
            DBHelper.endTransaction();
        }
        if (result > 0) {
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }

        return result;
    }

    /**
     * Same contract as insertConference: 0 for a null or closed database or a null value, and 1
     * once the insert is issued.
     */
    private static int insertProperty(SQLiteDatabase db,
                                      String confSN,
                                      ConfMemberInfo value) {
        int result = 0;
        if (db == null || !db.isOpen() || value == null) {
            return result;
        }

        ContentValues values = new ContentValues();
        values.put(ConferenceMembersTable.CONF_SN, confSN);

        GzbJid gzbJid = GzbJid.obtain(value.getGzbId());
        values.put(ConferenceMembersTable.JID, gzbJid.getJid());
        // A member with ROLE_UNKNOW is stored with the audience role value; all other roles are
        // stored as they are.
        values.put(ConferenceMembersTable.ISCHAIRMAN, value.getRole() == MemberRole.ROLE_UNKNOW ?
                MemberRole.ROLE_AUDIENCE.getValue() : value.getRole().getValue());
        // getPhone() and getRole() must not return null here; the exception that follows aborts
        // the surrounding bulk insert, which then returns -1.
        values.put(ConferenceMembersTable.PHONENUMS, value.getPhone().getPhoneNum());
        values.put(ConferenceMembersTable.NAME, value.getName());
        // The composite key makes re-inserting the same member update that member's row: confSN
        // "c1" with member id 3 gives "c1_3" both times, so the unique constraint replaces the old
        // row.
        values.put(ConferenceMembersTable.MEMBER_ID, confSN + "_" + value.getMemberId());
        values.put(ConferenceMembersTable.MEMBER_INDEX, value.getMemberId());

        db.insert(ConferenceMembersTable.TABLE_NAME, null, values);
        result = 1;

        return result;
    }

    /**
     * Same transaction and counting pattern as bulkInsertConferences, but every row gets the same
     * confSN and the notification goes to the members URI.
     */
    public static int bulkInsertConfmembers(Context context, String confSN, List<ConfMemberInfo> list) {
        int result = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (ConfMemberInfo value : list) {
                result += insertProperty(db, confSN, value);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
            Logger.e(TAG, "#bulkInsert Confmembers", e);
        } finally {
            DBHelper.endTransaction();
        }
        if (result > 0) {
            context.getContentResolver().notifyChange(ConferenceMembersTable.CONTENT_URI, null);
        }

        return result;
    }

    public static List<Conference> getConferences() {
        List<Conference> confRecs = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Pinned conferences come first (is_top DESC), then the others by start time descending;
        // starttime is text, so the ordering compares strings.
        Cursor cursor = db.query("conferences",
                new String[]{"conf_id", "conftitle",
                        "starttime", "endtime",
                        "chairman", "conf_avatar",
                        "confSN", "server_confSN",
                        "conf_status", "finish_code",
                        "is_top"},
                null, null, null, null, "is_top DESC,starttime DESC");
        // A null cursor leaves the list empty.
        while (cursor != null && cursor.moveToNext()) {

            Conference value = new Conference(8);
            String confId = cursor.getString(cursor.getColumnIndex("conf_id"));
            String confTitle = cursor
                    .getString(cursor.getColumnIndex("conftitle"));
            String sTime = cursor
                    .getString(cursor.getColumnIndex("starttime"));
            String eTime = cursor
                    .getString(cursor.getColumnIndex("endtime"));
            String chairman = cursor.getString(cursor.getColumnIndex("chairman"));
            String avatar = cursor.getString(cursor.getColumnIndex("conf_avatar"));
            String confSN = cursor.getString(cursor.getColumnIndex("confSN"));
            String serverConfSN = cursor.getString(cursor.getColumnIndex("server_confSN"));
            int isTop = cursor.getInt(cursor.getColumnIndex("is_top"));
            int status = cursor.getInt(cursor.getColumnIndex("conf_status"));
            int finishCode = cursor.getInt(cursor.getColumnIndex("finish_code"));

            value.setEndTime(eTime);
            value.setAvatarId(avatar);
            value.setConfTitle(confTitle);
            value.setStartTime(sTime);
            value.setChairManUserId(new GzbId(chairman,GzbIdType.PRIVATE));
            value.setLocalConfSN(confSN);
            value.setConfSN(serverConfSN);
            value.setStatus(ConfStatus.fromInt(status));
            value.setFinishStatus(ConfFinishStatus.fromInt(finishCode));
            value.setConfId(confId);
            // Only a stored 1 counts as pinned; rows from this method are also marked as history
            // items.
            value.setTop(isTop == 1);
            value.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            confRecs.add(value);
        }
        CursorUtils.closeQuietly(cursor);

        return confRecs;
    }

    /**
     * Returns null for an empty id or when no row has that conf_id; only the first matching row is
     * used. If something throws, the error is logged and whatever result was built so far is
     * returned.
     */
    public static Conference getConference(String confId) {//用兩次table
        Conference result = null;
        if (TextUtils.isEmpty(confId)) {
            return result;
        }

        String[] conProperty = new String[]{"conftitle",
                "starttime", "endtime",
                "chairman", "conf_avatar",
                "confSN","conf_duration",
                "server_confSN","conf_status",
                "finish_code"};

        String selection = "conf_id=?";
        String[] selectionArgs = new String[]{confId};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();

        try {
            Cursor cursor = db.query("conferences", conProperty, selection,
                    selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                result = new Conference();
                String confTitle = cursor
                        .getString(cursor.getColumnIndex("conftitle"));
                String sTime = cursor
                        .getString(cursor.getColumnIndex("starttime"));
                String eTime = cursor
                        .getString(cursor.getColumnIndex("endtime"));
                String chairman = cursor.getString(cursor.getColumnIndex("chairman"));
                String avatar = cursor.getString(cursor.getColumnIndex("conf_avatar"));
                int duration = cursor.getInt(cursor.getColumnIndex("conf_duration"));
                String confSN = cursor.getString(cursor.getColumnIndex("confSN"));
                String serverConfSN = cursor.getString(cursor.getColumnIndex("server_confSN"));
                int status = cursor.getInt(cursor.getColumnIndex("conf_status"));
                int finishCode = cursor.getInt(cursor.getColumnIndex("finish_code"));

                result.setEndTime(eTime);
                result.setAvatarId(avatar);
                result.setConfTitle(confTitle);
                result.setStartTime(sTime);
                result.setChairManUserId(new GzbId(chairman,GzbIdType.PRIVATE));
                result.setLocalConfSN(confSN);
                result.setConfSN(serverConfSN);
                result.setDuration(duration);
                result.setStatus(ConfStatus.fromInt(status));
                result.setFinishStatus(ConfFinishStatus.fromInt(finishCode));
                result.setConfId(confId);
            }
            CursorUtils.closeQuietly(cursor);
            if (null != result) {
                // Members are looked up with the value read from server_confSN, which
                // getConfMembers compares with the members' confSN column.
                result.setMemberList(getConfMembers(result.getConfSN()));
            }

            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "getConference FAILED:" + e);
        } finally {
            DBHelper.endTransaction();
        }

        return result;
    }

    /**
     * Returns null for an empty confSN; otherwise a list, which may be empty or partly filled if
     * something throws. Rows are ordered by is_chair_man descending, so higher role values come
     * first.
     */
    public static List<ConfMemberInfo> getConfMembers(String confSN) {
        List<ConfMemberInfo> result = null;
        if (TextUtils.isEmpty(confSN)) {
            return result;
        }

        result = new ArrayList<>();

        String selection = ConferenceMembersTable.CONF_SN + "=?";
        String[] selectionArgs = new String[]{confSN};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();

        try {
            Cursor cursor = db.query(ConferenceMembersTable.TABLE_NAME, null, selection,
                    selectionArgs, null, null, ConferenceMembersTable.ISCHAIRMAN + " DESC");

            while (cursor != null && cursor.moveToNext()) {
                ConfMemberInfo property = new ConfMemberInfo();
                int isChairMan = cursor.getInt(cursor.getColumnIndex(ConferenceMembersTable.ISCHAIRMAN));
                String jid = cursor.getString(cursor.getColumnIndex(ConferenceMembersTable.JID));
                String phoneNum = cursor.getString(cursor.getColumnIndex(ConferenceMembersTable.PHONENUMS));
                int memberId = cursor.getInt(cursor.getColumnIndex(ConferenceMembersTable.MEMBER_INDEX));
                String name = cursor.getString(cursor.getColumnIndex(ConferenceMembersTable.NAME));

                property.setMemberId(memberId);
                // Only the exact chairman value maps to ROLE_CHAIRMAN; the audience value stored
                // for unknown roles also reads back as ROLE_NORMAL.
                property.setRole(isChairMan == MemberRole.ROLE_CHAIRMAN.getValue() ?
                        MemberRole.ROLE_CHAIRMAN : MemberRole.ROLE_NORMAL);
                property.setGzbId(new GzbId(jid));

                String sipAccount = VcardHelper.getSipAccountByJid(jid);
                // A member with no SIP account in the vcards gets an empty string rather than
                // null.
                property.setFullSip(TextUtils.isEmpty(sipAccount) ? "" : sipAccount);

                String nameInRecord = name;

                // phone types: 1 = sip account, 2 = plain number, 10 = number bound to a jid
                int type = 0;
                // A number that conferences accept is looked up in the main corporation. With no
                // match it is kept as a plain number. With a match, the found jid replaces the
                // stored one and that jid's vcard nickname replaces the stored name.
                if (PhoneUtils.isConfAcceptPhoneNum(phoneNum)) {
                    String confirmJid = PositionsHelper.getJidInMainCorpOnly(phoneNum, TenementHelper.getMainCorpTid());
                    if (TextUtils.isEmpty(confirmJid)) {
                        type = 2;
                    } else {
                        type = 10;
                        property.setGzbId(new GzbId(confirmJid));
                        nameInRecord = VcardHelper.getNickName(confirmJid);
                    }
                    property.setPhone(new VcardItem(phoneNum, type));
                } else {
                    // Otherwise the member is identified by the SIP account found above, and the
                    // stored phone_nums value is not used.
                    type = 1;
                    property.setPhone(new VcardItem(sipAccount, type));
                }

                // Types 2 and 10 come only from the accepted-number branch, so the mobile is set
                // exactly when the stored number passed isConfAcceptPhoneNum.
                if (property.getPhone().getType() == 2
                        || property.getPhone().getType() == 10) {
                    property.setMobile(phoneNum);
                }
                property.setName(nameInRecord);

                result.add(property);
            }
            CursorUtils.closeQuietly(cursor);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "getConfMembers FAILED:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        return result;
    }

    /**
     * A null title gives an empty list. Any other title returns every conference, ordered by
     * status ascending and then start time descending. Unlike getConferences(), the pinned flag
     * and item type are left unset.
     */
    public static List<Conference> getConferences(String title) {
        List<Conference> confRecs = new ArrayList<>();
        if (title == null) {
            return confRecs;
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query("conferences",
                new String[]{"conftitle",
                        "starttime", "endtime",
                        "chairman", "conf_avatar",
                        "confSN","server_confSN",
                        "conf_status","finish_code",
                        "conf_id"},
                null, null, null, null, "conf_status" + " ASC,"
                        + "starttime" + " DESC");
        if (cursor != null) {
            // Column indexes are resolved once here instead of on every row.
            int titleIndex = cursor.getColumnIndex("conftitle");
            int sTimeIndex = cursor.getColumnIndex("starttime");
            int eTimeIndex = cursor.getColumnIndex("endtime");
            int chairmanIndex = cursor.getColumnIndex("chairman");
            int avatarIndex = cursor.getColumnIndex("conf_avatar");
            int confSNIndex = cursor.getColumnIndex("confSN");
            int serverConfSNIndex = cursor.getColumnIndex("server_confSN");
            int statusIndex = cursor.getColumnIndex("conf_status");
            int flagCodeIndex = cursor.getColumnIndex("finish_code");
            int confId = cursor.getColumnIndex("conf_id");
            while (cursor.moveToNext()) {
                String confTitle = cursor.getString(titleIndex);
                String sTime = cursor.getString(sTimeIndex);
                String eTime = cursor.getString(eTimeIndex);
                String chairman = cursor.getString(chairmanIndex);
                String avatar = cursor.getString(avatarIndex);
                String confSN = cursor.getString(confSNIndex);
                String serverConfSN = cursor.getString(serverConfSNIndex);
                int status = cursor.getInt(statusIndex);
                int finishCode = cursor.getInt(flagCodeIndex);
                String confid = cursor.getString(confId);
                Conference rec = new Conference();
                rec.setEndTime(eTime);
                rec.setAvatarId(avatar);
                rec.setConfTitle(confTitle);
                rec.setStartTime(sTime);
                rec.setChairManUserId(new GzbId(chairman,GzbIdType.PRIVATE));
                rec.setLocalConfSN(confSN);
                rec.setConfSN(serverConfSN);
                rec.setStatus(ConfStatus.fromInt(status));
                rec.setFinishStatus(ConfFinishStatus.fromInt(finishCode));
                rec.setConfId(confid);
                confRecs.add(rec);
            }
        }
        CursorUtils.closeQuietly(cursor);

        return confRecs;
    }

    /**
     * Sets is_top to 1 or 0 on every row with that conf_id; observers are notified only when at
     * least one row changed.
     */
    public static void updateIsTopByConfId(Context context, String confId, boolean isTop) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String selection = "conf_id=?";
        String[] selectionArgs = new String[]{confId};

        ContentValues values = new ContentValues();
        values.put("is_top", isTop ? 1 : 0);

        if (db.update("conferences", values, selection, selectionArgs) > 0) {
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }
    }

    public static void delConferenceByConfId(Context context, String confId){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Logger.i(TAG, "delConferenceByConfId:"+ confId);
        String selection = "conf_id=?";
        String[] selectionArgs = new String[]{confId};

        int ret = 0;
        DBHelper.beginTransaction();
        try{
            // The conference row and its members are deleted in one transaction; member rows are
            // matched by comparing their confSN column with confId.
            ret = db.delete("conferences", selection, selectionArgs);

            delConferenceMembersByConfId(context,confId);

            DBHelper.setTransactionSuccessful();
        }catch (Exception e){
            // After an exception the transaction ends without being marked successful, and ret
            // still decides below whether observers are notified.
            Logger.i(TAG, "delConferenceByConfId", e);
        }finally{
            DBHelper.endTransaction();
        }

        if(ret > 0){
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }
    }

    /**
     * Removes every member row whose confSN equals the argument, then notifies the conferences
     * URI, not the members URI, when rows were removed.
     */
    public static void delConferenceMembersByConfId(Context context, String confSN){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String selection = ConferenceMembersTable.CONF_SN + "=?";
        String[] selectionArgs = new String[]{confSN};

        int ret = db.delete(ConferenceMembersTable.TABLE_NAME, selection, selectionArgs);
        if(ret > 0){
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }
    }

    public static void delAllConferences(Context context){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Members are cleared before conferences, outside any transaction. When a context is
        // given, observers are notified even if nothing was deleted.
        db.delete(ConferenceMembersTable.TABLE_NAME, null, null);
        db.delete("conferences", null, null);
        if(context != null){
            context.getContentResolver().notifyChange(ConferencesTable.CONTENT_URI, null);
        }
    }

    /**
     * Renames the member in every conference where that jid appears; no observers are notified.
     */
    public static void updateMemberName(String jid, String name){
        String selection = ConferenceMembersTable.JID + " = ?";
        String[] selectionArgs = new String[]{jid};
        ContentValues values = new ContentValues();
        values.put(ConferenceMembersTable.NAME, name);

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(ConferenceMembersTable.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Copies vcard nicknames into stored member names. The join keeps only member rows whose name
     * differs from their vcard nickname; under SQL's NULL rules, members with no vcard or a null
     * name drop out. GROUP BY leaves one nickname per jid: a member "a" stored as "Old" whose
     * vcard says "New" maps a to New, and every row for a is then renamed.
     */
    public static void syncMemberName(){
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        Map<String,String> jidMap = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("t2.").append("jid").append(", ")
                .append("t2.").append("nickname").append(" ")
                .append("FROM ").append(ConferenceMembersTable.TABLE_NAME).append(" t1 ")
                .append("LEFT JOIN ").append("vcards").append(" t2 ")
                .append("on t1.").append(ConferenceMembersTable.JID).append(" = ")
                .append("t2.").append("jid").append(" ")
                .append("WHERE t1.").append(ConferenceMembersTable.NAME).append(" != ")
                .append("t2.").append("nickname").append(" ")
                .append("GROUP BY t2.").append("jid");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                jidMap.put(cursor.getString(cursor.getColumnIndex("jid")),
                        cursor.getString(cursor.getColumnIndex("nickname")));
            }
            CursorUtils.closeQuietly(cursor);
        }

        if(!jidMap.isEmpty()){
            try{
                // All renames run in one transaction with no catch, so an exception ends the
                // transaction unmarked and propagates to the caller; no notification is sent
                // either way.
                DBHelper.beginTransaction();
                for(String jid : jidMap.keySet()){
                    String name = jidMap.get(jid);
                    String selection = ConferenceMembersTable.JID + " = ?";
                    String[] selectionArgs = new String[]{jid};
                    ContentValues values = new ContentValues();
                    values.put(ConferenceMembersTable.NAME, name);

                    db.update(ConferenceMembersTable.TABLE_NAME, values, selection, selectionArgs);
                }

                DBHelper.setTransactionSuccessful();
            }finally {
                DBHelper.endTransaction();
            }

        }

    }
}
