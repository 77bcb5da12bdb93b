/*
 * Static helpers over the friendApplyMessage table, which holds friend applications and whether
 * each has been seen. Most writes go straight to DBHelper's writable database and are then
 * announced through notifyChange. That method posts the table URI with method, apply_id and batch
 * parameters. updateChecked instead routes its update through the ContentResolver. insert stores
 * the operator's jid in both apply_id and operator_jid. Since apply_id is unique with ON CONFLICT
 * REPLACE, each operator keeps at most one row, and a newer application overwrites the older one.
 * The checked column is 1 once an application has been seen and 0 while unread.
 */
package com.syvitec.sdk.dba.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.portal.PortalHelper;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class FriendApplyMessageHelper {
    /**
     * The simple class name is 24 characters long, so the substring keeps the first 23 and drops
     * the final letter, fitting Android's 23-character log-tag limit.
     */
    private static final String TAG = FriendApplyMessageHelper.class.getSimpleName().substring(0, 23);

    /**
     * Returns 1 when a row was written and 0 for a null database, null data or a failed insert.
     * Callers add these results to count successes.
     */
    private static int insert(SQLiteDatabase db, FriendApplyMessage applyData) {
        int result = 0;
        if (db != null && applyData != null) {
            ContentValues values = new ContentValues();
            // apply_id is filled from the operator id, the same value as operator_jid below.
            // Together with the unique apply_id, this collapses repeated applications from one
            // operator into a single row.
            values.put(FriendApplyMessageTable.APPLY_ID, GzbJid.getJid(applyData.getOperatorId()));
            values.put(FriendApplyMessageTable.APPLY_DESC, applyData.getApplyDesc());
            values.put(FriendApplyMessageTable.APPLY_STATE, applyData.getApplyStatus().getValue());
            values.put(FriendApplyMessageTable.TIMESTAMP, applyData.getTimeStamp());
            values.put(FriendApplyMessageTable.OPERATOR_JID, GzbJid.getJid(applyData.getOperatorId()));
            values.put(FriendApplyMessageTable.CHECKED, applyData.isChecked() ? 1 : 0);
            long id = db.insert(FriendApplyMessageTable.TABLE_NAME, null, values);
            if (-1 != id) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * 单条插入
     *
     * @param context
     * @param applyData
     */
    public static boolean insertFriendApplyMessage(Context context, FriendApplyMessage applyData) {
        // The returned value is true in every case; only the notification depends on whether the
        // insert wrote a row.
        int result = insert(DBHelper.getWritableDatabase(), applyData);
        if (result > 0) {
            QueryParamConstant.MethodType method;
            // Announces ADD when PortalHelper finds no portal for this fixed UUID, otherwise
            // UPDATE. The same UUID string is sent as the apply_id parameter in notifyChange.
            if (PortalHelper.getInstance().getPortalBy(context, UUID.fromString("5ab1933d-5e7a-45a3-9ec8-6e7ae2aec517")) == null) {
                method = QueryParamConstant.MethodType.ADD;
            } else {
                method = QueryParamConstant.MethodType.UPDATE;
            }
            notifyChange(context, method, false);
        }

        return true;
    }

    /**
     * 批量插入
     */
    public static int bulkInsertFriendApplyMessage(Context context, List<FriendApplyMessage> applyDataList) {
        // result counts the rows written. For example, three items with one null give 1+0+1 = 2.
        int result = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (FriendApplyMessage applyData : applyDataList) {
                result += insert(db, applyData);
            }
            // Reached only when no item threw. If an exception occurs, this is skipped, result
            // becomes -1 and endTransaction closes the transaction without the success mark.
            DBHelper.setTransactionSuccessful();

        } catch (Exception ex) {
            result = -1;
            Logger.e(TAG, "#bulkInsert FriendApplyMessage", ex);
        } finally {
            DBHelper.endTransaction();
        }
        Logger.d(TAG, "bulkInsertFriendApplyMessage: " + result);

        // A rolled-back batch (-1) or one that wrote nothing (0) sends no notification; any
        // written rows send one non-batch change.
        if (result > 0) {
            QueryParamConstant.MethodType method;
            if (PortalHelper.getInstance().getPortalBy(context, UUID.fromString("5ab1933d-5e7a-45a3-9ec8-6e7ae2aec517")) == null) {
                method = QueryParamConstant.MethodType.ADD;
            } else {
                method = QueryParamConstant.MethodType.UPDATE;
            }
            notifyChange(context, method, false);
        }

        return result;
    }

    /**
     * 查询最新一条好友申请
     */
    public static FriendApplyMessage getFriendApplyMessage() {
        FriendApplyMessage applyData = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder
            .select(FriendApplyMessageTable.APPLY_DESC,
                    FriendApplyMessageTable.APPLY_STATE,
                    FriendApplyMessageTable.TIMESTAMP,
                    FriendApplyMessageTable.CHECKED,
                    FriendApplyMessageTable.OPERATOR_JID)
            .from(FriendApplyMessageTable.TABLE_NAME + " order by " + FriendApplyMessageTable.TIMESTAMP + " desc")
            .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToNext()) {
            applyData = new FriendApplyMessage();
            FriendApplyMessage.ApplyStatus status =
                FriendApplyMessage.ApplyStatus.fromInt(cursor.getInt(cursor.getColumnIndex(FriendApplyMessageTable.APPLY_STATE)));
            String applyDesc = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.APPLY_DESC));
            String operatorJid = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.OPERATOR_JID));
            long timestamp = cursor.getLong(cursor.getColumnIndex(FriendApplyMessageTable.TIMESTAMP));
            // CHECKED 1 maps to checked=true here, matching insert, which stores 1 for
            // checked.
            boolean checked = cursor.getInt(cursor.getColumnIndex(FriendApplyMessageTable.CHECKED)) == 1 ? true : false;

            // The apply id is set from operator_jid, which matches what insert stores in apply_id.
            applyData.setApplyId(operatorJid);
            applyData.setApplyStatus(status);
            applyData.setApplyDesc(applyDesc);
            applyData.setOperatorId(new GzbId(operatorJid));
            applyData.setTimeStamp(timestamp);
            applyData.setChecked(checked);
        }

        CursorUtils.closeCursor(cursor);
        return applyData;
    }

    /**
     * 查询好友申请列表
     */
    public static List<FriendApplyData> getFriendApplyMessageList() {
        List<FriendApplyData> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder
                .select(FriendApplyMessageTable.APPLY_ID,
                        FriendApplyMessageTable.APPLY_DESC,
                        FriendApplyMessageTable.APPLY_STATE,
                        FriendApplyMessageTable.TIMESTAMP,
                        FriendApplyMessageTable.CHECKED,
                        FriendApplyMessageTable.OPERATOR_JID,
                        "avatar_url",
                        "nickname",
                        "sex")
                .from(FriendApplyMessageTable.TABLE_NAME)
                .join("vcards")
                .on(FriendApplyMessageTable.TABLE_NAME + "." + FriendApplyMessageTable.OPERATOR_JID + "=" + "vcards" + "." + "jid" + " order by " + FriendApplyMessageTable.TIMESTAMP + " desc")
                .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FriendApplyData applyData = null;
                FriendApplyMessage.ApplyStatus status =
                    FriendApplyMessage.ApplyStatus.fromInt(cursor.getInt(cursor.getColumnIndex(FriendApplyMessageTable.APPLY_STATE)));
                String applyId = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.APPLY_ID));
                String applyDesc = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.APPLY_DESC));
                String operatorJid = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.OPERATOR_JID));
                long timestamp = cursor.getLong(cursor.getColumnIndex(FriendApplyMessageTable.TIMESTAMP));
                String avatar = cursor.getString(cursor.getColumnIndex("avatar_url"));
                String vcardName = cursor.getString(cursor.getColumnIndex("nickname"));
                String sex = cursor.getString(cursor.getColumnIndex("sex"));
                boolean checked = cursor.getInt(cursor.getColumnIndex(FriendApplyMessageTable.CHECKED)) == 1 ? true : false;
                //设置为已读
                updateCheckByOperatorId(operatorJid,true);
                applyData = new FriendApplyData();

                applyData.setApplyId(applyId);
                applyData.setApplyStatus(status);
                applyData.setApplyDesc(applyDesc);
                applyData.setOperatorId(new GzbId(operatorJid));
                applyData.setTimeStamp(timestamp);
                applyData.setChecked(checked);
                applyData.setVcardName(vcardName);
                applyData.setAvatarUrl(avatar);
                applyData.setSex(sex);

                if (applyData != null) {
                    list.add(applyData);
                }
                cursor.moveToNext();
            }
        }

        CursorUtils.closeCursor(cursor);
        return list;
    }

    /**
     * 根据operatorJID 更新已读、未读消息
     *
     * @param context
     * @param operatorJID
     */
    public static void updateChecked(Context context, String operatorJID) {

        if (!TextUtils.isEmpty(operatorJID)) {
            ContentValues values = new ContentValues();
            values.put(FriendApplyMessageTable.CHECKED, 1);

            Uri uri = FriendApplyMessageTable.CONTENT_URI;
            String[] selectArgs = new String[]{operatorJID};
            context.getContentResolver().update(uri, values, FriendApplyMessageTable.OPERATOR_JID
                + "=?", selectArgs);
        }
    }

    /**
     * 更新所有的为已读
     *
     * @param context
     */
    public static void updateAllChecked(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder
            .select(FriendApplyMessageTable.OPERATOR_JID)
            .from(FriendApplyMessageTable.TABLE_NAME)
            .where(FriendApplyMessageTable.TABLE_NAME + "." + FriendApplyMessageTable.CHECKED + " = " + "'0'")
            .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String operatorJID = cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.OPERATOR_JID));
                updateChecked(context, operatorJID);
                cursor.moveToNext();
            }
        }
        CursorUtils.closeCursor(cursor);
    }


    /**
     * 更新申请好友状态
     *
     * @param operatorId
     * @param status
     */
    public static void updateApplyStatus(Context context, String operatorId, int status) {
        ContentValues values = new ContentValues();
        values.put(FriendApplyMessageTable.APPLY_STATE, status);

        String jid = GzbIdUtils.generateJid(operatorId, GzbIdType.PRIVATE);
        String[] selectArgs = new String[]{jid};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(FriendApplyMessageTable.TABLE_NAME, values, FriendApplyMessageTable.OPERATOR_JID
            + "=?", selectArgs);
        notifyChange(context, QueryParamConstant.MethodType.UPDATE, false);
    }

    /**
     * Removes every application and announces it as a non-batch DELETE.
     */
    public static void deleteAllApplyFriends(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete(FriendApplyMessageTable.TABLE_NAME, null, null);
        notifyChange(context, QueryParamConstant.MethodType.DELETE, false);
    }

    /**
     * Looks the id up in the apply_id column. For rows written by insert, that column holds the
     * operator's jid, so a match means the id equals an operator jid. A null or empty id returns
     * false without a query.
     */
    public static boolean isMsgIdExist(String msgId) {
        boolean exists = false;
        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            String sql = SQLiteQueryBuilder
                .select(FriendApplyMessageTable.APPLY_ID)
                .from(FriendApplyMessageTable.TABLE_NAME)
                .where(FriendApplyMessageTable.APPLY_ID + " = ?")
                .build();
            Cursor cursor = db.rawQuery(sql, new String[]{msgId});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    exists = true;
                }
            }
            CursorUtils.closeCursor(cursor);
        }
        return exists;
    }

    /**
     * GET UNREAD MESSAGE NUM
     */
    public static int getUnReadMessageCount(final Context context){
        // The result is the number of unread rows, read from the cursor's row count; 0 if no
        // cursor came back.
        int count = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder
                .select(FriendApplyMessageTable.OPERATOR_JID)
                .from(FriendApplyMessageTable.TABLE_NAME)
                .where(FriendApplyMessageTable.CHECKED + " = '0'")
                .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            count = cursor.getCount();
        }
        CursorUtils.closeCursor(cursor);
        return count;
    }

    /**
     * update Check By OperatorId
     * @param operatorId
     */
    public static void updateCheckByOperatorId(String operatorId,boolean check){
        ContentValues values = new ContentValues();
        values.put(FriendApplyMessageTable.CHECKED, check?1:0);

        String jid = GzbIdUtils.generateJid(operatorId, GzbIdType.PRIVATE);
        String[] selectArgs = new String[]{jid};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(FriendApplyMessageTable.TABLE_NAME, values, FriendApplyMessageTable.OPERATOR_JID
                + "=?", selectArgs);
    }

    /**
     * Returns the operator jids of every unread application; the loop starts before the first row,
     * so an empty result gives an empty list.
     */
    public static List<String> getUnCheckedJidLists() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder
                .select(FriendApplyMessageTable.OPERATOR_JID)
                .from(FriendApplyMessageTable.TABLE_NAME)
                .where(FriendApplyMessageTable.CHECKED + " = '0'")
                .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex(FriendApplyMessageTable.OPERATOR_JID)));
            }
        }
        CursorUtils.closeCursor(cursor);
        return list;
    }

    /**
     * update checked state by jid
     * @param jid
     */
    public static void updateApplyStatus(String jid,boolean check){
        ContentValues values = new ContentValues();
        values.put(FriendApplyMessageTable.CHECKED, check?1:0);

        String[] selectArgs = new String[]{jid};
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update(FriendApplyMessageTable.TABLE_NAME, values, FriendApplyMessageTable.OPERATOR_JID
                + "=?", selectArgs);
    }

    public static void notifyChange(Context context, QueryParamConstant.MethodType methodType, boolean batch) {
        if (context != null) {
            Uri uriFriendApplyTable = FriendApplyMessageTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", methodType.getName())
                    .appendQueryParameter("apply_id", "5ab1933d-5e7a-45a3-9ec8-6e7ae2aec517")
                    .appendQueryParameter("batch", String.valueOf(batch))
                    .build();

            context.getContentResolver().notifyChange(uriFriendApplyTable, null);
        }
    }

}
