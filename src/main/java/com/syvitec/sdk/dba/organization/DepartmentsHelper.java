/*
 * Reads and writes department rows in the SQLite department table on behalf of the organization
 * data layer, using column names from DepartmentsTable and the shared writable database from
 * DBHelper. Every operation is a static method. A singleton instance exists, but the methods need
 * no instance. Single-row lookups return "" (or "0" for the version) when nothing matches.
 * updateTopDepartmentName combines tenant names from TenementHelper with the top-department
 * lookups here inside one transaction. updateVersions copies new versions from orgUpdateList into
 * existing rows and then sends a change notification on a version sub-URI of the table's content
 * URI.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * desc: table operation of {@link DepartmentsTable}
 */

public class DepartmentsHelper {

    /**
     * Log tag used when updateTopDepartmentName catches an exception.
     */
    private static String TAG = "DepartmentsHelper";

    /**
     * Created eagerly when the class loads; every method is static, so callers can also skip
     * getInstance.
     */
    private static DepartmentsHelper sInstance = new DepartmentsHelper();

    public static DepartmentsHelper getInstance() {
        return sInstance;
    }

    private DepartmentsHelper() {

    }

    /**
     * insert a department
     *
     * @param department department
     * @return 1 in success, 0 on failed.
     */
    public static int insert(Department department) {
        // The table declares UNIQUE(id) ON CONFLICT REPLACE, so inserting an id that already
        // exists replaces that row instead of failing, and this method still returns 1.
        ContentValues values = new ContentValues();
        values.put(DepartmentsTable.TID, department.getTid());
        values.put(DepartmentsTable.PARENTID, department.getParentID());
        values.put(DepartmentsTable.ID, department.getID());
        values.put(DepartmentsTable.NAME, department.getName());
        values.put(DepartmentsTable.VERSION, department.getVersion());
        values.put(DepartmentsTable.COUNT, department.getCount());
        values.put(DepartmentsTable.SORTNUM, department.getSortnum());
        long id = DBHelper.getWritableDatabase().insert(DepartmentsTable.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on error, which maps to 0; any row id maps to 1.
        return -1 != id ? 1 : 0;
    }

    /**
     * delete department by id
     *
     * @param id department id
     */
    public static void delete(String id) {
        // Removes at most one row, because id is unique in the table.
        DBHelper.getWritableDatabase().delete(DepartmentsTable.TABLE_NAME, DepartmentsTable.ID + "=?", new String[]{id});
    }

    /**
     * delete departments by tid
     *
     * @param tid tid
     */
    public static void deleteByTid(String tid) {
        // Removes every department of one tenant in a single statement.
        DBHelper.getWritableDatabase().delete(DepartmentsTable.TABLE_NAME, DepartmentsTable.TID + "=?", new String[]{tid});
    }

    /**
     * update department`s name by id
     *
     * @param id
     * @param name
     */
    public static void updateDepartmentName(String id, String name) {
        ContentValues values = new ContentValues();
        values.put(DepartmentsTable.NAME, name);
        DBHelper.getWritableDatabase().update(DepartmentsTable.TABLE_NAME, values, DepartmentsTable.ID + " = ?", new String[]{id});
    }

    /**
     * get department name by id
     *
     * @param id id
     * @return department name, empty string if not found
     */
    public static String getDepartmentNameById(String id) {
        String name = "";
        // An empty or null id returns "" without running a query.
        if (!TextUtils.isEmpty(id)) {
            String[] columns = {DepartmentsTable.NAME};
            Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME, columns, DepartmentsTable.ID + "=?", new String[]{id}, null, null, null);
            if (cursor != null) {
                // Because id is unique, at most one row comes back; the loop keeps the last name
                // read.
                while (cursor.moveToNext()) {
                    name = cursor.getString(0);
                }
            }
            CursorUtils.close(cursor);
        }
        return name;
    }

