/*
 * Finds departments that need refreshing by left-joining the orgUpdateList table to the department
 * table on gid. A gid counts as renewable when no department has that id or when the two version
 * columns differ, optionally limited to one tid. It also reads a single stored version. Every
 * method is static, and the singleton instance holds no state.
 */
package com.syvitec.sdk.dba.organization;

import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.dba.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgUpdateListHelper {

    private static OrgUpdateListHelper sInstance = new OrgUpdateListHelper();

    public static OrgUpdateListHelper getInstance() {
        return sInstance;
    }

    private OrgUpdateListHelper() {
    }

    /**
     * 获取待更新的组列表
     */
    public static List<String> getRenewableDepartmentIds(String tid) {
        List<String> gids = new ArrayList<String>();
        // The IS NULL test is needed because, with no matching department, t1.version !=
        // t2.version is NULL rather than true, and that gid would otherwise be dropped. The OR is
        // parenthesised so the optional tid filter covers both cases. Example: gid g1 at version 3
        // against department version 2 is returned, while equal versions are not.
        StringBuilder sql = new StringBuilder().append("SELECT ").append(OrgUpdateListTable.GID)
                .append(" FROM ").append(OrgUpdateListTable.TABLE_NAME).append(" t1")
                .append(" LEFT JOIN ").append("department").append(" t2 ON t1.")
                .append(OrgUpdateListTable.GID).append(" = t2.").append("id")
                .append(" WHERE (t2.").append("id").append(" IS NULL OR")
                .append(" t1.").append(OrgUpdateListTable.VERSION).append(" != t2.").append("version").append(")");
        String[] selectionArgs = null;
        // A null or empty tid leaves the filter out and passes null arguments, so gids of every
        // tid are returned.
        if (!TextUtils.isEmpty(tid)) {
            sql.append(" AND t1.").append(OrgUpdateListTable.TID).append(" = ?");
            selectionArgs = new String[]{tid};
        }
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql.toString(), selectionArgs);
        while (cursor.moveToNext()) {
            gids.add(cursor.getString(0));
        }
        cursor.close();
        return gids;
    }

    /**
     * Runs the same query and also returns each renewable gid mapped to its orgUpdateList version.
     */
    public static Map<String, String> getRenewableDepartMap(String tid) {
        Map<String, String> gids = new HashMap<String, String>();
        StringBuilder sql = new StringBuilder().append("SELECT ").append(OrgUpdateListTable.GID).append(", t1.")
                .append(OrgUpdateListTable.VERSION).append(" FROM ").append(OrgUpdateListTable.TABLE_NAME)
                .append(" t1").append(" LEFT JOIN ").append("department")
                .append(" t2 ON t1.").append(OrgUpdateListTable.GID).append(" = t2.").append("id")
                .append(" WHERE (t2.").append("id").append(" IS NULL OR")
                .append(" t1.").append(OrgUpdateListTable.VERSION).append(" != t2.").append("version").append(")");
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(tid)) {
            sql.append(" AND t1.").append(OrgUpdateListTable.TID).append(" = ?");
            selectionArgs = new String[]{tid};
        }
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql.toString(), selectionArgs);
        if (cursor != null && !cursor.isClosed()) {
            int gidIndex = cursor.getColumnIndex(OrgUpdateListTable.GID);
            int versionIndex = cursor.getColumnIndex(OrgUpdateListTable.VERSION);
            while (cursor.moveToNext()) {
                gids.put(cursor.getString(gidIndex), cursor.getString(versionIndex));
            }
            cursor.close();
        }
        return gids;

    }

    /**
     * Returns the stored version for gid, or "0" when there is no row or no cursor. gid is UNIQUE
     * in the table, so the loop sees at most one row.
     */
    public static String getVersion(String gid) {
        Cursor cursor = DBHelper.getWritableDatabase().query(OrgUpdateListTable.TABLE_NAME, new String[] {
                OrgUpdateListTable.VERSION }, OrgUpdateListTable.GID + " = ?", new String[] { gid }, null, null, null);
        if (cursor != null) {
            String version = "0";
            while (cursor.moveToNext()) {
                version = cursor.getString(0);
            }
            cursor.close();
            return version;
        } else {
            return "0";
        }
    }

}
