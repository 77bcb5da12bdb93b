/*
 * Reads and writes rows of the tenements table through the shared writable database from DBHelper,
 * keyed by the tenement id column (tid). Insert, update, delete, the two version setters and
 * setMainCorp post a change notification on TenementsTable.CONTENT_URI. Each notification carries
 * query parameters method, tenement_id and batch, and sometimes row_id, so observers can tell what
 * changed. The icon, status and flag setters write without notifying. The r_version and l_version
 * columns together drive the "newer" and "incomplete" checks. The admin list is stored as one
 * comma-joined string and split back into ids on read.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TenementHelper {

    /**
     * Builds a row from every tenement field except l_version and inserts it. Returns 1 when
     * SQLite reports a row id (insert gives -1 on failure), otherwise 0, which includes a null
     * tenement. Because the table declares UNIQUE(tid) ON CONFLICT REPLACE, inserting a tid that
     * already exists replaces that row instead of failing.
     */
    public static int insert(Context context, Tenement tenement) {
        if (tenement != null) {
            // Fifteen columns are put below; l_version is not among them, so a new row takes the
            // column default '0', which hasIncompleteOrg treats as incomplete.
            ContentValues values = new ContentValues(16);
            values.put(TenementsTable.TID, tenement.getTid());
            values.put(TenementsTable.NAME, tenement.getName());
            values.put(TenementsTable.SHORTNAME, tenement.getShortName());
            values.put(TenementsTable.SIPCODE, tenement.getSipCode());
            // Booleans are stored as 1 or 0 so that the "= 1" selections in isShowTopDepart,
            // isFetchChild and hasVoiceGataway can match them.
            values.put(TenementsTable.VOICE_GATEWAY_ENABLED, tenement.isVoiceGatewayEnable() ? 1 : 0);
            values.put(TenementsTable.CREATEDATE, tenement.getCreationDate());
            values.put(TenementsTable.USERCOUNT, tenement.getUserCount());
            values.put(TenementsTable.ICON, tenement.getIcon());
            values.put(TenementsTable.SUPERADMIN, tenement.getSuperAdmin());

            // Joins the ids with commas and then drops the trailing comma: ["a","b"] becomes
            // "a,b," and then "a,b". An empty list stays "", which getAdminIdByTid reads back as
            // an empty list.
            StringBuffer adminList = new StringBuffer();
            for (String userId : tenement.getAdminList()) {
                adminList.append(userId).append(',');
            }
            if (adminList.length() > 1) {
                adminList.deleteCharAt(adminList.lastIndexOf(","));
            }
            values.put(TenementsTable.ADMIN, adminList.toString());

            values.put(TenementsTable.STATUS, tenement.getStatus());
            values.put(TenementsTable.ISSHOWTOPDEPART, tenement.isShowTopDepart() ? 1:0);
            values.put(TenementsTable.ISFETCHCHILD, tenement.isFetchChild() ? 1:0);
            values.put(TenementsTable.MAINCORP, tenement.isMainCorp() ? 1:0);
            values.put(TenementsTable.R_VERSION, tenement.getRVersion());
            SQLiteDatabase rdb = DBHelper.getWritableDatabase();
            long rowId = rdb.insert(TenementsTable.TABLE_NAME, null, values);
            // The notification carries the row id SQLite just assigned, with method ADD.
            if(rowId > -1) {
                Uri uri = TenementsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("row_id", String.valueOf(rowId))
                        .appendQueryParameter("tenement_id", tenement.getTid())
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Rewrites every column except tid and l_version on the row whose tid matches, so the local
     * version survives an update. Nothing is inserted when no row matches, and the notification
     * fires only when at least one row changed. Its row_id comes from tenement.getRowId(), not
     * from the database.
     */
    public static void update(Context context, Tenement tenement) {
        if (tenement != null) {
            ContentValues values = new ContentValues(16);
            values.put(TenementsTable.NAME, tenement.getName());
            values.put(TenementsTable.SHORTNAME, tenement.getShortName());
            values.put(TenementsTable.SIPCODE, tenement.getSipCode());
            values.put(TenementsTable.VOICE_GATEWAY_ENABLED, tenement.isVoiceGatewayEnable() ? 1 : 0);
            values.put(TenementsTable.CREATEDATE, tenement.getCreationDate());
            values.put(TenementsTable.USERCOUNT, tenement.getUserCount());
            values.put(TenementsTable.ICON, tenement.getIcon());
            values.put(TenementsTable.SUPERADMIN, tenement.getSuperAdmin());
            StringBuffer adminList = new StringBuffer();
            for (String userId : tenement.getAdminList()) {
                adminList.append(userId).append(',');
            }
            if (adminList.length() > 1) {
                adminList.deleteCharAt(adminList.lastIndexOf(","));
            }
            values.put(TenementsTable.ADMIN, adminList.toString());

            values.put(TenementsTable.STATUS, tenement.getStatus());
            values.put(TenementsTable.ISSHOWTOPDEPART, tenement.isShowTopDepart() ? 1:0);
            values.put(TenementsTable.ISFETCHCHILD, tenement.isFetchChild() ? 1:0);
            values.put(TenementsTable.MAINCORP, tenement.isMainCorp() ? 1:0);
            values.put(TenementsTable.R_VERSION, tenement.getRVersion());

            SQLiteDatabase rdb = DBHelper.getWritableDatabase();
            int update = rdb.update(TenementsTable.TABLE_NAME, values, TenementsTable.TID + " = ?", new String[]{tenement.getTid()});
            if (update > 0){
                Uri uri = TenementsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("row_id", String.valueOf(tenement.getRowId()))
                        .appendQueryParameter("tenement_id", tenement.getTid())
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Chooses update when a row with this tid exists and insert otherwise. This decides whether
     * observers see UPDATE or ADD. It also keeps the stored l_version, which a replacing insert
     * would reset to the default. The tenement must be non-null because getTid() is called before
     * any null check. An empty tid goes to insert.
     */
    public static void addORupdateTenement(Context context, Tenement tenement){
        if (isTenementIdExist(tenement.getTid())){
            update(context, tenement);
        } else {
            insert(context, tenement);
        }
    }

    /**
     * Deletes the row for tid and notifies only if a row was removed. row_id is sent as -1 because
     * the deleted row's id is never looked up.
     */
    public static void delete(Context context, String tid) {
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        int count = rdb.delete(TenementsTable.TABLE_NAME, TenementsTable.TID + " = ?", new String[]{tid});
        if (count > 0){
            Uri uri = TenementsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("row_id", String.valueOf(-1))
                    .appendQueryParameter("tenement_id", tid)
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Writes r_version alone and, if a row matched, notifies on the bare table URI with method
     * UPDATE and no row_id. When r_version now differs from a non-empty l_version, hasNewerOrg
     * starts reporting this tenement.
     */
    public static void setRVersion(Context context, String tenementId, String version) {
        ContentValues values = new ContentValues();
        values.put(TenementsTable.R_VERSION, version);
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        int update = rdb.update(TenementsTable.TABLE_NAME, values, TenementsTable.TID + " = ?", new String[]{tenementId});
        if (update > 0){
            Uri uri = TenementsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("tenement_id", tenementId)
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
    }


    /**
     * Returns the r_version of the matching row, or "" when no row matches. Since tid is unique,
     * the loop sees at most one row.
     */
    public static String getRVersion(String tenementId) {
        String resultStr = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.R_VERSION}, TenementsTable.TID + " = ?", new String[]{tenementId}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int index = 0;
                resultStr = cursor.getString(index);
            }
            CursorUtils.close(cursor);
        }
        return resultStr;
    }

    /**
     * Like setRVersion, but it writes l_version and notifies on the "update_finished" path
     * segment, so observers can tell this write apart from other updates.
     */
    public static void setLVersion(Context context, String tenementId, String version) {
        ContentValues values = new ContentValues();
        values.put(TenementsTable.L_VERSION, version);
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        int update = rdb.update(TenementsTable.TABLE_NAME, values, TenementsTable.TID + " = ?", new String[]{tenementId});
        if (update > 0){
            Uri uri = TenementsTable.CONTENT_URI.buildUpon().appendPath("update_finished")
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("tenement_id", tenementId)
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
    }


    /**
     * Returns the l_version of the matching row, or "" when there is none.
     */
    public static String getLVersion(String tenementId) {
        String resultStr = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.L_VERSION}, TenementsTable.TID + " = ?", new String[]{tenementId}, null, null, null);
        while(cursor.moveToNext()) {
            int index = 0;
            resultStr = cursor.getString(index);
        }
        CursorUtils.close(cursor);
        return resultStr;
    }

    /**
     * Lists the tids of rows whose status is "active". Rows with mainCorp 1 sort before rows with
     * 0 (DESC), and ties are ordered by tid ascending. For example, rows (t2, main), (t1), (t3)
     * come out as t2, t1, t3.
     */
    public static List<String> getTenementIds() {
        List<String> tenementIds = new ArrayList<String>();
        String [] projection = new String[]{TenementsTable.TID};
        String selection = TenementsTable.STATUS + " = ? ";
        String [] selectionArgs = new String [] {"active"};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, TenementsTable.MAINCORP + " DESC, " + TenementsTable.TID + " ASC ");
        if(c!=null) {
            while (c.moveToNext()) {
                tenementIds.add(c.getString(0));
            }
            CursorUtils.close(c);
        }
        return tenementIds;
    }

    /**
     * Returns the name column for tid, or "" when no row matches.
     */
    public static String getTenementNameByTid(String tenementId){
        int index = 0;
        String resultStr = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.NAME}, TenementsTable.TID + " = ?", new String[]{tenementId}, null, null, null);
        while (cursor.moveToNext()) {
            resultStr = cursor.getString(index);
        }
        CursorUtils.close(cursor);
        return resultStr;
    }

    /**
     * Returns the shortname column for tid, or "" when no row matches.
     */
    public static String getTenementShortNameByTid(String tenementId) {
        int index = 0;
        String resultStr = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.SHORTNAME}, TenementsTable.TID + " = ?", new String[]{tenementId}, null, null, null);
        while (cursor.moveToNext()) {
            resultStr = cursor.getString(index);
        }
        CursorUtils.close(cursor);
        return resultStr;
    }

    /**
     * A null or empty tid returns false without running a query. Otherwise the result is true when
     * at least one row carries the tid.
     */
    public static boolean isTenementIdExist(String tid) {
        boolean exist = false;
        if (TextUtils.isEmpty(tid)) {
            return false;
        } else {
            String[] projection = new String[]{TenementsTable.TID};
            String selection = TenementsTable.TID + "=?";
            String[] selectionArgs = new String[]{tid};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            if (c.moveToNext()) {
                exist = true;
            }
            CursorUtils.close(c);
            return exist;
        }
    }

    /**
     * 当前有最新的组织
     */
    public static boolean hasNewerOrg(String tid) {
        // Only an active row with this tid can yield true. An empty l_version gives true. When
        // both versions are non-empty, the result is true exactly when they differ: r "5" and l
        // "3" gives true, "5" and "5" gives false. An empty r_version with a non-empty l_version
        // gives false, as does a missing or inactive tenement.
        boolean result = false;
        if (!TextUtils.isEmpty(tid)) {
            String[] projection = new String[]{TenementsTable.R_VERSION, TenementsTable.L_VERSION};
            String selection = TenementsTable.TID + " = ? AND " + TenementsTable.STATUS + " = ?";
            String[] selectionArgs = new String[]{tid, "active"};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    String rVerion = c.getString(0);
                    String lVersion = c.getString(1);
                    if (TextUtils.isEmpty(lVersion)){
                        result = true;
                    }
                    if (!TextUtils.isEmpty(rVerion) && !TextUtils.isEmpty(lVersion)) {
                        if (rVerion.equals(lVersion)) {
                            result = false;
                        }else {
                            result = true;
                        }
                    }
                }
                CursorUtils.close(c);
            }
        }
        return result;

    }

    /**
     * 任意一个组织有最新版本
     */
    public static boolean hasAnyNewerOrg() {
        // Applies the same per-row rule as hasNewerOrg to every active row and stops at the first
        // row that qualifies. The result is false when no active rows exist.
        boolean result = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.R_VERSION, TenementsTable.L_VERSION}, TenementsTable.STATUS + " = 'active'", null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String rVerion = c.getString(0);
                String lVersion = c.getString(1);
                if (TextUtils.isEmpty(lVersion)){
                    result = true;
                }
                if (!TextUtils.isEmpty(rVerion) && !TextUtils.isEmpty(lVersion)) {
                    if (rVerion.equals(lVersion) && !result) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
                if(result){
                    break;
                }
            }
            CursorUtils.close(c);
        }
        return result;
    }

    /**
     * 有任一组织未完成
     */
    public static boolean hasIncompleteOrg() {

        // Scans active rows for an l_version that is empty or "0". Because "0" is the column
        // default, an active tenement whose local version was never set counts as incomplete.
        boolean result = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.L_VERSION}, TenementsTable.STATUS + " = 'active'", null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String lVersion = c.getString(0);
                if (TextUtils.isEmpty(lVersion) || lVersion.equals("0")) {
                    result = true;
                    break;
                }
            }
            CursorUtils.close(c);
        }
        return result;
    }

    /**
     * Returns true when the table holds any row, whatever its status.
     */
    public static boolean hasAnyTenement() {
        boolean result = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, null, null, null, null, null, null);
        if (c != null) {
            result = c.moveToNext();
            CursorUtils.close(c);
        }
        return result;
    }

    /**
     * Collects the tids of active rows that pass the hasNewerOrg rule. The query has no ORDER BY,
     * so the list order is whatever SQLite returns.
     */
    public static List<String> getNewerTenementIds() {
        List<String> tenementIds = new ArrayList<String>();

        String[] projection = new String[]{TenementsTable.TID, TenementsTable.R_VERSION, TenementsTable.L_VERSION};
        String selection = TenementsTable.STATUS + " = ? ";
        String[] selectionArgs = new String[]{"active"};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String tidTemp = c.getString(c.getColumnIndex(TenementsTable.TID));
                String rVersion = c.getString(c.getColumnIndex(TenementsTable.R_VERSION));
                String lVersion = c.getString(c.getColumnIndex(TenementsTable.L_VERSION));
                if (TextUtils.isEmpty(lVersion)){
                    tenementIds.add(tidTemp);
                    continue;
                }
                // By this point l_version is non-empty, so a row is skipped when r_version is
                // empty or equal to it. Only differing non-empty versions are added.
                if (TextUtils.isEmpty(rVersion) || TextUtils.isEmpty(lVersion) || rVersion.equals(lVersion)) {
                    continue;
                } else {
                    tenementIds.add(tidTemp);
                }
            }
            CursorUtils.close(c);
        }
        return tenementIds;
    }

    /**
     * Returns the tid of the first row with mainCorp = 1, or "" when none exists. No ordering is
     * applied, so if several rows carry the flag, which one is returned is not fixed.
     */
    public static String getMainCorpTid() {
        String result = "";
        String[] projection = new String[]{TenementsTable.TID};
        String selection = TenementsTable.MAINCORP + " = 1";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                result = c.getString(0);
                break;
            }
            CursorUtils.close(c);
        }
        return result;
    }

    /**
     * Sets or clears the flag on one row without notifying; setMainCorp sends the notification.
     */
    private static void updateMainCorp(String tid, boolean isMainCorp) {
        ContentValues values = new ContentValues();
        values.put(TenementsTable.MAINCORP, isMainCorp ? 1 : 0);
        String whereClause = TenementsTable.TID + " = ? ";
        String[] argItems = new String[]{tid};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(TenementsTable.TABLE_NAME, values, whereClause, argItems);
    }

    /**
     * Moves the main-corp flag to tid. If no row was main, tid is flagged. Otherwise the old main
     * is cleared before the new one is set, so only one row keeps the flag when at most one had it
     * before. Calling this with the current main tid changes nothing and sends no notification.
     * Changes are announced on the "major" path segment.
     */
    public static void setMainCorp(Context context, String tid) {
        String originMain = getMainCorpTid();
        if (TextUtils.isEmpty(originMain)) {
            updateMainCorp(tid, true);
            Uri uri = TenementsTable.CONTENT_URI.buildUpon().appendPath("major")
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("tenement_id", tid)
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        } else {
            if (!originMain.equals(tid)) {
                updateMainCorp(originMain, false);
                updateMainCorp(tid, true);
                Uri uri = TenementsTable.CONTENT_URI.buildUpon().appendPath("major")
                        .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("tenement_id", tid)
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * An empty tid is ignored. This method sends no notification.
     */
    public static void updateShowTopDepart(String tid, boolean isShowTopDepart) {
        if (!TextUtils.isEmpty(tid)){
            ContentValues values = new ContentValues();
            values.put(TenementsTable.ISSHOWTOPDEPART, isShowTopDepart ? 1 : 0);
            String whereClause = TenementsTable.TID + " = ?";
            String[] argItems = new String[]{tid};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            db.update(TenementsTable.TABLE_NAME, values, whereClause, argItems);
        }
    }

    /**
     * An empty tid returns true without a query. Otherwise the result is true only if a row with
     * this tid has the flag at 1, so an unknown tid returns false.
     */
    public static boolean isShowTopDepart(String tid) {
        boolean result = true;
        if (!TextUtils.isEmpty(tid)) {
            String[] projection = new String[]{TenementsTable.ISSHOWTOPDEPART};
            String selection = TenementsTable.TID + "=? AND " + TenementsTable.ISSHOWTOPDEPART + " = 1";
            String[] selectionArgs = new String[]{tid};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            if (c != null) {
                result = c.getCount() > 0;
                CursorUtils.close(c);
            }
        }
        return result;
    }

    /**
     * An empty tid is ignored. This method sends no notification.
     */
    public static void updateFetchChild(String tid, boolean isFetchChild) {
        if (!TextUtils.isEmpty(tid)){
            ContentValues values = new ContentValues();
            values.put(TenementsTable.ISFETCHCHILD, isFetchChild ? 1 : 0);
            String whereClause = TenementsTable.TID + " = ?";
            String[] argItems = new String[]{tid};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            db.update(TenementsTable.TABLE_NAME, values, whereClause, argItems);
        }
    }

    /**
     * Mirrors isShowTopDepart. An empty tid returns true, and an unknown tid or a flag of 0
     * returns false.
     */
    public static boolean isFetchChild(String tid) {
        boolean result = true;
        if (!TextUtils.isEmpty(tid)) {
            String[] projection = new String[]{TenementsTable.ISFETCHCHILD};
            String selection = TenementsTable.TID + "=? AND " + TenementsTable.ISFETCHCHILD + " = 1";
            String[] selectionArgs = new String[]{tid};
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            if (c != null) {
                result = c.getCount() > 0;
                CursorUtils.close(c);
            }
        }
        return result;
    }


    /**
     * Stores the icon path for the tenement without notifying observers.
     */
    public static void setIcon(String tenementId, String path) {
        ContentValues values = new ContentValues();
        values.put(TenementsTable.ICON, path);
        String whereClause = TenementsTable.TID + " = ?";
        String[] argItems = new String[]{tenementId};
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        rdb.update(TenementsTable.TABLE_NAME, values, whereClause, argItems);
    }

    /**
     * Unlike the name getters, this returns null rather than "" when no row matches.
     */
    public static String getIconUrl(String tenementId) {
        String iconUrl = null;
        String selection = TenementsTable.TID + " = ?";
        // a null id is bound as the text "null", matching no row
        String[] selectionArgs = new String[]{String.valueOf(tenementId)};
        String[] projection = new String[]{TenementsTable.ICON};
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        Cursor cursor = rdb.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int index = 0;
                iconUrl = cursor.getString(index);
            }
            CursorUtils.close(cursor);
        }
        return iconUrl;
    }

    /**
     * Reads the comma-joined admin column and splits it. "a,b" becomes [a, b]. A missing row or an
     * empty value gives an empty list.
     */
    public static List<String> getAdminIdByTid(String tid) {
        List<String> adminIds = new ArrayList<String>();
        String adminUserId = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.ADMIN}, TenementsTable.TID + " = ?", new String[]{tid}, null, null, null);
        while (cursor.moveToNext()) {
            int index = 0;
            adminUserId = cursor.getString(index);
        }
        cursor.close();
        if (!TextUtils.isEmpty(adminUserId)) {
            String[] adminUserIds = adminUserId.split(",");
            for (int i = 0; i < adminUserIds.length; i++) {
                adminIds.add(adminUserIds[i]);
            }
        }
        return adminIds;
    }

    /**
     * A NULL column value is returned as "", so callers never get null here.
     */
    public static String getSupperAdminByTid(String tid) {
        String resultStr = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.query(TenementsTable.TABLE_NAME, new String[]{TenementsTable.SUPERADMIN}, TenementsTable.TID + " = ?", new String[]{tid}, null, null, null);
        while (cursor.moveToNext()) {
            int index = 0;
            resultStr = cursor.getString(index);
        }
        CursorUtils.close(cursor);
        return null == resultStr ? "" : resultStr;
    }

    /**
     * Writes status without notifying. The query methods above only count rows whose status is
     * exactly "active".
     */
    public static void updateStatus(String tid, String status) {
        ContentValues values = new ContentValues();
        values.put(TenementsTable.STATUS, status);
        String whereClause = TenementsTable.TID + " = ?";
        String[] argItems = new String[]{tid};
        SQLiteDatabase rdb = DBHelper.getWritableDatabase();
        rdb.update(TenementsTable.TABLE_NAME, values, whereClause, argItems);
    }

    /**
     * Defaults to "active" when no row matches, so an unknown tid reads as active.
     */
    public static String getStatus(String tid) {
        String result = "active";
        String[] projection = new String[]{TenementsTable.STATUS};
        String selection = TenementsTable.TID + " = ?";
        String[] selectionArgs = new String[]{tid};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getString(0);
            }
            CursorUtils.close(c);
        }
        return result;
    }

    /**
     * Returns true when any row, active or not, has voice_gateway_enabled set to 1.
     */
    public static boolean hasVoiceGataway(){
        boolean result = false;
        String[] projection = new String[]{TenementsTable.TID};
        String selection = TenementsTable.VOICE_GATEWAY_ENABLED + " = 1";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor c = db.query(TenementsTable.TABLE_NAME, projection, selection, null, null, null, null);
        if (c != null) {
            result = c.getCount() > 0;
            CursorUtils.close(c);
        }
        return result;
    }
}
