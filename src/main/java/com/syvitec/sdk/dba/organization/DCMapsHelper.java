/*
 * Reads and writes the dcmap table, whose rows tie a user jid to a department gid within a tid. It
 * answers membership and department-name questions by joining that table with the department
 * table. Every method is static and gets the writable database from DBHelper itself, so no state
 * is kept between calls. Simple lookups pass values as bound selection arguments, while the joined
 * queries put escaped literals into raw SQL. Joined results are ordered by the department's
 * sortnum, so earlier rows stand for earlier-sorted departments.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DCMapsHelper {

	private static DCMapsHelper sInstance = new DCMapsHelper();

	public static DCMapsHelper getInstance() {
		return sInstance;
	}

	private DCMapsHelper() {
	}

	// 转义单引号，避免拼接 SQL 时被注入
	private static String escape(String value) {
		// Doubling each single quote keeps the value inside its quoted literal, so O'Neil becomes
		// O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns 1 when the row is written and 0 when insert reports -1. Because gid and jid are
	 * unique together with ON CONFLICT REPLACE, adding the same user to the same department again
	 * replaces the old row, even under a different tid, and still returns 1.
	 */
	public static int insert(String tid, String gid, String jid, int sortnum) {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DCMapsTable.TID, tid);
		values.put(DCMapsTable.GID, gid);
		values.put(DCMapsTable.JID, jid);
		values.put(DCMapsTable.SORTNUM, sortnum);
		long rowID = db.insert(DCMapsTable.TABLE_NAME, null, values);
		return (-1 != rowID) ? 1 : 0;
	}

	/**
	 * Removes at most one row, since gid and jid together are unique.
	 */
	public static void delete(String gid, String jid) {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		String where = DCMapsTable.GID + " = ? AND " + DCMapsTable.JID
				+ " = ?";
		String[] whereArgs = new String[] { gid, jid };
		db.delete(DCMapsTable.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Removes the user's links to every department in every tid.
	 */
	public static void deleteByJid(String jid) {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		String where = DCMapsTable.JID + " = ?";
		String[] whereArgs = new String[] { jid };
		db.delete(DCMapsTable.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Removes the user's links to all departments of one tid and leaves the links in other tids.
	 */
	public static void deleteFromTenement(String tid, String jid) {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		String where = DCMapsTable.TID + " = ? AND " + DCMapsTable.JID
				+ " = ?";
		String[] whereArgs = new String[] { tid, jid };
		db.delete(DCMapsTable.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Deletes links whose gid is no longer a department id. If the department table has no rows,
	 * NOT IN is true for every link, so the whole map is cleared.
	 */
	public static void deleteInvalidMap() {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		String where = DCMapsTable.GID + " NOT IN (SELECT "
				+ "id" + " FROM "
				+ "department" + ")";
		db.delete(DCMapsTable.TABLE_NAME, where, null);
	}

	/**
	 * Deletes links to departments whose count column is 0. Links to gids that are missing from
	 * the department table are not touched here.
	 */
	public static void deleteEmptyMap() {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		String where = DCMapsTable.GID + " IN (SELECT " + "id"
				+ " FROM " + "department" + " WHERE "
				+ "count" + " = 0 )";
		db.delete(DCMapsTable.TABLE_NAME, where, null);
	}

	public static int getCountByTid(String tid) {
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		// count(gid) counts every row of the tid because gid is NOT NULL. An unknown tid gives 0.
		sql.append("SELECT").append(" count(").append(DCMapsTable.GID)
				.append(") AS count").append(" FROM ")
				.append(DCMapsTable.TABLE_NAME).append(" WHERE ")
				.append(DCMapsTable.TID).append(" = ").append("'").append(escape(tid))
				.append("'").append(";");
		Cursor cursor = db.rawQuery(sql.toString(), null);
		int count = 0;
		// An aggregate query always returns one row, so moveToFirst succeeds even when the count
		// is 0.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	// 按部门排序后取第一个部门
	public static String getDepartmentId(String tid, String jid) {
		String result = "";
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder("SELECT");
		sql.append(" t1.").append(DCMapsTable.GID);
		sql.append(" FROM ").append(DCMapsTable.TABLE_NAME).append(" t1");
		sql.append(" LEFT JOIN ").append("department").append(
				" t2");
		sql.append(" ON t1.").append(DCMapsTable.GID);
		sql.append(" = t2.").append("id");
		sql.append(" WHERE t1.").append(DCMapsTable.TID).append(" = ");
		sql.append("'").append(escape(tid)).append("'");
		sql.append(" AND t1.").append(DCMapsTable.JID).append(" = ");
		sql.append("'").append(escape(jid)).append("'");
		// In ascending order SQLite puts NULL first, so a link whose gid has no department row
		// sorts ahead of matched ones. When nothing matches tid and jid, the result stays the
		// empty string.
		sql.append(" ORDER BY t2.").append("sortnum");
		sql.append(";");

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				result = cursor.getString(0);
			}
			CursorUtils.close(cursor);
		}
		return result;
	}

	/**
	 * 获取某个公司的用户Id列表
	 */
	public static List<String> getUserIdsByTid(String tid) {
		List<String> jids = new ArrayList<String>();
		// An empty or null tid skips the query and returns an empty ArrayList.
		if (!TextUtils.isEmpty(tid)) {
			SQLiteDatabase database = DBHelper.getWritableDatabase();
			String selection = DCMapsTable.TID + " = ? ";
			String[] selectionArgs = { tid };
			Cursor cursor = database.query(DCMapsTable.TABLE_NAME,
					new String[] { DCMapsTable.JID }, selection,
					selectionArgs, null, null, null);
			if (cursor != null) {
				// A user in several departments of the tid appears once per department, because
				// there is one row per gid. Each jid goes through GzbIdUtils.generateUserId before
				// it is added.
				while (cursor.moveToNext()) {
					String jid = cursor.getString(0);
					jids.add(GzbIdUtils.generateUserId(jid));
				}
				CursorUtils.close(cursor);
			}
		}
		return jids;
	}

	/**
	 * 获取该人员所在的组织列表
	 */
	public static List<String> getTenementIdsByJid(String jid) {
		List<String> tids = null;
		if (!TextUtils.isEmpty(jid)) {
			tids = new ArrayList<String>();
			SQLiteDatabase database = DBHelper.getWritableDatabase();
			String selection = DCMapsTable.JID + " = ? ";
			String[] selectionArgs = { jid };
			Cursor cursor = database.query(DCMapsTable.TABLE_NAME,
					new String[] { DCMapsTable.TID }, selection,
					selectionArgs, null, null, DCMapsTable.TID);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String tid = cursor.getString(0);
					tids.add(tid);
				}
				CursorUtils.close(cursor);
			}
		} else {
			// Collections.emptyList rejects additions, unlike the ArrayList returned for a
			// non-empty jid.
			tids = Collections.emptyList();
		}
		return tids;
	}

	/**
	 * 个人是否在我的组织架构中
	 */
	public static boolean inMyOrganization(String jid) {
		// True when the jid has at least one link in any tid. An empty jid yields an empty list,
		// and so false.
		List<String> tids = DCMapsHelper.getTenementIdsByJid(jid);
		if (CollectionUtils.isEmpty(tids)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取人员部门信息
	 * 
	 * @param tid
	 *            如果为组织Id，则返回组织相关的部门名；如果为空返回第一个部门名
	 */
	public static String getDepartmentNameByJid(String tid, String jid) {
		String result = "";
		if (!TextUtils.isEmpty(jid)) {
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT").append(" t1." + DCMapsTable.TID).append(",")
					.append(" t2." + "name");
			sql.append(" FROM ").append(DCMapsTable.TABLE_NAME).append(" t1");
			sql.append(" LEFT JOIN ").append("department")
					.append(" t2");
			sql.append(" ON t1.").append(DCMapsTable.GID);
			sql.append(" = t2.").append("id");
			sql.append(" WHERE t1.").append(DCMapsTable.JID).append(" = ");
			sql.append("'").append(escape(jid)).append("'");
			sql.append(" ORDER BY t2.").append("sortnum");
			sql.append(";");

			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				// Each row first overwrites result. When tid is empty the loop stops at the first
				// row by sortnum; otherwise it stops at the first row whose tid matches. If no row
				// matches, result keeps the last row's name: rows (A, Sales) then (B, Ops) give
				// Ops for tid B and also for tid C.
				while (cursor.moveToNext()) {
					// The LEFT JOIN gives a null name when the gid has no department row.
					result = cursor.getString(cursor
							.getColumnIndex("name"));
					if (!TextUtils.isEmpty(tid)) {
						if (!tid.equals(cursor.getString(cursor
								.getColumnIndex(DCMapsTable.TID)))) {
							continue;
						} else {
							break;
						}
					} else {
						break;
					}
				}
				CursorUtils.close(cursor);
			}
		}
		return result;
	}

	/**
	 * 获取人员多部门信息
	 * 
	 * @param tid
	 *            如果为组织Id，则返回组织相关的部门名；否则返回任一组织的部门名
	 */
	public static String getMultiDepartmentNamesByJid(String tid, String jid) {
		String result = "";
		if (!TextUtils.isEmpty(jid)) {
			// Keyed by tid. Each value is a comma-joined list of that tid's department names in
			// sortnum order, for example A maps to Sales,Ops.
			Map<String, String> department_Tids = new HashMap<String, String>();
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT").append(" t1." + DCMapsTable.TID).append(",")
					.append(" t2." + "name");
			sql.append(" FROM ").append(DCMapsTable.TABLE_NAME).append(" t1");
			sql.append(" LEFT JOIN ").append("department")
					.append(" t2");
			sql.append(" ON t1.").append(DCMapsTable.GID);
			sql.append(" = t2.").append("id");
			sql.append(" WHERE t1.").append(DCMapsTable.JID).append(" = ");
			sql.append("'").append(escape(jid)).append("'");
			sql.append(" ORDER BY t2.").append("sortnum");
			sql.append(";");

			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String departmentName = cursor.getString(cursor
							.getColumnIndex("name"));
					String newTid = cursor.getString(cursor
							.getColumnIndex(DCMapsTable.TID));

					if (department_Tids.get(newTid) != null) {
						StringBuilder sb = new StringBuilder(
								department_Tids.get(newTid));
						sb.append(",").append(departmentName);
						department_Tids.put(newTid, sb.toString());
					} else {
						department_Tids.put(newTid, departmentName);
					}

				}
				CursorUtils.close(cursor);
			}

			if (department_Tids.isEmpty()) {
				return result;
			} else {
				// With only one tid, its list is returned whatever tid was passed in.
				if (department_Tids.size() == 1) {
					for (Entry<String, String> entry : department_Tids
							.entrySet()) {
						result = entry.getValue();
						return result;
					}
				} else {
					// With several tids, a matching tid picks its own list. Otherwise the first
					// entry the HashMap yields is returned, and HashMap iteration order is not
					// defined, so which tid that is cannot be known in advance.
					if (!TextUtils.isEmpty(tid)
							&& department_Tids.containsKey(tid)) {
						return department_Tids.get(tid);
					} else {
						for (Entry<String, String> entry : department_Tids
								.entrySet()) {
							result = entry.getValue();
							return result;
						}
					}
				}
			}
		}
		return result;
	}
}
