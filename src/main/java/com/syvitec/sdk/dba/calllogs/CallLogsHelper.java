/*
 * Reads and writes call history in two stores: the app's own "CallLogs" table in the SQLCipher
 * database handed out by DBHelper, and the Android system call log reached through a
 * ContentResolver. Writes to the app table notify content observers of CallLogsTable.CONTENT_URI,
 * or of the URI a caller passes to the generic doInsert/doBulkInsert/doUpdate/doDel helpers. Reads
 * of the app table turn rows into SipCallLog objects with dataType 0, resolving a display name
 * through vcard, public-account or device-contact lookups and attaching a CallNumber from the
 * contact module. Reads of the system log use dataType 2, are limited to a day window taken from
 * the "client.loadCallRecord.maxDays" setting and are capped at 100 rows. No mutable state is
 * shared, so the static methods can be called in any order.
 */
package com.syvitec.sdk.dba.calllogs;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Holds no instance state: every method is static and either fetches the database from DBHelper or
 * takes it from the caller.
 */
public class CallLogsHelper {

    /**
     * Accepts a LIMIT value of one number or two comma-separated numbers with optional spaces,
     * such as "20" or "10, 20". getQueryCursor drops any other value, such as "20 offset 5", so
     * only digits, spaces and one comma reach the SQL.
     */
    private static final Pattern sLimitPattern =
            Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");
    private static final String TAG = "CallLogsHelper";
    /**
     * Length of the window, in days, used on the system call log when the
     * "client.loadCallRecord.maxDays" setting is absent.
     */
    private static final int LOCALRECORD_MAXDAYS = 3;  //配置本地记录拉取最近多少天
    /**
     * Appended as a LIMIT to the sort order of each system call-log query, so each of those reads
     * returns at most 100 rows.
     */
    private static final int GZBRECORD_MAXDAYS = 100;  //配置本地记录最多拉取多少条

    /**
     * Inserts one row and, when the database returns a positive row id, returns thizUri with that
     * id appended (id 42 gives a URI ending in /42) and notifies observers of thizUri. On failure
     * it returns null and sends no notification.
     */
    public static Uri doInsert(Context context, String tbName, SQLiteDatabase db, Uri thizUri, ContentValues initialValues) {
        Uri uri = null;
        long rowId = db.insert(tbName, null, initialValues);
        // SQLite reports a failed insert as -1, so only a real row id builds a URI.
        if (rowId > 0) {
            // 插入成功，通知数据库数据变化
            uri = ContentUris.withAppendedId(thizUri, rowId);
            context.getContentResolver().notifyChange(thizUri, null);
        }
        return uri;
    }

    /**
     * Inserts each ContentValues inside one DBHelper transaction, so observers get a single
     * notification for the whole batch. insertOrThrow raises on a failed insert, which leaves the
     * loop before setTransactionSuccessful, so a failing batch is never marked successful.
     */
    public static int doBulkInsert(Context context, String tbName, SQLiteDatabase db, Uri thizUri, ContentValues[] initialValues) {
        int numValues = 0;
        DBHelper.beginTransaction();
        try {
            for (ContentValues cv : initialValues) {
                long rowId = db.insertOrThrow(tbName, null, cv);
                if (rowId <= 0) {
                    numValues = -1;
                    continue;
                } else {
                    numValues++;
                }
            }
            DBHelper.setTransactionSuccessful();
            context.getContentResolver().notifyChange(thizUri, null);
        } finally {
            // Runs even when an insert throws, so the transaction opened above is always ended.
            DBHelper.endTransaction();
        }
        return numValues;
    }

    /**
     * Runs the update inside a DBHelper transaction and marks it successful only when at least one
     * row matched. With zero matches the transaction ends unmarked and no notification is sent.
     * Returns the number of rows changed.
     */
    public static int doUpdate(Context context, String tbName, SQLiteDatabase db, Uri thizUri,
                               ContentValues initialValues, String where, String[] whereArgs) {

        int count = 0;
        DBHelper.beginTransaction();
        try {
            count = db.update(tbName, initialValues, where, whereArgs);
            if (count > 0) {
                context.getContentResolver().notifyChange(thizUri, null);
                DBHelper.setTransactionSuccessful();
            }
        } finally {
            DBHelper.endTransaction();
        }
        return count;
    }

    /**
     * Deletes matching rows without a transaction; a null where clause deletes every row of the
     * table. Observers of thizUri are notified only when something was removed, and the
     * removed-row count is returned.
     */
    public static int doDel(Context context, String tbName, SQLiteDatabase db, Uri thizUri, String where, String[] whereArgs) {
        int count = db.delete(tbName, where, whereArgs);
        if (count > 0) {
            context.getContentResolver().notifyChange(thizUri, null);
        }
        return count;
    }

