/*
 * Reads and writes rows of the positions table, each tying a user JID to one tenant id with
 * organization, department, position, contact numbers and status. Every call goes through
 * DBHelper's writable database. The insert paths notify observers of PositionsTable.CONTENT_URI
 * when rows were written, while the deletes send no notification. Lookups keyed by a user id first
 * turn it into a private-conversation JID with GzbIdUtils. The TenementInfo and CallNumber
 * builders merge each row with per-tenant field meta from MetaHelper to decide which values to
 * attach or drop.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class PositionsHelper {

    /**
     * Returns 1 when a row was written and 0 when the database is null or closed, the JID is
     * empty, the info is null, or db.insert reports -1. Because the table declares UNIQUE(tid,
     * jid) ON CONFLICT REPLACE, inserting a pair that already exists replaces the old row and
     * still counts as 1.
     */
    private static int insert(SQLiteDatabase db, String jid, TenementInfo tenementInfo) {
        if (db == null || !db.isOpen() || TextUtils.isEmpty(jid) || tenementInfo == null) {
            return 0;
        }
        ContentValues initialValues = new ContentValues(16);
        initialValues.put(PositionsTable.TID, tenementInfo.getTid());
        initialValues.put(PositionsTable.JID, jid);
        initialValues.put(PositionsTable.ORG, tenementInfo.getCompanyName());
        initialValues.put(PositionsTable.ICON, tenementInfo.getIcon());
        initialValues.put(PositionsTable.ORGUNIT, tenementInfo.getDepartment());
        initialValues.put(PositionsTable.POSITION, tenementInfo.getPosition());
        initialValues.put(PositionsTable.TELEPHONE, tenementInfo.getTelePhone());
        initialValues.put(PositionsTable.EXTPHONE, tenementInfo.getExtPhone());
        initialValues.put(PositionsTable.WORKEMAIL, tenementInfo.getWorkEmail());
        initialValues.put(PositionsTable.JOBNUMBER, tenementInfo.getJobNumber());
        initialValues.put(PositionsTable.STATUS, tenementInfo.getStatus());
        long result = db.insert(PositionsTable.TABLE_NAME, null, initialValues);
        if (-1 != result) {
            return 1;
        }
        return 0;
    }

    /**
     * Observers are notified only when the row was written, so rejected input causes no change
     * callback.
     */
    public static int insert(Context context, String jid, TenementInfo tenementInfo) {
        int result = insert(DBHelper.getWritableDatabase(), jid, tenementInfo);
        if (result > 0) {
            context.getContentResolver().notifyChange(PositionsTable.CONTENT_URI, null);
        }
        return result;
    }

    /**
     * Sums the per-row results, so the return is the count of rows written; for example, three
     * infos with one null give 2. Any exception inside the loop, including one from iterating a
     * null list, sets -1 and skips setTransactionSuccessful, so endTransaction rolls back the
     * whole batch. An empty list returns 0. Notification happens once, after the transaction ends,
     * and only for a positive count.
     */
    public static int bulkInsert(Context context, String jid, List<TenementInfo> tenementInfos) {
        int result = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (TenementInfo tenementInfo : tenementInfos) {
                result += insert(db, jid, tenementInfo);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
        } finally {
            DBHelper.endTransaction();
        }
        if (result > 0) {
            context.getContentResolver().notifyChange(PositionsTable.CONTENT_URI, null);
        }
        return result;
    }

    /**
     * Removes at most one row, given the UNIQUE(tid, jid) constraint; unlike the inserts it sends
     * no change notification.
     */
    public static void delete(String tid, String jid) {
        DBHelper.getWritableDatabase().delete(PositionsTable.TABLE_NAME,
                PositionsTable.TID + " = ? and " + PositionsTable.JID + " = ?", new String[]{tid, jid});
    }

    /**
     * Removes the user's rows across every tenant, again without notifying observers.
     */
    public static void delete(String jid) {
        DBHelper.getWritableDatabase().delete(PositionsTable.TABLE_NAME,
                PositionsTable.JID + " = ?", new String[]{jid});
    }

    /**
     * The uid is converted to the private-conversation JID form, the same conversion the other
     * uid-based reads here apply before matching the jid column.
     */
    public static List<String> getTidsByUserId(String uid) {
        String jid = GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE);
        return getTidsByUserJid(jid);
    }

    public static List<String> getTidsByUserJid(String jid) {
        List<String> tids = new ArrayList<>();
        // The set drops duplicate tids, so the returned list holds each tenant once, in hash order
        // rather than cursor order.
        Set<String> tidSet = new HashSet<>();
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME, new String[]{PositionsTable.TID},
                PositionsTable.JID + " = ?", new String[]{jid}, null, null, null);
        while (cursor.moveToNext()) {
            tidSet.add(cursor.getString(0));
        }
        cursor.close();
        tids.addAll(tidSet);
        tidSet.clear();
        return tids;
    }

    /**
     * 根据Extphone获取jid
     * @param extTelephone
     * @param tid
     * @return
     */
    public static String getJidInMainCorp(String extTelephone, String tid) {
        // Returns an empty string for a null or empty number, or when no row has it. Otherwise
        // each row overwrites numberJid and the loop stops at a row whose tid matches, so a
        // non-matching tid falls back to the last row read. For example, rows (t1, a) and (t2, b)
        // give a for t1 and b for t3. tid must be non-null once any row is found, because equals
        // is called on it.
        String numberJid = "";
        if (!TextUtils.isEmpty(extTelephone)) {
            Cursor cursor = null;
            cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                    new String[]{PositionsTable.JID, PositionsTable.TID},
                    PositionsTable.EXTPHONE + " = ?",
                    new String[]{extTelephone},null,null,null);
            while(cursor != null && cursor.moveToNext()){
                numberJid = cursor.getString(cursor.getColumnIndex(PositionsTable.JID));
                if (tid.equals(cursor.getString(cursor.getColumnIndex(PositionsTable.TID)))){
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return numberJid;
    }

    /**
     * 根据Extphone获取jid
     * @param extTelephone
     * @param tid
     * @return
     */
    public static String getJidInMainCorpOnly(String extTelephone, String tid) {
        // Unlike getJidInMainCorp there is no fallback: a JID is returned only from a row whose
        // tid equals the argument, so rows (t1, a) and (t2, b) give an empty string for t3.
        String numberJid = "";
        if (!TextUtils.isEmpty(extTelephone)) {
            Cursor cursor = null;
            cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                    new String[]{PositionsTable.JID, PositionsTable.TID},
                    PositionsTable.EXTPHONE + " = ?",
                    new String[]{extTelephone},null,null,null);
            while(cursor != null && cursor.moveToNext()){
                if (tid.equals(cursor.getString(cursor.getColumnIndex(PositionsTable.TID)))){
                    numberJid = cursor
                            .getString(cursor.getColumnIndex(PositionsTable.JID));
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return numberJid;
    }

    /**
     * Returns one TenementInfo per tenant row of the user, built from the stored columns plus
     * per-field meta; the list is empty when the user has no rows.
     */
    public static List<TenementInfo> getTenementInfosByUserId(String uid, boolean isOrgToPeer) {
        List<TenementInfo> tenementInfos = new ArrayList<>();
        List<String> tids = getTidsByUserId(uid);
        // Filled before the row scan with one MetaHelper lookup per tenant, keyed by tid, so each
        // row below reads its own tenant's field meta.
        Map<String, Map<String, Meta>> allMetaMap = new HashMap<>();
        for (String tid : tids) {
            allMetaMap.put(tid, MetaHelper.getPersonalMetaMapWithCorp(tid, uid));
        }
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME, null, PositionsTable.JID + " = ?",
                new String[]{GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE)}, null, null, null);
        while (cursor.moveToNext()) {
            String tid = cursor.getString(cursor.getColumnIndex(PositionsTable.TID));
            String org = cursor.getString(cursor.getColumnIndex(PositionsTable.ORG));
            String icon = cursor.getString(cursor.getColumnIndex(PositionsTable.ICON));
            String orgunit = cursor.getString(cursor.getColumnIndex(PositionsTable.ORGUNIT));
            String position = cursor.getString(cursor.getColumnIndex(PositionsTable.POSITION));
            String telephone = cursor.getString(cursor.getColumnIndex(PositionsTable.TELEPHONE));
            String extphone = cursor.getString(cursor.getColumnIndex(PositionsTable.EXTPHONE));
            String workemail = cursor.getString(cursor.getColumnIndex(PositionsTable.WORKEMAIL));
            String jobnumber = cursor.getString(cursor.getColumnIndex(PositionsTable.JOBNUMBER));
            String status = cursor.getString(cursor.getColumnIndex(PositionsTable.STATUS));

            TenementInfo tenementInfo = new TenementInfo(tid, org, status);
            tenementInfo.setIcon(icon);
            Map<String, Meta> metaMap = allMetaMap.get(tid);
            // With isOrgToPeer false, an empty orgunit leaves the department unset. With true,
            // setDepartment still runs, for example with an empty value and the orgunit meta or
            // null. The same rule repeats for position, extension and job number below.
            if (isOrgToPeer || !TextUtils.isEmpty(orgunit)) {
                if (metaMap != null && metaMap.get("orgunit") != null) {
                    tenementInfo.setDepartment(orgunit, metaMap.get("orgunit"));
                } else {
                    tenementInfo.setDepartment(orgunit, null);
                }
            }
            if (isOrgToPeer || !TextUtils.isEmpty(position)) {
                if (metaMap != null && metaMap.get("position") != null) {
                    tenementInfo.setPosition(position, metaMap.get("position"));
                } else {
                    tenementInfo.setPosition(position, null);
                }
            }
            if (isOrgToPeer || !TextUtils.isEmpty(extphone)) {
                // The meta keys are orgunit, position, extTelephone and jobNumber, spelled
                // differently from the extphone and jobnumber columns; a missing key passes null
                // meta.
                if (metaMap != null && metaMap.get("extTelephone") != null) {
                    tenementInfo.setExtPhone(extphone, metaMap.get("extTelephone"));
                } else {
                    tenementInfo.setExtPhone(extphone, null);
                }
            }
            if (isOrgToPeer || !TextUtils.isEmpty(jobnumber)) {
                if (metaMap != null && metaMap.get("jobNumber") != null) {
                    tenementInfo.setJobNumber(jobnumber, metaMap.get("jobNumber"));
                } else {
                    tenementInfo.setJobNumber(jobnumber, null);
                }
            }
            tenementInfos.add(tenementInfo);
        }
        cursor.close();
        return tenementInfos;
    }

    /**
     * Same row-to-TenementInfo mapping as getTenementInfosByUserId but for a single tenant and
     * without isOrgToPeer, so each field is set only when non-empty. The UNIQUE(tid, jid)
     * constraint leaves at most one row, so the list has zero or one entry.
     */
    public static List<TenementInfo> getTenementInfosByUserIdAndTid(String uid, String tenementId) {
        List<TenementInfo> tenementInfos = new ArrayList<>();
        Map<String, Map<String, Meta>> allMetaMap = new HashMap<>();
        allMetaMap.put(tenementId, MetaHelper.getPersonalMetaMapWithCorp(tenementId, uid));
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME, null,
                PositionsTable.JID + " = ? AND " + PositionsTable.TID + " = ?",
                new String[]{GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE), tenementId},
                null, null, null);
        while (cursor.moveToNext()) {
            String org = cursor.getString(cursor.getColumnIndex(PositionsTable.ORG));
            String icon = cursor.getString(cursor.getColumnIndex(PositionsTable.ICON));
            String orgunit = cursor.getString(cursor.getColumnIndex(PositionsTable.ORGUNIT));
            String position = cursor.getString(cursor.getColumnIndex(PositionsTable.POSITION));
            String telephone = cursor.getString(cursor.getColumnIndex(PositionsTable.TELEPHONE));
            String extphone = cursor.getString(cursor.getColumnIndex(PositionsTable.EXTPHONE));
            String workemail = cursor.getString(cursor.getColumnIndex(PositionsTable.WORKEMAIL));
            String jobnumber = cursor.getString(cursor.getColumnIndex(PositionsTable.JOBNUMBER));
            String status = cursor.getString(cursor.getColumnIndex(PositionsTable.STATUS));

            TenementInfo tenementInfo = new TenementInfo(tenementId, org, status);
            tenementInfo.setIcon(icon);
            Map<String, Meta> metaMap = allMetaMap.get(tenementId);
            if (!TextUtils.isEmpty(orgunit)) {
                if (metaMap != null && metaMap.get("orgunit") != null) {
                    tenementInfo.setDepartment(orgunit, metaMap.get("orgunit"));
                } else {
                    tenementInfo.setDepartment(orgunit, null);
                }
            }
            if (!TextUtils.isEmpty(position)) {
                if (metaMap != null && metaMap.get("position") != null) {
                    tenementInfo.setPosition(position, metaMap.get("position"));
                } else {
                    tenementInfo.setPosition(position, null);
                }
            }
            if (!TextUtils.isEmpty(extphone)) {
                if (metaMap != null && metaMap.get("extTelephone") != null) {
                    tenementInfo.setExtPhone(extphone, metaMap.get("extTelephone"));
                } else {
                    tenementInfo.setExtPhone(extphone, null);
                }
            }
            if (!TextUtils.isEmpty(jobnumber)) {
                if (metaMap != null && metaMap.get("jobNumber") != null) {
                    tenementInfo.setJobNumber(jobnumber, metaMap.get("jobNumber"));
                } else {
                    tenementInfo.setJobNumber(jobnumber, null);
                }
            }
            tenementInfos.add(tenementInfo);
        }
        cursor.close();
        return tenementInfos;
    }

    /** 获取包含所在组织的租户 */
    public static TenementInfo getOrgUnit(final String mainCorp, String uid) {
        // Stays null when the user has no rows in the table.
        TenementInfo result = null;
        List<TenementInfo> tenementInfoList = new ArrayList<>();
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.TID, PositionsTable.ORGUNIT, PositionsTable.POSITION},
                PositionsTable.JID + " = ? ",
                new String[]{GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE)},
                null, null, null);
        while (cursor.moveToNext()) {
            String tid = cursor.getString(cursor.getColumnIndex(PositionsTable.TID));
            String orgUnit = cursor.getString(cursor.getColumnIndex(PositionsTable.ORGUNIT));
            String position = cursor.getString(cursor.getColumnIndex(PositionsTable.POSITION));

            // Only tid, department and position are filled; department and position are set
            // without meta, even when empty.
            TenementInfo tenementInfo = new TenementInfo(tid);
            tenementInfo.setDepartment(orgUnit, null);
            tenementInfo.setPosition(position, null);
            tenementInfoList.add(tenementInfo);
        }
        cursor.close();
        if (!CollectionUtils.isEmpty(tenementInfoList)) {
            // Orders the mainCorp tenant first and the rest by ascending tid. The first element is
            // therefore mainCorp's row when the user has one, and otherwise the smallest tid. For
            // example, tids b, main, a with mainCorp main give main; tids b and a give a.
            Collections.sort(tenementInfoList, new Comparator<TenementInfo>() {
                @Override
                public int compare(TenementInfo lhs, TenementInfo rhs) {
                    return lhs.getTid().equals(mainCorp) ?  -1 : (rhs.getTid().equals(mainCorp) ? 1 : lhs.getTid().compareTo(rhs.getTid()));
                }
            });
            result = tenementInfoList.get(0);
        }
        return result;
    }

    /**
     * Takes a user id and builds the JID itself; returns the non-empty positions from the user's
     * tenant rows, one per row that has one.
     */
    public static List<String> getPositionsByJid(String uid) {
        List<String> positions = new ArrayList<>();
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.POSITION},
                PositionsTable.JID + " = ?",
                new String[]{GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE)},
                null, null, null);
        while (cursor.moveToNext()) {
            String position = cursor.getString(cursor.getColumnIndex(PositionsTable.POSITION));
            if (!TextUtils.isEmpty(position)) {
                positions.add(position);
            }
        }
        cursor.close();
        return positions;
    }

    /**
     * Keeps the last non-empty position read and returns an empty string when none exists; the
     * UNIQUE(tid, jid) constraint limits the match to one row.
     */
    public static String getPositionByJid(String tid, String uid) {
        String position = "";
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.POSITION},
                PositionsTable.JID + " = ? AND " + PositionsTable.TID + " = ?",
                new String[]{GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE), tid},
                null, null, null);
        while (cursor.moveToNext()) {
            String tempPostion = cursor.getString(cursor.getColumnIndex(PositionsTable.POSITION));
            if (!TextUtils.isEmpty(tempPostion)) {
                position = tempPostion;
            }
        }
        cursor.close();
        return position;
    }

    /**
     * Many users share a tid, so the loop stops at the first non-empty org among them. With no
     * rows the result stays an empty string. If every row's org is null or empty, the last value
     * read, possibly null, is returned.
     */
    public static String getCompanyNameByTid(String tid) {
        String corpName = "";
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.ORG},
                PositionsTable.TID + " = ?",
                new String[]{tid},
                null, null, null);
        while (cursor.moveToNext()) {
            corpName = cursor.getString(0);
            if (!TextUtils.isEmpty(corpName)) {
                break;
            }
        }
        CursorUtils.closeQuietly(cursor);
        return corpName;
    }

    /**
     * Same first-non-empty scan as getCompanyNameByTid, but the default is null rather than an
     * empty string, so a tid with no rows returns null.
     */
    public static String getTenementIconUrl(String tid) {
        String iconUrl = null;
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.ICON},
                PositionsTable.TID + " = ?",
                new String[]{tid},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                iconUrl = cursor.getString(0);
                if (!TextUtils.isEmpty(iconUrl)) {
                    break;
                }
            }
            CursorUtils.closeQuietly(cursor);
        }
        return iconUrl;
    }

    /**
     * Builds one CallNumber per row holding this extension, across all tenants and users, tagged
     * with the extTelephone attribute id and the queried number. A row whose extension meta has a
     * show mode other than SHOW is dropped; for example, three matching rows with one hidden give
     * two entries.
     */
    public static List<CallNumber> getCallNumbersByExtPhone(String extPhone) {
        List<CallNumber> callNumbers = new ArrayList<>();
        Cursor cursor = DBHelper.getWritableDatabase().query(PositionsTable.TABLE_NAME,
                new String[]{PositionsTable.TID, PositionsTable.JID, PositionsTable.EXTPHONE},
                PositionsTable.EXTPHONE + " = ?",
                new String[]{extPhone},
                null, null, null);
        while (cursor.moveToNext()) {
            String tid = cursor.getString(cursor.getColumnIndex(PositionsTable.TID));
            String jid = cursor.getString(cursor.getColumnIndex(PositionsTable.JID));

            CallNumber callNumber = new CallNumber();
            // An empty jid leaves the user id null instead of building a GzbId from it.
            callNumber.setUserId(TextUtils.isEmpty(jid) ? null : new GzbId(jid));
            callNumber.setNumberTid(tid);
            callNumber.setNumberAttrId("extTelephone");
            callNumber.setCallNumber(extPhone);

            // Meta is looked up per row, since tid and jid vary from row to row.
            Meta meta = MetaHelper.getPersonalMetaMapWithCorp(tid, jid, "extTelephone");
            if (meta != null && !meta.getShowMode().equals(ShowMode.SHOW)) {
                continue;
            }
            // without meta the number is treated as shown
            callNumber.setShowMode(meta != null ? meta.getShowMode() : ShowMode.SHOW);
            callNumbers.add(callNumber);
        }
        cursor.close();
        return callNumbers;
    }

}