    /**
     * get top department id by tid
     *
     * @param tid tid
     * @return department id, empty string if not found
     */
    public static String getTopDepartmentIdByTid(String tid) {
        String id = "";
        String[] columns = {DepartmentsTable.ID};
        // The top department is the row whose parentID is exactly the empty string; a NULL
        // parentID does not match this test. Only the first matching row is used.
        Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME, columns,
                DepartmentsTable.PARENTID + " = '' AND " + DepartmentsTable.TID + " = ?",
                new String[]{tid}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            CursorUtils.close(cursor);
        }
        return id;
    }

    /**
     * get empty departments
     *
     * @return department id set
     */
    public static List<String> getEmptyDepartmentIds() {
        List<String> list = new ArrayList<>();
        String[] projection = {DepartmentsTable.ID};
        // Matches rows whose count column is 0, across all tenants, since no tid filter is
        // applied.
        String selection = "count = 0";
        Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME,
                projection, selection, null, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            CursorUtils.close(cursor);
        }

        return list;
    }

    /**
     * update department`s name when the tenement`s name(or short name) changed
     */
    public static void updateTopDepartmentName() {
        DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // For each tenant, prefers the short name and falls back to the full name. The
            // tenant's top department is then renamed only when its current name is empty or
            // differs. For example, short name "" and name "Acme" give "Acme"; a top department
            // already named "Acme" is skipped.
            List<String> tids = TenementHelper.getTenementIds();
            for (String tid : tids) {
                // look for the tenementshortname then tenementname
                String shortName = TenementHelper.getTenementShortNameByTid(tid);
                if (TextUtils.isEmpty(shortName)) {
                    shortName = TenementHelper.getTenementNameByTid(tid);
                }

                String departId = getTopDepartmentIdByTid(tid);
                String departName = getDepartmentNameById(departId);
                if (!TextUtils.isEmpty(departName) && departName.equals(shortName)) {
                    continue;
                }

                updateDepartmentName(departId, shortName);
            }
            // Reached only when every tenant was processed; an exception skips it, so the
            // transaction ends without being marked successful.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "updateTopDepartmentName FAILED:" + e);
        } finally {
            DBHelper.endTransaction();
        }
    }


    /**
     * Update the version of the existing departments from the update list
     * then broadcast update
     *
     * @param context context
     * @param gids    id set
     */
    public static void updateVersions(Context context, List<String> gids) {
        // Returning early on null or empty input keeps the SQL from ending in "in ()" and keeps
        // deleteCharAt from running without a comma present.
        if (null == gids || gids.isEmpty()) {
            return;
        }

        StringBuffer sql = new StringBuffer();
        // This builds an INSERT ... SELECT from the table into itself. Because of ON CONFLICT
        // REPLACE on id, each selected row replaces the existing one. The replacement keeps every
        // column except version, which comes from orgUpdateList. The replaced row gets a new _id.
        // With the LEFT JOIN, an id that has no gid in orgUpdateList gets a NULL version.
        sql.append("INSERT INTO ").append(DepartmentsTable.TABLE_NAME)
                .append("(")
                .append(DepartmentsTable.ID)
                .append(",").append(DepartmentsTable.TID)
                .append(",").append(DepartmentsTable.PARENTID)
                .append(",").append(DepartmentsTable.NAME)
                .append(",").append(DepartmentsTable.VERSION)
                .append(",").append(DepartmentsTable.SORTNUM)
                .append(",").append(DepartmentsTable.COUNT)
                .append(")")
                .append(" SELECT ").append("t1.").append(DepartmentsTable.ID)
                .append(",").append(" t1.").append(DepartmentsTable.TID)
                .append(",").append(" t1.").append(DepartmentsTable.PARENTID)
                .append(",").append(" t1.").append(DepartmentsTable.NAME)
                .append(",").append(" t2.").append(DepartmentsTable.VERSION)
                .append(",").append(" t1.").append(DepartmentsTable.SORTNUM)
                .append(",").append(" t1.").append(DepartmentsTable.COUNT)
                .append(" FROM ").append(DepartmentsTable.TABLE_NAME)
                .append(" t1 LEFT JOIN ").append("orgUpdateList").append(" t2")
                .append(" ON ").append(" t1.").append(DepartmentsTable.ID)
                .append(" = ").append("t2.").append("gid")
                .append(" WHERE ").append("t1.").append(DepartmentsTable.ID)
                .append(" in (");

        // Each id becomes a quoted literal followed by a comma. For example, ["a", "b'c"] produces
        // ('a','b''c',), and the two lines below turn that into ('a','b''c').
        for (String id : gids) {
            // escape single quotes so an id cannot break out of the literal
            sql.append("'").append(String.valueOf(id).replace("'", "''")).append("',");
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(")");

        DBHelper.getWritableDatabase().execSQL(sql.toString());
        Uri dnuri = DepartmentsTable.CONTENT_URI.buildUpon().appendPath(DepartmentsTable.VERSION)
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("gids", gids.toString())
                .appendQueryParameter("batch", String.valueOf(true))
                .build();
        context.getContentResolver().notifyChange(dnuri, null);
    }

    /**
     * get renewable departments with latest versions when compare with
     * remote departments version <br>
     * <pre>
     * {@code
     * SELECT t1.id, t1.name, t1.count, t2.version
     * FROM department t1 LEFT JOIN orgUpdateList t2 ON t1.id = gid
     * WHERE t1.version != t2.version [AND tid = tid]
     * }
     * </pre>
     *
     * @return Department Id, Department Name, Department Count, Department Version
     */
    public static List<Department> getRenewableDepartments(String tid) {
        List<Department> list = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // The inner join comes from SQL NULL rules: when t2.version is NULL, "!=" yields NULL, so
        // departments with no orgUpdateList row are excluded. Rows whose stored version is NULL
        // are excluded too. Only departments whose version differs from the update list are
        // returned.
        selection.append("select ")
                .append(" t1.").append(DepartmentsTable.ID).append(", ")
                .append(" t1.").append(DepartmentsTable.NAME).append(", ")
                .append(" t1.").append(DepartmentsTable.COUNT).append(", ")
                .append(" t2.").append(DepartmentsTable.VERSION)
                .append(" from ").append(DepartmentsTable.TABLE_NAME).append(" t1 ")
                .append(" left join ").append("orgUpdateList").append(" t2 ON t1.")
                .append(DepartmentsTable.ID).append(" = ").append("gid")
                .append(" where t1.").append(DepartmentsTable.VERSION)
                .append(" != t2.").append(DepartmentsTable.VERSION);

        // With a null or empty tid, no filter is added and args stays null, so departments of all
        // tenants are returned.
        String[] args = null;
        // filter by tenement when a tid is given
        if (!TextUtils.isEmpty(tid)) {
            selection.append(" AND ").append(DepartmentsTable.TID).append(" = ?");
            args = new String[]{tid};
        }

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(selection.toString(), args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(DepartmentsTable.ID));
                Department department = new Department(id);

                department.setName(cursor.getString(cursor.getColumnIndex(DepartmentsTable.NAME)));//name
                department.setCount(cursor.getInt(cursor.getColumnIndex(DepartmentsTable.COUNT)));//count
                // The select list holds only one column named version, the t2 value. So the
                // returned Department carries the new version, not the stored one.
                department.setVersion(cursor.getString(cursor.getColumnIndex(DepartmentsTable.VERSION)));//version

                list.add(department);
            }

            CursorUtils.close(cursor);
        }

        return list;
    }

    public static String getVersion(String id) {
        // Defaults to "0" when no row matches, the same value as the version column's DEFAULT. A
        // stored NULL version comes back as null.
        String version = "0";

        String[] projection = {DepartmentsTable.VERSION};
        String selection = DepartmentsTable.ID + " = ?";
        String[] selectionArgs = {id};
        Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME,
                projection, selection, selectionArgs, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                version = cursor.getString(0);
            }

            CursorUtils.close(cursor);
        }

        return version;
    }

    /**
     * get department tree with its sortnum <br/>
     * SQL: select id, parentID, name from {@code DepartmentsTable.TABLE_NAME}
     * where {@code DepartmentsTable.TID} = tid order by {@code DepartmentsTable.SORTNUM}
     *
     * @return departments
     */
    public static HashMap<String, Department> getTenementDepartTree(String tid) {
        // LinkedHashMap keeps the insertion order, so iterating the result follows sortnum order.
        // Keys are department ids, which are unique, so no entry is overwritten.
        HashMap<String, Department> departTree = new LinkedHashMap<String, Department>();

        String[] projection = {DepartmentsTable.ID, DepartmentsTable.PARENTID, DepartmentsTable.NAME};
        String selection = DepartmentsTable.TID + " = ?";
        String[] selectionArgs = {tid};
        Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME, projection, selection,
                selectionArgs, null, null, DepartmentsTable.SORTNUM);
        if (cursor != null) {
            int idIndex = cursor.getColumnIndex(DepartmentsTable.ID);
            int parentIdIndex = cursor.getColumnIndex(DepartmentsTable.PARENTID);
            int nameIndex = cursor.getColumnIndex(DepartmentsTable.NAME);
            while (cursor.moveToNext()) {
                Department department = new Department(cursor.getString(idIndex)); // id
                department.setParentID(cursor.getString(parentIdIndex)); // parentId
                department.setName(cursor.getString(nameIndex)); // name
                departTree.put(cursor.getString(idIndex), department);
            }
            CursorUtils.close(cursor);
        }

        return departTree;
    }

    /**
     * get parent department id
     *
     * @param id id
     * @return parent department id, empty string if not found
     */
    public static String getParentId(String id) {
        String parentId = "";
        // An empty or null id returns "" without querying.
        if (TextUtils.isEmpty(id)) {
            return parentId;
        }

        String[] projection = {DepartmentsTable.PARENTID};
        String selection = DepartmentsTable.ID + " = ?";
        String[] selectionArgs = {id};
        Cursor cursor = DBHelper.getWritableDatabase().query(DepartmentsTable.TABLE_NAME, projection, selection,
                selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            parentId = cursor.getString(0);
        }
        CursorUtils.close(cursor);

        return parentId;
    }
}