    /**
     * Builds a single-table query with no grouping. The row limit does not come from a parameter
     * but from the "limit" query parameter on uri, so a uri ending in ?limit=20 yields LIMIT 20.
     */
    @WorkerThread
    public static Cursor getQueryCursor(String tbName, SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tbName);
        String groupBy = null;
        String having = null;
        // Defaulting to ascending _id returns rows in insertion order when the caller gives no
        // sort order.
        String orderBy = TextUtils.isEmpty(sortOrder) ? "_id asc" : sortOrder;
        String limitClause = null;
        limitClause = uri.getQueryParameter("limit");
        if (!TextUtils.isEmpty(limitClause)) {
            // 检查限制语句的格式.
            if (!sLimitPattern.matcher(limitClause).matches()) {
                limitClause = null;
            }
        } else {
            limitClause = null;
        }

        return qb.query(db, projection, selection, selectionArgs,
                groupBy, having, orderBy, limitClause);
    }

    /**
     * 保存通话记录
     *
     * @param context
     * @param log
     * @return
     */
    public static long insert(Context context, SipCallLog log) {
        // Flattens a SipCallLog into one CallLogs row and returns the new row id, which is -1 when
        // the insert fails; observers are notified only for a positive id.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Logger.d(TAG, "insert: " + log);
        // 16 is only an initial capacity; nine columns are written below.
        ContentValues vals = new ContentValues(16);
        // When the log carries a CallNumber, the identity columns come from it. Without one, jid,
        // tid and item are stored as empty strings, which is the value
        // getCallLogsWithOutUserIdByPhone later matches with call_jid = ''.
        vals.put("call_jid", log.getCallNumber() != null ? GzbJid.getJid(log.getCallNumber().getUserId()) : "");
        vals.put("call_tid", log.getCallNumber() != null ? log.getCallNumber().getNumberTid() : "");
        vals.put("call_item", log.getCallNumber() != null ? log.getCallNumber().getNumberAttrId() : "");
        // Number and name fall back to the log's own fields only when no CallNumber is present; a
        // present CallNumber is used even if its values are empty.
        vals.put("call_num", log.getCallNumber() != null ? log.getCallNumber().getShowCallNumber() : log.getCallNum());
        vals.put("call_name", log.getCallNumber() != null ? log.getCallNumber().getUserName() : log.getCallName());
        // call_type holds the CallType's int value, which CallType.fromInt turns back into the
        // enum when rows are read.
        vals.put("call_type", log.getType().getValue());
        vals.put("call_date", log.getStartTime());
        vals.put("call_duration", log.getCallDuration());
        vals.put("unRead", log.isUnRead() ? 1 : 0);

        long rowNum = db.insert("CallLogs", null, vals);
        if (rowNum > 0) {
            context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
        }
        return rowNum;
    }

    /**
     * 更新通话记录类型
     *
     * @param context
     * @param id
     * @param type
     */
    public static void update(Context context, long id, CallType type) {
        // Changes only call_type of the row with this _id. A negative id is ignored, and a missing
        // or closed database makes the call a silent no-op.
        if (id < 0) {
            return;
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("call_type", type.getValue());
            int rows = db.update("CallLogs", values, "_id = ?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
            }
        }
    }

    /**
     * 更新通话时长
     *
     * @param context
     * @param id
     * @param duration
     */
    public static void updateCallDuration(Context context, long id, String duration) {
        // Stores the duration string as given, with no unit conversion; the guard and notification
        // rules are the same as in update.
        if (id < 0) {
            return;
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("call_duration", duration);
            int rows = db.update("CallLogs", values, "_id = ?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
            }
        }
    }

    /**
     * 更新通话时间
     *
     * @param context
     * @param id
     * @param date
     */
    public static void updateCallDate(Context context, long id, String date) {
        // Stores the date string as given; getCallDate reads it back unchanged.
        if (id < 0) {
            return;
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("call_date", date);
            int rows = db.update("CallLogs", values, "_id = ?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
            }
        }
    }


    /**
     * 更新手机号联系人通话记录名字，jid
     *
     * @param context
     * @param phoneNum
     * @param callJid
     * @param callName
     */
    public static void updateCallNameAndJid(Context context, String phoneNum, String callJid, String callName) {
        // Rewrites name and jid on every row whose call_num equals phoneNum exactly, so a number
        // stored in a different format is not matched. An empty phoneNum returns early, since it
        // would otherwise match rows stored with an empty call_num.
        if (TextUtils.isEmpty(phoneNum))
            return;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("call_jid", callJid);
        values.put("call_name", callName);
        int rows = db.update("CallLogs", values, "call_num = ?", new String[]{phoneNum});
        if (rows > 0) {
            context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
        }
    }

    /**
     * 修改通话记录的已读状态
     *
     * @param context
     * @param id
     * @param read
     */
    public static void updateUnRead(Context context, long id, boolean read) {
        // The boolean is written into unRead as 1 or 0; the list readers treat any nonzero value
        // as unread.
        if (id < 0) {
            return;
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("unRead", read ? 1 : 0);
            int rows = db.update("CallLogs", values, "_id = ?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
            }
        }
    }

    /**
     * 修改通话记录的已读状态
     *
     * @param context
     * @param read
     */
    public static void updateAllUnRead(Context context, boolean read) {
        // A null where clause updates every row in CallLogs at once, and observers are notified
        // once if any row changed.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("unRead", read ? 1 : 0);
            int rows = db.update("CallLogs", values, null, null);
            if (rows > 0) {
                context.getContentResolver().notifyChange(CallLogsTable.CONTENT_URI, null);
            }
        }
    }

    /**
     * 获取时间
     *
     * @param id
     * @return
     */
    public static String getCallDate(long id) {
        // Returns the stored call_date for this _id, or an empty string when no row matches or the
        // database is not open.
        String date = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            Cursor cursor = db.query("CallLogs", new String[]{"call_date"}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToNext()) {
                date = cursor.getString(0);
            }
            CursorUtils.close(cursor);
        }
        return date;
    }

    /**
     * 获取通话记录列表
     *
     * @return
     */
    public static List<SipCallLog> getCallLogList() {
        // Returns the app's own history with one entry per distinct (call_jid, call_tid,
        // call_item, call_num) combination, newest _id first. Each entry gets a resolved display
        // name and a CallNumber.
        Logger.i(TAG, "getCallLogList");
        List<SipCallLog> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Grouping collapses repeated calls with the same identity into a single row;
        // setCallCount(1) below does not reflect how many rows were merged.
        Cursor cursor = db.query("CallLogs", null, null, null, "call_jid, call_tid, call_item, call_num", null, "_id DESC");
        String callNum,
                callJid,
                callTid,
                callItemType,
                callName,
                date,
                duration;
        CallType callType;
        int unread, rawId, type;
        SipCallLog callLog;
        // The cursor is read to the end and closed after the loop; each row becomes one
        // SipCallLog.
        while (cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex("_id"));
            callNum = cursor.getString(cursor.getColumnIndex("call_num"));
            callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
            callTid = cursor.getString(cursor.getColumnIndex("call_tid"));
            callItemType = cursor.getString(cursor.getColumnIndex("call_item"));
            type = cursor.getInt(cursor.getColumnIndex("call_type"));
            date = cursor.getString(cursor.getColumnIndex("call_date"));
            duration = cursor.getString(cursor.getColumnIndex("call_duration"));
            unread = cursor.getInt(cursor.getColumnIndex("unRead"));
            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            // Name lookup order: for rows with a jid, the vcard nickname, then the public-account
            // name when that module exists; for rows without one, the device contact name for the
            // number. The name stored at insert time is only the last fallback, so a renamed
            // contact shows its current name.
            if (!TextUtils.isEmpty(callJid)) {
                callName = VcardHelper.getNickName(callJid);
                if (TextUtils.isEmpty(callName) && GzbIMClient.getInstance().publicAccountModule() != null) {
                    callName = GzbIMClient.getInstance().publicAccountModule().getPublicAccountNameByJid(callJid);
                }
            } else {
                callName = LocalContactHelper.getLocalContactNameByNum(callNum);
            }
            if (TextUtils.isEmpty(callName))
                callName = cursor.getString(cursor.getColumnIndex("call_name"));
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callType = CallType.fromInt(type);
            callLog.setType(callType);

            // A null jid column becomes an empty string, so callers never receive null here.
            callLog.setCallJid(TextUtils.isEmpty(callJid) ? "" : callJid);
            callLog.setCallDuration(duration);
            // dataType 0 marks an entry read from the app's CallLogs table; entries from the
            // system call log use 2.
            callLog.setDataType(0);
            callLog.setStartTime(date);
            callLog.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            // Any nonzero unRead value counts as unread.
            callLog.setUnRead(unread == 0 ? false : true);
            // The contact module is asked for numbers matching jid, tid and item. If any returned
            // entry has a number, the first entry is used as is; if none do, the first entry is
            // given the stored call_num so it can still be dialed. With an empty result, a
            // CallNumber is built from the stored columns alone.
            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getPhoneNumber(callJid, callTid, callItemType);
            if (!CollectionUtils.isEmpty(callNumbers)) {
                boolean hasCallNum = false;
                for (CallNumber callNumber : callNumbers) {
                    if (!TextUtils.isEmpty(callNumber.getCallNumber())) {
                        hasCallNum = true;
                        break;
                    }
                }
                if (hasCallNum)
                    callLog.setCallNumber(callNumbers.get(0));
                else {
                    CallNumber callNumber = callNumbers.get(0);
                    callNumber.setCallNumber(callNum);
                    callLog.setCallNumber(callNumber);
                }
            } else {
                CallNumber callNumber = new CallNumber();
                // An empty jid leaves userId null rather than wrapping an empty string in a GzbId.
                callNumber.setUserId(TextUtils.isEmpty(callJid) ? null : new GzbId(callJid));
                callNumber.setNumberTid(callTid);
                callNumber.setNumberAttrId(callItemType);
                callNumber.setCallNumber(callNum);
                callNumber.setUserName(callName);
                callLog.setCallNumber(callNumber);
            }
            // Each entry reports a count of one.
            callLog.setCallCount(1);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * 获取本地手机拨号记录,本手机只同步最近录
     *
     * @return
     */
    public static List<SipCallLog> getLocalCallLogs(Context context) {
        // Reads the system call log in two queries. The first finds, for each number, the newest
        // call inside the maxDays window. The second loads full details for only those ids, so the
        // result holds one entry per number, newest first, at most 100 entries.
        List<SipCallLog> list = new ArrayList<>();
        Uri callUri = CallLog.Calls.CONTENT_URI;
        //查询多少天的通话记录
        int maxDays = SharePreHelper.getGeneralConfig(context, "client.loadCallRecord.maxDays", LOCALRECORD_MAXDAYS);
        String[] columns = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER};
        // Keeps calls whose age in seconds is at most 86400 times maxDays; DATE is in
        // milliseconds, so it is divided by 1000 first. With the default of 3 days, a call 259,200
        // seconds old is kept and one a second older is dropped.
        String whereStr = "strftime('%s', 'now') - strftime('%s', datetime(" + CallLog.Calls.DATE + "/1000, 'unixepoch')) <= 86400*" + maxDays;
        ContentResolver cr = context.getContentResolver();
        Cursor callsCursor = cr.query(callUri, columns, whereStr, null, CallLog.Calls.DATE + " DESC");
        Map<String, Integer> mapId = new HashMap<>();

        if (callsCursor != null && callsCursor.getCount() > 0) {
            while (callsCursor.moveToNext()) {
                // Because rows arrive newest first, only the first id seen for each number is
                // kept, and older calls to the same number are skipped. A null number is a valid
                // HashMap key, so all calls without a number share one slot.
                if (!mapId.containsKey(callsCursor.getString(callsCursor.getColumnIndex(CallLog.Calls.NUMBER)))) {
                    mapId.put(callsCursor.getString(callsCursor.getColumnIndex(CallLog.Calls.NUMBER)),
                            callsCursor.getInt(callsCursor.getColumnIndex(CallLog.Calls._ID)));
                }
            }
        }

        if (null != callsCursor) {
            CursorUtils.close(callsCursor);
        }
        int size = mapId.size();
        // HashMap values come back in no fixed order, which does not matter because the second
        // query sorts by DATE again.
        Integer[] id = mapId.values().toArray(new Integer[size]);

        StringBuilder selection = new StringBuilder();
        // Builds an OR chain of ids: for ids 12 and 7 the loop yields "_id=12 or _id=7 or ", and
        // the step below trims the trailing four characters " or ".
        for (int i = 0; i < id.length; i++) {
            selection.append(CallLog.Calls._ID + "=" + id[i]);
            selection.append(" or ");
        }

        // The length check skips trimming when no ids were appended.
        if (selection.length() >= 4) {
            selection.delete(selection.length() - 4, selection.length());
        }
        String callRecordSelection = "";
        // With no ids, the window clause is reused instead of an empty selection, because an empty
        // selection would match every call in the log.
        if (!TextUtils.isEmpty(selection.toString())) {
            callRecordSelection = selection.toString();
        } else {
            callRecordSelection = whereStr;
        }
        // The row cap is appended to the sort order string, because this query call takes no
        // separate limit argument.
        Cursor cursor = cr.query(callUri, new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE}, callRecordSelection, null, CallLog.Calls.DATE + " DESC" + " LIMIT " + GZBRECORD_MAXDAYS);
        SipCallLog callLog;
        String callName, prefixNum, date;
        long duration;
        int type, newType, rawId;
        while (cursor != null && cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
            prefixNum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            String dura = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
            // An empty or null duration is read as "0". System durations are in seconds and are
            // multiplied by 1000, so "65" becomes 65000.
            dura = TextUtils.isEmpty(dura) ? "0" : dura;
            duration = Long.parseLong(dura) * 1000;
            date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
            // Outgoing, incoming and missed system types map to the matching SipCallLog types.
            // Every other type, such as rejected or voicemail, is reported as TYPE_CALL_ANSWER.
            newType = type == CallLog.Calls.OUTGOING_TYPE ? SipCallLog.TYPE_CALL_OUT :
                    type == CallLog.Calls.INCOMING_TYPE ? SipCallLog.TYPE_CALL_IN :
                            type == CallLog.Calls.MISSED_TYPE ? SipCallLog.TYPE_CALL_MISS : SipCallLog.TYPE_CALL_ANSWER;

            // The cached contact name may be empty, in which case the number itself is shown as
            // the name.
            if (TextUtils.isEmpty(callName))
                callName = prefixNum;
            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            callLog.setCallName(callName);
            callLog.setCallNum(prefixNum);
            // prefixNum and callNum both hold the raw number from the system log; no prefix is
            // stripped or added here.
            callLog.setPrefixNum(prefixNum);
            callLog.setType(CallType.fromInt(newType));
            callLog.setCallDuration(duration + "");
            callLog.setDataType(2);
            callLog.setStartTime(date);
            callLog.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            callLog.setCallCount(1);
            CallNumber callNumber = new CallNumber();
            callNumber.setCallNumber(prefixNum);
            callNumber.setUserName(callName);
            callLog.setCallNumber(callNumber);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * 根据姓名获取本地手机拨号记录,本手机只同步最近录
     *
     * @param context
     * @param name
     * @param num
     * @return
     */
    public static List<SipCallLog> getLocalCallLogListByNameOrNum(Context context, String name, String num) {
        // Finds system call-log entries whose cached name equals name or whose number equals num,
        // inside the maxDays window, newest first and at most 100.
        List<SipCallLog> list = new ArrayList<>();
        // maxDays feeds the window clause built below, which joins the name-or-number match with
        // the same seconds-based age test used by getLocalCallLogs; the parentheses keep the OR
        // from absorbing the age condition.
        int maxDays = SharePreHelper.getGeneralConfig(context, "client.loadCallRecord.maxDays", LOCALRECORD_MAXDAYS);
        String[] projection = {
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };
        //查询最近多少天的通话记录
        String selection = "(" + CallLog.Calls.CACHED_NAME + "=? or " + CallLog.Calls.NUMBER + "=? ) AND strftime('%s', 'now') - strftime('%s', datetime(" + CallLog.Calls.DATE + "/1000, 'unixepoch')) <= 86400*" + maxDays;
        String[] selectionArgs = {name, num};
        Uri callUri = CallLog.Calls.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(callUri, projection, selection, selectionArgs, CallLog.Calls.DATE + " DESC" + " LIMIT " + GZBRECORD_MAXDAYS);

        String callNum, callName, date, nickName, duration, jid;
        int type, newType, rawId;
        SipCallLog callLog;
        while (cursor != null && cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
            callNum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
            date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
            newType = type == CallLog.Calls.OUTGOING_TYPE ? SipCallLog.TYPE_CALL_OUT :
                    type == CallLog.Calls.INCOMING_TYPE ? SipCallLog.TYPE_CALL_IN :
                            type == CallLog.Calls.MISSED_TYPE ? SipCallLog.TYPE_CALL_MISS : SipCallLog.TYPE_CALL_ANSWER;
            // A vcard whose work cell equals the number overrides the cached system name, and the
            // number is the last fallback.
            nickName = VcardHelper.getNickNameByWorkCell(callNum);
            callName = TextUtils.isEmpty(nickName) ? callName : nickName;
            if (TextUtils.isEmpty(callName))
                callName = callNum;
            // When no vcard owns the number, the number itself is stored as the jid.
            jid = VcardHelper.getJidByWorkCell(callNum);
            jid = TextUtils.isEmpty(jid) ? callNum : jid;
            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callLog.setPrefixNum(callNum);
            callLog.setType(CallType.fromInt(newType));
            callLog.setCallJid(jid);
            // System durations are in seconds and become milliseconds here.
            callLog.setCallDuration(Long.parseLong(duration) * 1000 + "");
            callLog.setDataType(2);
            callLog.setStartTime(date);
            callLog.setCallCount(1);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * 获取最近本地通话记录列表
     *
     * @param context
     * @param phoneNum
     * @return
     */
    public static List<SipCallLog> getLocalCallLogListByPhoneNum(Context context, String phoneNum) {
        // The same windowed, capped system-log read as getLocalCallLogListByNameOrNum, but it
        // matches on the exact number only and does no vcard lookup. Each entry gets a CallNumber
        // carrying just the number and the display name.
        List<SipCallLog> list = new ArrayList<>();
        int maxDays = SharePreHelper.getGeneralConfig(context, "client.loadCallRecord.maxDays", LOCALRECORD_MAXDAYS);
        String[] projection = {
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };
        //查询最近多少天的通话记录
        String selection = "(" + CallLog.Calls.NUMBER + "=? ) AND strftime('%s', 'now') - strftime('%s', datetime(" + CallLog.Calls.DATE + "/1000, 'unixepoch')) <= 86400*" + maxDays;
        String[] selectionArgs = {phoneNum};
        Uri callUri = CallLog.Calls.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(callUri, projection, selection, selectionArgs, CallLog.Calls.DATE + " DESC" + " LIMIT " + GZBRECORD_MAXDAYS);

        String callNum, callName, date, duration;
        int type, newType, rawId;
        SipCallLog callLog;
        while (cursor != null && cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
            callNum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
            date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
            newType = type == CallLog.Calls.OUTGOING_TYPE ? SipCallLog.TYPE_CALL_OUT :
                    type == CallLog.Calls.INCOMING_TYPE ? SipCallLog.TYPE_CALL_IN :
                            type == CallLog.Calls.MISSED_TYPE ? SipCallLog.TYPE_CALL_MISS : SipCallLog.TYPE_CALL_ANSWER;
            if (TextUtils.isEmpty(callName))
                callName = callNum;
            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callLog.setPrefixNum(callNum);
            callLog.setType(CallType.fromInt(newType));
            callLog.setCallDuration(Long.parseLong(duration) * 1000 + "");
            callLog.setDataType(2);
            callLog.setStartTime(date);
            callLog.setCallCount(1);
            CallNumber callNumber = new CallNumber();
            callNumber.setCallNumber(callNum);
            callNumber.setUserName(callName);
            callLog.setCallNumber(callNumber);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * Unlike getCallLogList, rows are not grouped, so every call matching the stored name or
     * number is returned, ordered by call_date descending. Row mapping, name resolution and the
     * CallNumber choice follow the same rules as getCallLogList.
     */
    public static List<SipCallLog> getCallLogListByNameOrNum(String name, String num) {
        Logger.i(TAG, "getCallLogListByNameOrNum, name: " + name + ", num: " + num);
        List<SipCallLog> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] selectionArgs = {name, num};
        Cursor cursor = db.query("CallLogs", null, "call_name=? or call_num=?", selectionArgs, null, null, "call_date DESC");
        String callNum,
                callJid,
                callTid,
                callItemType,
                callName,
                date,
                duration;
        CallType callType;
        int type, unread, rawId;
        SipCallLog callLog;
        while (cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex("_id"));
            callNum = cursor.getString(cursor.getColumnIndex("call_num"));
            callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
            callTid = cursor.getString(cursor.getColumnIndex("call_tid"));
            callItemType = cursor.getString(cursor.getColumnIndex("call_item"));
            type = cursor.getInt(cursor.getColumnIndex("call_type"));
            date = cursor.getString(cursor.getColumnIndex("call_date"));
            duration = cursor.getString(cursor.getColumnIndex("call_duration"));
            unread = cursor.getInt(cursor.getColumnIndex("unRead"));

            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            if (!TextUtils.isEmpty(callJid)) {
                callName = VcardHelper.getNickName(callJid);
                if (TextUtils.isEmpty(callName) && GzbIMClient.getInstance().publicAccountModule() != null) {
                    callName = GzbIMClient.getInstance().publicAccountModule().getPublicAccountNameByJid(callJid);
                }
            } else {
                callName = LocalContactHelper.getLocalContactNameByNum(callNum);
            }
            if (TextUtils.isEmpty(callName))
                callName = cursor.getString(cursor.getColumnIndex("call_name"));
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callType = CallType.fromInt(type);
            callLog.setType(callType);

            callLog.setCallJid(TextUtils.isEmpty(callJid) ? "" : callJid);
            callLog.setCallDuration(duration);
            callLog.setDataType(0);
            callLog.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            callLog.setStartTime(date);
            callLog.setUnRead(unread == 0 ? false : true);

            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getPhoneNumber(callJid, callTid, callItemType);
            if (!CollectionUtils.isEmpty(callNumbers)) {
                boolean hasCallNum = false;
                for (CallNumber callNumber : callNumbers) {
                    if (!TextUtils.isEmpty(callNumber.getCallNumber())) {
                        hasCallNum = true;
                        break;
                    }
                }
                if (hasCallNum)
                    callLog.setCallNumber(callNumbers.get(0));
                else {
                    CallNumber callNumber = callNumbers.get(0);
                    callNumber.setCallNumber(callNum);
                    callLog.setCallNumber(callNumber);
                }
            } else {
                CallNumber callNumber = new CallNumber();
                callNumber.setUserId(TextUtils.isEmpty(callJid) ? null : new GzbId(callJid));
                callNumber.setNumberTid(callTid);
                callNumber.setNumberAttrId(callItemType);
                callNumber.setCallNumber(callNum);
                callNumber.setUserName(callName);
                callLog.setCallNumber(callNumber);
            }
            callLog.setCallCount(1);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * Returns every CallLogs row stored under this exact jid, ordered by call_date descending and
     * mapped the same way as getCallLogList.
     */
    public static List<SipCallLog> getCallLogListByUserId(String userJid) {
        Logger.i(TAG, "getCallLogListByUserId, userJid: " + userJid);
        List<SipCallLog> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] selectionArgs = {userJid};
        Cursor cursor = db.query("CallLogs", null, "call_jid=?", selectionArgs, null, null, "call_date DESC");
        String callNum,
                callJid,
                callTid,
                callItemType,
                callName,
                date,
                duration;
        CallType callType;
        int type, unread, rawId;
        SipCallLog callLog;
        while (cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex("_id"));
            callNum = cursor.getString(cursor.getColumnIndex("call_num"));
            callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
            callTid = cursor.getString(cursor.getColumnIndex("call_tid"));
            callItemType = cursor.getString(cursor.getColumnIndex("call_item"));
            type = cursor.getInt(cursor.getColumnIndex("call_type"));
            date = cursor.getString(cursor.getColumnIndex("call_date"));
            duration = cursor.getString(cursor.getColumnIndex("call_duration"));
            unread = cursor.getInt(cursor.getColumnIndex("unRead"));

            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            if (!TextUtils.isEmpty(callJid)) {
                callName = VcardHelper.getNickName(callJid);
                if (TextUtils.isEmpty(callName) && GzbIMClient.getInstance().publicAccountModule() != null) {
                    callName = GzbIMClient.getInstance().publicAccountModule().getPublicAccountNameByJid(callJid);
                }
            } else {
                callName = LocalContactHelper.getLocalContactNameByNum(callNum);
            }
            if (TextUtils.isEmpty(callName))
                callName = cursor.getString(cursor.getColumnIndex("call_name"));
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callType = CallType.fromInt(type);
            callLog.setType(callType);

            callLog.setCallJid(TextUtils.isEmpty(callJid) ? "" : callJid);
            callLog.setCallDuration(duration);
            callLog.setDataType(0);
            callLog.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            callLog.setStartTime(date);
            callLog.setUnRead(unread == 0 ? false : true);

            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getPhoneNumber(callJid, callTid, callItemType);
            if (!CollectionUtils.isEmpty(callNumbers)) {
                boolean hasCallNum = false;
                for (CallNumber callNumber : callNumbers) {
                    if (!TextUtils.isEmpty(callNumber.getCallNumber())) {
                        hasCallNum = true;
                        break;
                    }
                }
                if (hasCallNum)
                    callLog.setCallNumber(callNumbers.get(0));
                else {
                    CallNumber callNumber = callNumbers.get(0);
                    callNumber.setCallNumber(callNum);
                    callLog.setCallNumber(callNumber);
                }
            } else {
                CallNumber callNumber = new CallNumber();
                callNumber.setUserId(TextUtils.isEmpty(callJid) ? null : new GzbId(callJid));
                callNumber.setNumberTid(callTid);
                callNumber.setNumberAttrId(callItemType);
                callNumber.setCallNumber(callNum);
                callNumber.setUserName(callName);
                callLog.setCallNumber(callNumber);
            }
            callLog.setCallCount(1);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * Selects only rows saved without a user identity, meaning call_jid equals the empty string
     * that insert writes when a log has no CallNumber. Rows whose jid column is NULL do not equal
     * '' and are left out.
     */
    public static List<SipCallLog> getCallLogsWithOutUserIdByPhone(String phone) {
        Logger.i(TAG, "getCallLogsWithOutUserIdByPhone, phone: " + phone);
        List<SipCallLog> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] selectionArgs = {phone};
        Cursor cursor = db.query("CallLogs", null, "call_jid= '' AND call_num = ?", selectionArgs, null, null, "call_date DESC");
        String callNum,
                callJid,
                callTid,
                callItemType,
                callName,
                date,
                duration;
        CallType callType;
        int type, unread, rawId;
        SipCallLog callLog;
        while (cursor.moveToNext()) {
            rawId = cursor.getInt(cursor.getColumnIndex("_id"));
            callNum = cursor.getString(cursor.getColumnIndex("call_num"));
            callJid = cursor.getString(cursor.getColumnIndex("call_jid"));
            callTid = cursor.getString(cursor.getColumnIndex("call_tid"));
            callItemType = cursor.getString(cursor.getColumnIndex("call_item"));
            type = cursor.getInt(cursor.getColumnIndex("call_type"));
            date = cursor.getString(cursor.getColumnIndex("call_date"));
            duration = cursor.getString(cursor.getColumnIndex("call_duration"));
            unread = cursor.getInt(cursor.getColumnIndex("unRead"));

            callLog = new SipCallLog();
            callLog.setRawId(rawId);
            // Since the query returns only empty jids, names here come from the device contacts or
            // from the stored call_name.
            if (!TextUtils.isEmpty(callJid)) {
                callName = VcardHelper.getNickName(callJid);
                if (TextUtils.isEmpty(callName) && GzbIMClient.getInstance().publicAccountModule() != null) {
                    callName = GzbIMClient.getInstance().publicAccountModule().getPublicAccountNameByJid(callJid);
                }
            } else {
                callName = LocalContactHelper.getLocalContactNameByNum(callNum);
            }
            if (TextUtils.isEmpty(callName))
                callName = cursor.getString(cursor.getColumnIndex("call_name"));
            callLog.setCallName(callName);
            callLog.setCallNum(callNum);
            callType = CallType.fromInt(type);
            callLog.setType(callType);

            callLog.setCallJid(TextUtils.isEmpty(callJid) ? "" : callJid);
            callLog.setCallDuration(duration);
            callLog.setDataType(0);
            callLog.setItemType(BaseCallLogEntity.TYPE_HISOTRY);
            callLog.setStartTime(date);
            callLog.setUnRead(unread == 0 ? false : true);

            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getPhoneNumber(callJid, callTid, callItemType);
            if (!CollectionUtils.isEmpty(callNumbers)) {
                boolean hasCallNum = false;
                for (CallNumber callNumber : callNumbers) {
                    if (!TextUtils.isEmpty(callNumber.getCallNumber())) {
                        hasCallNum = true;
                        break;
                    }
                }
                if (hasCallNum)
                    callLog.setCallNumber(callNumbers.get(0));
                else {
                    CallNumber callNumber = callNumbers.get(0);
                    callNumber.setCallNumber(callNum);
                    callLog.setCallNumber(callNumber);
                }
            } else {
                CallNumber callNumber = new CallNumber();
                callNumber.setUserId(TextUtils.isEmpty(callJid) ? null : new GzbId(callJid));
                callNumber.setNumberTid(callTid);
                callNumber.setNumberAttrId(callItemType);
                callNumber.setCallNumber(callNum);
                callNumber.setUserName(callName);
                callLog.setCallNumber(callNumber);
            }
            callLog.setCallCount(1);
            list.add(callLog);
        }
        CursorUtils.close(cursor);
        return list;
    }

    /**
     * Counts the run of missed calls at the end of the cursor for the private-chat jid built from
     * remoteId. Each missed call adds one and any other type resets the count to zero, so the
     * types miss, answer, miss, miss in cursor order give 2. No sort order is passed, so the run
     * follows the order in which the query returns rows.
     */
    public static int getMissCallCountById(String remoteId) {
        int count = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String userJid = GzbIdUtils.generateUserJid(remoteId, GzbConversationType.PRIVATE);
        String[] selectionArgs = {userJid};
        // Only call_type is fetched, since the count needs nothing else.
        Cursor cursor = db.query("CallLogs", new String[]{"call_type"}, "call_jid=?", selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            if (cursor.getInt(0) == CallType.TYPE_CALL_MISS.getValue()) {
                count++;
            } else {
                count = 0;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Removes every CallLogs row for this jid through doDel, which notifies observers only when
     * rows were deleted; the system call log is not touched.
     */
    public static void delCallLogByJid(Context context, String callJid) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] whereArgs = {callJid};
        doDel(context, "CallLogs", db, CallLogsTable.CONTENT_URI, "call_jid=?", whereArgs);
    }

    /**
     * Matches call_num exactly and leaves the system call log alone, unlike
     * delCallLogByPhoneNumOrName.
     */
    public static void delCallLogByPhoneNum(Context context, String phone) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] whereArgs = {phone};
        doDel(context, "CallLogs", db, CallLogsTable.CONTENT_URI, "call_num=?", whereArgs);
    }

    /**
     * Deletes matching rows from the app table and then from the system call log. The second
     * delete needs WRITE_CALL_LOG, so without that permission only the app table is cleared.
     */
    public static void delCallLogByPhoneNumOrName(Context context, String phone, String name) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String[] whereArgs = {phone, name};
        doDel(context, "CallLogs", db, CallLogsTable.CONTENT_URI, "call_num=? or call_name=? ", whereArgs);
        delLocalCallLogByNumOrName(context, phone, name);
    }

    /**
     * 删除本地通话记录
     *
     * @param context
     * @param phone
     * @param name
     */
    public static void delLocalCallLogByNumOrName(Context context, String phone, String name) {
        String phoneNum = phone;
        // When PhoneUtils.isNumeric rejects phone, the work cell on the vcard for that SIP account
        // is used for matching in the system log instead.
        if (!PhoneUtils.isNumeric(phoneNum)) {
            phoneNum = VcardHelper.getWorkCellBySipAccount(phone);
        }
        String[] whereArgs = {phoneNum, name};
        ContentResolver contentResolver = context.getContentResolver();
        // Without WRITE_CALL_LOG the method returns silently, and the system log is changed only
        // when the permission is granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // Only calls inside the configured maxDays window are deleted, so older matching
            // calls stay in the system call log.
            int maxDays = SharePreHelper.getGeneralConfig(context, "client.loadCallRecord.maxDays", LOCALRECORD_MAXDAYS);
            String whereStr = "(" + CallLog.Calls.NUMBER + "=? or " + CallLog.Calls.CACHED_NAME + "=? ) AND strftime('%s', 'now') - strftime('%s', datetime(" + CallLog.Calls.DATE + "/1000, 'unixepoch')) <= 86400*" + maxDays;
            contentResolver.delete(CallLog.Calls.CONTENT_URI, whereStr, whereArgs);
        }
    }

    /**
     * Passes a null where clause to doDel, which clears every row of CallLogs and notifies
     * observers if any existed; the system call log is not touched.
     */
    public static void delAllCallLogs(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        doDel(context, "CallLogs", db, CallLogsTable.CONTENT_URI, null, null);
    }
}
