/*
 * Stores and reads web apps in the "apps" table, plus their session and message extension items in
 * "session_ext" and "msg_ext", all linked by the app's JID in the agentid column. Private cursor
 * methods run each query between DBHelper.beginTransaction and endTransaction and return the
 * cursor to the public readers. The readers turn rows into AppAgent objects and then attach child
 * items through appendExtItems. Writers change the apps row and its child rows inside one
 * transaction; when their result flag is set, they post a change notice on AppsTable.CONTENT_URI
 * whose query parameters give the method, the rows and a batch flag. The class has no instance
 * fields, so the database reached through DBHelper is the only state its methods share.
 */
package com.syvitec.sdk.dba.webapps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.MsgExtItem;
import com.syvitec.sdk.webapps.SessionExtItem;
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 应用助手类。
 * <p>
 * <strong> （注意：线程的安全性由调用方处理，在使用本类的2个及2个以上的公有方法的地方必须加锁，否则将有可能异常） </strong>
 */
public class AppHelper {
    /**
     * Prefixes every log entry and the message of each IllegalArgumentException thrown by the add
     * and batch methods.
     */
    private static final String TAG = "AppHelper";
    /**
     * Set once in the static initializer and never reassigned here, so getInstance hands out the
     * same object on every call.
     */
    private static AppHelper sInstance;

    /**
     * 获取单例。
     */
    public static AppHelper getInstance() {
        // No lazy creation is needed: class initialization has already filled sInstance before any
        // static method can run.
        return sInstance;
    }

    // 私有构造方法
    private AppHelper() {
    }

    static {
        // Runs once when the class is initialized; because the constructor is private, this is the
        // only instance the class creates.
        sInstance = new AppHelper();
    }

    /**
     * 获取所有应用。
     *
     * @return 所有应用
     */
    @WorkerThread
    public List<AppAgent> getAllAppAgents() {
        // The query has no ORDER BY, so the list keeps the row order SQLite returns; a failed
        // query (null cursor) or an empty table gives an empty list, never null.
        List<AppAgent> appAgents = new LinkedList<AppAgent>();

        Cursor cursor = getAllAppAgentsCursor();
        // The null check covers getAllAppAgentsCursor logging an exception and returning null;
        // getCount() > 0 skips the loop when no row matched.
        if (cursor != null && cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                AppAgent appAgent = AppAgent.createFromCursor(cursor);
                appAgents.add(appAgent);
            }
        }

        // The apps cursor is closed before appendExtItems opens two more cursors per app.
        CursorUtils.closeQuietly(cursor);

        // Each app costs two extra queries, one per child table: 10 apps lead to 20 child queries,
        // each in its own DBHelper transaction.
        if (!appAgents.isEmpty()) {
            for (AppAgent appAgent : appAgents) {
                // 追加扩展元素
                appendExtItems(appAgent);
            }
        }

        return appAgents;
    }

    /**
     * 为指定的AppAgent追加其所拥有的扩展元素。
     *
     * @param appAgent 本地应用
     */
    private void appendExtItems(AppAgent appAgent) {
        // This guard lets getAppAgentBy pass its possibly null result straight in.
        if (appAgent == null) {
            return;
        }

        // The JID string is the agentid key of both child tables; when it is empty, no lookup is
        // made and the app keeps whatever item lists it already holds.
        String appJid = GzbJid.getJid(appAgent.getAppId());
        if (TextUtils.isEmpty(appJid)) {
            return;
        }

        GzbId appGzbId = appAgent.getAppId();

        // 追加会话扩展元素
        Cursor sessionExtItemsCursor = getAllSessionExtItemsCursorBy(GzbJid.getJid(appGzbId));
        // Rows arrive sorted by session_ext_order and then session_ext_id. They are added in that
        // order to the list returned by getSessionExtItems(), and each item is pointed back at its
        // owning AppAgent.
        if (sessionExtItemsCursor != null && sessionExtItemsCursor.getCount() > 0) {
            for (sessionExtItemsCursor.moveToFirst(); !sessionExtItemsCursor.isAfterLast(); sessionExtItemsCursor
                    .moveToNext()) {
                SessionExtItem sessionExtItem = SessionExtItem.createFromCursor(sessionExtItemsCursor);
                sessionExtItem.setAppAgent(appAgent);
                appAgent.getSessionExtItems().add(sessionExtItem);
            }
        }
        // Closed whether or not the loop ran; closeQuietly is also reached with a null cursor when
        // the query failed.
        CursorUtils.closeQuietly(sessionExtItemsCursor);

        // 追加消息扩展元素
        Cursor msgExtItemsCursor = getAllMsgExtItemsCursorBy(GzbJid.getJid(appGzbId));
        // Same pattern as the session items, but sorted by msg_ext_order and then msg_ext_id and
        // added to the app's message item list.
        if (msgExtItemsCursor != null && msgExtItemsCursor.getCount() > 0) {
            for (msgExtItemsCursor.moveToFirst(); !msgExtItemsCursor.isAfterLast(); msgExtItemsCursor.moveToNext()) {
                MsgExtItem msgExtItem = MsgExtItem.createFromCursor(msgExtItemsCursor);
                msgExtItem.setAppAgent(appAgent);
                appAgent.getMsgExtItems().add(msgExtItem);
            }
        }
        CursorUtils.closeQuietly(msgExtItemsCursor);
    }

    /**
     * 获取所有应用列表.
     *
     * @return Cursor对象
     */
    @WorkerThread
    private Cursor getAllAppAgentsCursor() {
        // Strings.format swaps {TABLE_NAME} for "apps", which gives "SELECT * FROM apps".
        String SQL = Strings.format("SELECT * FROM {TABLE_NAME}")
                .with("TABLE_NAME", "apps")
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // setTransactionSuccessful is reached only when rawQuery did not throw, and endTransaction
        // always runs in finally. A failure is logged and leaves cursor null, which each caller
        // treats like an empty result.
        DBHelper.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAllAppAgentsCursor", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }
        }
        // The cursor outlives the transaction that produced it; the caller owns it and must close
        // it.
        return cursor;
    }

    /**
     * 根据应用JID获取会话扩展元素列表。
     *
     * @param appAgentJid 本地应用JID
     * @return Cursor对象
     */
    @WorkerThread
    private Cursor getAllSessionExtItemsCursorBy(String appAgentJid) {
        // After substitution this reads "SELECT * FROM session_ext WHERE agentid=? ORDER BY
        // session_ext_order ASC, session_ext_id ASC".
        String SQL = Strings.format("SELECT * FROM {TABLE_NAME} WHERE {APP_ID}=? ORDER BY {COND_ORDER}")
                .with("TABLE_NAME", "session_ext")
                .with("APP_ID", "agentid")
                .with("COND_ORDER", "session_ext_order" + " ASC, " + "session_ext_id" + " ASC")
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        Cursor cursor = null;
        try {
            // String.valueOf on a null String reference gives the text "null", so a null JID is
            // bound as that text and not as SQL NULL.
            cursor = database.rawQuery(SQL, new String[]{String.valueOf(appAgentJid)});
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAllSessionExtItemsCursorBy", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 根据应用JID获取消息扩展元素列表。
     *
     * @param appAgentJid 本地应用JID
     * @return Cursor对象
     */
    @WorkerThread
    private Cursor getAllMsgExtItemsCursorBy(String appAgentJid) {
        // After substitution this reads "SELECT * FROM msg_ext WHERE agentid=? ORDER BY
        // msg_ext_order ASC, msg_ext_id ASC".
        String SQL = Strings.format("SELECT * FROM {TABLE_NAME} WHERE {APP_ID}=? ORDER BY {COND_ORDER}")
                .with("TABLE_NAME", "msg_ext")
                .with("APP_ID", "agentid")
                .with("COND_ORDER", "msg_ext_order" + " ASC, " + "msg_ext_id" + " ASC")
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, new String[]{String.valueOf(appAgentJid)});
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAllMsgExtItemsCursorBy", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 根据应用ID获取应用。
     *
     * @param appAgentId   本地应用ID
     * @param onlyAndroid  是否只获取android可用的
     *
     * @return 应用
     */
    @Nullable
    @WorkerThread
    public AppAgent getAppAgentBy(String appAgentId, boolean onlyAndroid) {
        // Only the first matching row is read; any further rows with the same agentid are ignored.
        AppAgent appAgent = null;

        Cursor cursor = getAppAgentCursorBy(appAgentId);
        if (cursor != null && cursor.moveToFirst()) {
            appAgent = AppAgent.createFromCursor(cursor);

            // 如果只是获取Android可用的
            if (onlyAndroid) {
                // 如果此应用在Android端不可用
                if (!AppAgent.ClientType.isAndroidAvailable(appAgent.getClientType())) {
                    appAgent = null;
                }
            }
        }
        // The cursor is closed before the child lookups run; when appAgent is null, appendExtItems
        // returns at once.
        CursorUtils.closeQuietly(cursor);

        // 追加扩展元素
        appendExtItems(appAgent);

        return appAgent;
    }

    /**
     * 根据应用ID获取应用。
     *
     * @param appAgentId   本地应用ID
     * @return Cursor对象
     */
    private Cursor getAppAgentCursorBy(String appAgentId) {
        // After substitution this reads "SELECT * FROM apps WHERE (agentid=?)", bound to the given
        // ID.
        String SQL = Strings.format("SELECT * FROM {TABLE_NAME} WHERE " + "({AppAgent_ID}=?)")
                .with("TABLE_NAME", "apps")
                .with("AppAgent_ID", "agentid")
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, new String[]{String.valueOf(appAgentId)});
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAppAgentCursorBy", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 根据所属租户ID获取该租户下的应用列表。
     *
     * @param tid 租户ID
     * @return 应用列表
     */
    @WorkerThread
    public List<AppAgent> getAppAgentsByTid(String tid) {
        // Unlike getAllAppAgents, this list is filtered to Android-available apps and then sorted.
        List<AppAgent> appAgents = new LinkedList<AppAgent>();

        Cursor cursor = getAppAgentsByTidCursor(tid);
        if (cursor != null && cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                AppAgent appAgent = AppAgent.createFromCursor(cursor);
                // 如果Android可用
                if (AppAgent.ClientType.isAndroidAvailable(appAgent.getClientType())) {
                    appAgents.add(appAgent);
                }
            }
        }
        CursorUtils.closeQuietly(cursor);

        if (!appAgents.isEmpty()) {
            // 排序应用
            Collections.sort(appAgents);

            for (AppAgent appAgent : appAgents) {
                // 追加扩展元素
                appendExtItems(appAgent);
            }
        }

        return appAgents;
    }

    /**
     * 根据所属租户ID获取该租户下的应用列表Cursor。
     *
     * @param tid 租户ID
     * @return Cursor对象
     */
    @WorkerThread
    private Cursor getAppAgentsByTidCursor(String tid) {
        // After substitution this reads "SELECT * FROM apps WHERE tid=?".
        String SQL = Strings.format("SELECT * FROM {TABLE_NAME} WHERE {COL_TID}=?")
                .with("TABLE_NAME", "apps")
                .with("COL_TID", "tid").build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, new String[]{String.valueOf(tid)});
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAppAgentsByTidCursor", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 添加指定应用。
     *
     * @param context  上下文
     * @param appAgent 待添加的应用
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean addAppAgent(Context context, AppAgent appAgent) {
        boolean applied = false;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // A row ID above -1 means the agent was already stored. The exception is thrown inside
            // try, so the catch logs it and the method returns false rather than throwing to the
            // caller.
            if (appAgent.getRowId() > -1) {
                throw new IllegalArgumentException(TAG + "#addAppAgent : " + appAgent + " 之前已持久化!");
            }

            // 插入数据库
            applied = doAddAppAgent(database, appAgent);

            // Not reached when the check or the insert throws, so the transaction then ends
            // without being marked successful.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#addAppAgent", e);
        } finally {
            // The notice is posted only after endTransaction has run.
            DBHelper.endTransaction();

            // 如果成功，发送通知
            if (applied) {
                // For an agent stored as row 7, the URI carries method=ADD's name, row_id=7, the
                // app ID's toString() as appagent_jid, and batch=false. The other notices use
                // GzbJid.getJid for appagent_jid.
                Uri uri = AppsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("row_id", String.valueOf(appAgent.getRowId()))
                        .appendQueryParameter("appagent_jid", appAgent.getAppId().toString())
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return applied;
    }

    /**
     * 批量添加应用。
     *
     * @param context   上下文
     * @param appAgents 待添加的应用集合
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean addAppAgents(Context context, AppAgent... appAgents) {
        boolean applied = false;

        // An empty array returns false without opening a transaction or posting a notice.
        if (appAgents.length > 0) {
            applied = true;

            SQLiteDatabase database = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            // added counts the agents that passed the row-ID check, including one whose insert
            // then fails. Example: for agents A, B and C, A gets row 10 and B's insert returns -1,
            // so added is 2, the throw follows, and the catch resets A and B to row -1 while C
            // stays untouched.
            int added = 0;
            try {
                for (AppAgent appAgent : appAgents) {
                    // applied is cleared before the throw so the finally block posts no notice.
                    if (appAgent.getRowId() > -1) {
                        applied = false;

                        throw new IllegalArgumentException(TAG + "#addAppAgents : " + appAgent + " 之前已持久化!");
                    }
                    added++;

                    if (applied) {
                        // 插入数据库
                        applied = doAddAppAgent(database, appAgent);
                    }

                    if (!applied) {
                        // A failed insert is turned into an exception so the whole batch ends
                        // without setTransactionSuccessful.
                        throw new IllegalArgumentException(TAG + "#addAppAgents : " + appAgent + " 插入数据库不成功!");
                    }
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#addAppAgents", e);
                for (int i = 0; i < added; i++) {
                    appAgents[i].setRowId(-1);
                }
            } finally {
                if (database != null) {
                    DBHelper.endTransaction();
                }

                // 如果成功，发送通知
                if (applied) {
                    // begin_row_id is the first agent's new row ID and affected_rows_count is the
                    // array length: three agents starting at row 10 give begin_row_id=10 and
                    // affected_rows_count=3.
                    Uri uri = AppsTable.CONTENT_URI.buildUpon()
                            .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(appAgents[0]
                                    .getRowId()))
                            .appendQueryParameter("affected_rows_count", String.valueOf(appAgents
                                    .length))
                            .appendQueryParameter("batch", String.valueOf(true))
                            .build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }

        return applied;
    }

    /**
     * 添加应用
     *
     * @param database 数据库
     * @param appAgent 待添加的应用
     * @return true: 成功, false: 失败.
     */
    private boolean doAddAppAgent(SQLiteDatabase database, AppAgent appAgent) {
        // insert returns -1 when the row is not added. That value is written back to the agent
        // either way, so a failed insert leaves the agent marked as not stored.
        long rowId = database.insert("apps", null, appAgent.asContentValues());
        appAgent.setRowId(rowId);

        // 如果添加成功
        if (rowId > -1) {
            // Child rows are inserted only once the parent row exists.
            doAddExtItems(database, appAgent);
        }
        return rowId > -1;
    }

    /**
     * 为指定的AppAgent添加扩展元素。
     *
     * @param appAgent 本地应用
     */
    private void doAddExtItems(SQLiteDatabase database, AppAgent appAgent) {
        // Each child row uses its item's own asContentValues, and child insert results are not
        // checked, so a failed child insert does not change the value doAddAppAgent returns.
        List<SessionExtItem> sessionExtItems = appAgent.getSessionExtItems();
        if (sessionExtItems != null && !sessionExtItems.isEmpty()) {
            for (SessionExtItem sessionExtItem : sessionExtItems) {
                database.insert("session_ext", null, sessionExtItem.asContentValues());
            }
        }

        List<MsgExtItem> msgExtItems = appAgent.getMsgExtItems();
        if (msgExtItems != null && !msgExtItems.isEmpty()) {
            for (MsgExtItem msgExtItem : msgExtItems) {
                database.insert("msg_ext", null, msgExtItem.asContentValues());
            }
        }
    }

    /**
     * 更新指定应用。
     *
     * @param context  上下文
     * @param appAgent 待更新的应用
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean updateAppAgent(Context context, AppAgent appAgent) {
        boolean applied = false;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // 更新原纪录
            applied = doUpdateAppAgent(database, appAgent);
            // Reached only when doUpdateAppAgent did not throw; a result of false still commits,
            // because no row changed.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#updateAppAgent", e);
        } finally {
            DBHelper.endTransaction();

            // 如果成功，发送通知
            if (applied) {
                // row_id is the caller's in-memory value: the update matches on agentid, not on
                // the row ID, so that value is not read back from the table.
                Uri uri = AppsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("row_id", String.valueOf(appAgent.getRowId()))
                        .appendQueryParameter("appagent_jid", GzbJid.getJid(appAgent.getAppId
                                ()))
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return applied;
    }

    /**
     * 批量更新应用。
     *
     * @param context   上下文
     * @param appAgents 待更新的应用集合
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean updateAppAgents(Context context, AppAgent... appAgents) {
        boolean applied = false;

        // All or nothing: the first agent whose update matches no row throws, the catch logs it,
        // and the transaction ends without setTransactionSuccessful. applied stays false, so no
        // notice is posted.
        if (appAgents.length > 0) {
            applied = true;

            SQLiteDatabase database = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                for (AppAgent appAgent : appAgents) {
                    if (applied) {
                        // 更新原纪录
                        applied = doUpdateAppAgent(database, appAgent);
                    }

                    if (!applied) {
                        throw new IllegalArgumentException(TAG + "#updateAppAgents : " + appAgent + " 更新数据库不成功!");
                    }
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#updateAppAgents", e);
            } finally {
                if (database != null) {
                    DBHelper.endTransaction();
                }

                // 如果成功，发送通知
                if (applied) {
                    // begin_row_id comes from the first agent's in-memory row ID, and the count is
                    // the array length.
                    Uri uri = AppsTable.CONTENT_URI.buildUpon()
                            .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(appAgents[0]
                                    .getRowId()))
                            .appendQueryParameter("affected_rows_count", String.valueOf(appAgents
                                    .length))
                            .appendQueryParameter("batch", String.valueOf(true))
                            .build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }

        return applied;
    }

    /**
     * 更新应用记录；更新成功时删除其全部会话扩展元素和消息扩展元素，再按传入的应用重新添加。
     *
     * @param database 数据库
     * @param appAgent 待更新的应用
     * @return true: 成功, false: 失败.
     */
    private boolean doUpdateAppAgent(SQLiteDatabase database, AppAgent appAgent) {
        // The apps row is matched by JID with CONFLICT_NONE. Child rows are then replaced, not
        // merged: deleted by JID and re-inserted from the agent's lists. Example: 3 stored session
        // items and an agent holding 2 leave 2 rows after the update.
        boolean applied = false;

        // 更新应用记录
        int rowCount = database.updateWithOnConflict("apps", appAgent.asContentValues(),
                "agentid=?", new String[]{GzbJid.getJid(appAgent.getAppId())}, SQLiteDatabase.CONFLICT_NONE);
        if (rowCount > 0) {
            doDeleteExtItems(database, appAgent);
            doAddExtItems(database, appAgent);
        }
        // Only a matched apps row counts as success; results of the child deletes and inserts are
        // not part of the flag.
        applied = rowCount > 0;
        return applied;
    }

    /**
     * 为指定的AppAgent更新扩展元素。
     *
     * @param appAgent 本地应用
     */
    private void doUpdateExtItems(SQLiteDatabase database, AppAgent appAgent) {
        // Updates each child row in place, matched by JID plus item ID. Items with no matching row
        // are not inserted, and stored rows missing from the lists stay; doUpdateAppAgent instead
        // deletes and re-inserts.
        List<SessionExtItem> sessionExtItems = appAgent.getSessionExtItems();
        if (sessionExtItems != null && !sessionExtItems.isEmpty()) {
            for (SessionExtItem sessionExtItem : sessionExtItems) {
                database.updateWithOnConflict("session_ext", sessionExtItem.asContentValues(),
                        "agentid=? AND session_ext_id=?",
                        new String[]{GzbJid.getJid(appAgent.getAppId()), sessionExtItem.getId()}, SQLiteDatabase.CONFLICT_NONE);
            }
        }

        List<MsgExtItem> msgExtItems = appAgent.getMsgExtItems();
        if (msgExtItems != null && !msgExtItems.isEmpty()) {
            for (MsgExtItem msgExtItem : msgExtItems) {
                database.updateWithOnConflict("msg_ext", msgExtItem.asContentValues(),
                        "agentid=? AND msg_ext_id=?",
                        new String[]{GzbJid.getJid(appAgent.getAppId()), msgExtItem.getId()}, SQLiteDatabase.CONFLICT_NONE);
            }
        }
    }

    /**
     * 删除指定应用。
     *
     * @param context  上下文
     * @param appAgent 待删除的应用
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean deleteAppAgent(Context context, AppAgent appAgent) {
        boolean applied = false;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // 删除应用
            applied = doDeleteAppAgent(database, appAgent);

            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deleteAppAgent", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }

            // 如果成功，发送通知
            if (applied) {
                // doDeleteAppAgent has already set the row ID to -1 when it succeeds, so a
                // successful single delete always reports row_id=-1.
                Uri uri = AppsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("row_id", String.valueOf(appAgent.getRowId()))
                        .appendQueryParameter("appagent_jid", GzbJid.getJid(appAgent.getAppId()
                        ))
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return applied;
    }

    /**
     * 批量删除应用。
     *
     * @param context   上下文
     * @param appAgents 待删除的应用集合
     * @return true: 成功, false: 失败.
     */
    @WorkerThread
    public boolean deleteAppAgents(Context context, AppAgent... appAgents) {
        boolean applied = false;

        if (appAgents.length > 0) {
            applied = true;

            SQLiteDatabase database = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            // Captured before the loop because each successful doDeleteAppAgent resets that
            // agent's row ID to -1.
            long beginRowId = appAgents[0].getRowId();
            try {
                for (AppAgent appAgent : appAgents) {
                    if (applied) {
                        // 删除应用
                        applied = doDeleteAppAgent(database, appAgent);
                    }

                    // A missing apps row becomes an exception, so the catch runs and the
                    // transaction ends without being marked successful.
                    if (!applied) {
                        throw new IllegalArgumentException(TAG + "#deleteAppAgents : " + appAgent + " 删除数据库不成功!");
                    }
                }

                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#deleteAppAgents", e);
            } finally {
                if (database != null) {
                    DBHelper.endTransaction();
                }

                // 如果成功，发送通知
                if (applied) {
                    Uri uri = AppsTable.CONTENT_URI.buildUpon()
                            .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(beginRowId))
                            .appendQueryParameter("affected_rows_count", String.valueOf(appAgents
                                    .length))
                            .appendQueryParameter("batch", String.valueOf(true))
                            .build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }

        return applied;
    }

    /**
     * 删除应用。
     * <p>
     * 删除应用时，如果其有子项（会话扩展元素和消息扩展元素），则将其子项一并删除。
     *
     * @param database 数据库
     * @param appAgent 待删除的应用
     * @return true: 成功, false: 失败.
     */
    private boolean doDeleteAppAgent(SQLiteDatabase database, AppAgent appAgent) {
        // Matching is by JID, so the agent's row ID need not be valid; child rows are removed only
        // when the apps row existed.
        boolean applied = true;

        // 删除应用本身
        int rowCount = database.delete("apps", "agentid=?", new String[]{GzbJid.getJid
                (appAgent.getAppId())});
        if (rowCount > 0) {
            appAgent.setRowId(-1);
            doDeleteExtItems(database, appAgent);
        } else {
            applied = false;
        }
        return applied;
    }

    /**
     * 删除指定AppAgent的所有扩展元素。
     *
     * @param appAgent 本地应用
     */
    private void doDeleteExtItems(SQLiteDatabase database, AppAgent appAgent) {
        // Both child tables are cleared by JID, and the delete counts are ignored.
        database.delete("session_ext", "agentid=?",
                new String[]{GzbJid.getJid(appAgent.getAppId())});

        database.delete("msg_ext", "agentid=?",
                new String[]{GzbJid.getJid(appAgent.getAppId())});
    }

    /**
     * 删除全部应用，包括会话扩展元素和消息扩展元素。
     *
     * @param context 上下文
     * @return 删除的应用行数
     */
    public int deleteAllAppAgents(Context context) {
        int rowCount = 0;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // 删除应用自身
            rowCount = database.delete("apps", "1", null);
            // 如果应用删除成功，则删除其附属扩展元素
            if (rowCount > 0) {
                database.delete("session_ext", "1", null);
                database.delete("msg_ext", "1", null);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deleteAllAppAgents", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }

            // 如果成功，发送通知
            if (rowCount > 0) {
                // Sends -1 as begin_row_id together with the number of app rows removed, and
                // batch=true.
                Uri uri = AppsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(-1))
                        .appendQueryParameter("affected_rows_count", String.valueOf(rowCount))
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return rowCount;
    }

    /**
     * 根据所属租户ID删除该租户下的所有应用
     *
     * @param context  上下文
     * @param tenementId 租户ID
     * @return 删除的应用行数
     */
    public int deleteAllAppAgentsByTenementID(Context context, String tenementId) {
        int rowCount = 0;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // 删除应用自身
            List<AppAgent> agentList = AppHelper.getInstance().getAppAgentsByTid(tenementId);
            rowCount = database.delete("apps", "tid=?", new
                    String[]{tenementId});

            // 如果应用删除成功，则删除其附属扩展元素
            if (rowCount > 0 && agentList != null && !agentList.isEmpty()) {
                for (AppAgent appAgent : agentList) {
                    doDeleteExtItems(database, appAgent);
                }
            }

            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deleteAllAppAgentsByTenementID", e);
        } finally {
            if (database != null) {
                DBHelper.endTransaction();
            }

            // 如果成功，发送通知
            if (rowCount > 0) {
                Uri uri = AppsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(-1))
                        .appendQueryParameter("affected_rows_count", String.valueOf(rowCount))
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return rowCount;
    }

    /**
     * 根据应用ID查询应用名字
     *
     * @param appId 应用ID
     */
    public String getWebAppNameByAppId(@NonNull String appId) {
        // Runs without a DBHelper transaction or a try block, so an exception from rawQuery
        // reaches the caller.
        String appName = "";
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.select("name").from("apps")
                .where("apps.agentid = ?").build();
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(appId)});
        // The value is read only when exactly one row matches; no row or a duplicated agentid
        // yields "". moveToNext from the before-first position lands on that single row.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            appName = cursor.getString(cursor.getColumnIndex("name"));
        }
        CursorUtils.closeQuietly(cursor);
        return appName;
    }

    /**
     * 根据应用ID查询应用Icon Url
     *
     * @param appId 应用ID
     */
    public String getWebAppIconByAppId(@NonNull String appId) {
        String iconUrl = "";
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.select("icon_url").from("apps")
                .where("apps.agentid = ?").build();
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(appId)});
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
        }
        CursorUtils.closeQuietly(cursor);
        return iconUrl;
    }

    /**
     * 根据应用ID查询应用显示形式
     *
     * @param appId 应用ID
     */
    public int getAppShowModeByAppId(@NonNull String appId) {
        // 0 is returned when the app is not found or its agentid is duplicated.
        int showMode = 0;

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.select("showmode").from("apps")
                .where("apps.agentid = ?").build();

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(appId)});
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            showMode = cursor.getInt(cursor.getColumnIndex("showmode"));
        }
        CursorUtils.closeQuietly(cursor);

        return showMode;
    }

    /**
     * 根据应用ID查询应用所属租户名字
     *
     * @param appId 应用ID
     */
    public String getWebAppTenmentNameByAppId(@NonNull String appId) {
        String tenmentName = "";
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // Joins through the tid column; an app with no tenements row, or with several, yields "".
        String sql = SQLiteQueryBuilder.select("shortname")
                .from("tenements")
                .join("apps")
                .on("tenements.tid=apps.tid")
                .where("apps.agentid = ?")
                .build();
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(appId)});
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            tenmentName = cursor.getString(cursor.getColumnIndex("shortname"));
        }
        CursorUtils.closeQuietly(cursor);
        return tenmentName;
    }

    /**
     * 根据应用ID 查询 该 应用是否存在
     *
     * @param appId 应用ID
     */
    public boolean isWebAppExist(@NonNull String appId) {
        // Loads the full agent and its child items only to test for existence; with onlyAndroid
        // false, any client type counts.
        return getAppAgentBy(appId, false) != null;
    }

    /**
     * 根据应用名字模糊搜索应用
     *
     * @param appName      应用名字
     * @param requestCount 最大返回数量，不大于0时不限制
     * @return 匹配的应用列表
     */
    public List<AppAgent> searchAppByName(String appName, int requestCount) {
        List<AppAgent> apps = new ArrayList<>();
        SQLiteDatabase database = DBHelper.getWritableDatabase();

        // Example: appName "a%b" becomes the bound pattern "%MaM%b%", which matches names
        // containing the text a%b, with % taken literally.
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("SELECT ").append("agentid").append(", ")
                .append("name").append(", ")
                .append("icon_url").append(", ")
                .append("url").append(", ")
                .append("msg_style").append(", ")
                .append("showmode").append(", ")
                .append("tid")
                .append(" FROM ").append("apps")
                .append(" WHERE ").append("name")
                .append(" LIKE ? ESCAPE 'M'");
        // "LIMIT 0,N" means offset 0 and at most N rows; with N of 0 or less, the query has no
        // limit.
        if (requestCount > 0) {
            whereBuilder.append(" LIMIT 0,").append(requestCount);
        }

        // Because of ESCAPE 'M', the character that follows the inserted M is matched literally,
        // and every later M, % or _ of appName is prefixed with M, so the whole name matches itself.
        Cursor cursor = database.rawQuery(whereBuilder.toString(), new String[]{"%M" + appName.replaceAll("(?!^)[M%_]", "M$0") + "%"});

        // On an empty result, moveToFirst leaves isAfterLast true, so the loop body is skipped.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String appId = cursor.getString(cursor.getColumnIndex("agentid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                String tid = cursor.getString(cursor.getColumnIndex("tid"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                int msgstyle = cursor.getInt(cursor.getColumnIndex("msg_style"));
                int showMode = cursor.getInt(cursor.getColumnIndex("showmode"));

                // The stored integers are turned into the enums through fromInt before being set
                // on the agent.
                AppAgent.MsgStyle msgStyle = AppAgent.MsgStyle.fromInt(msgstyle);
                AppAgent.ShowMode appShowMode = AppAgent.ShowMode.fromInt(showMode);

                // Built field by field rather than through createFromCursor, and only the seven
                // selected columns are filled; other fields keep AppAgent's defaults.
                AppAgent appAgent = new AppAgent();
                appAgent.setAppId(new GzbId(appId));
                appAgent.setName(name);
                appAgent.setIconUrl(iconUrl);
                appAgent.setUrl(url);
                appAgent.setTid(tid);
                appAgent.setShowMode(appShowMode);
                appAgent.setMsgStyle(msgStyle);
                apps.add(appAgent);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // 追加扩展元素
        if (!apps.isEmpty()) {
            for (AppAgent appAgent : apps) {
                // Each match still costs two child-table queries.
                appendExtItems(appAgent);
            }
        }

        return apps;
    }

    /**
     * 获取Android可用的会话扩展元素列表。
     *
     * @return 会话扩展元素列表
     */
    public List<SessionExtItem> getSessionExtItems() {
        List<SessionExtItem> sessionExtItems = new LinkedList<SessionExtItem>();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // Returns items across all apps that are flagged for Android and have a non-empty agentid,
        // ordered by session_ext_order and then session_ext_id.
        String sql = SQLiteQueryBuilder.select("*")
                .from("session_ext")
                .where("session_ext_available_in_android" + "=1 AND " + "agentid" + "!=''")
                .orderBy("session_ext_order" + " ASC, "
                        + "session_ext_id" + " ASC")
                .build();

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                SessionExtItem sessionExtItem = SessionExtItem.createFromCursor(cursor);
                // Each row triggers getAppAgentBy, which opens more cursors and transactions and
                // attaches that app's full item lists. Two items of the same app therefore get
                // separate AppAgent objects, and an item whose app row is missing gets null.
                AppAgent appAgent = getAppAgentBy(cursor.getString(cursor.getColumnIndex
                        ("agentid")), false);
                sessionExtItem.setAppAgent(appAgent);
                sessionExtItems.add(sessionExtItem);
            }
        }
        CursorUtils.closeQuietly(cursor);

        return sessionExtItems;
    }

    /**
     * 获取Android可用的消息扩展元素列表。
     *
     * @return 消息扩展元素列表
     */
    public List<MsgExtItem> getMsgExtItems() {
        List<MsgExtItem> msgExtItems = new LinkedList<MsgExtItem>();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // Same filter and ordering as the session items, applied to msg_ext with its own order and
        // ID columns.
        String sql = SQLiteQueryBuilder.select("*")
                .from("msg_ext")
                .where("msg_ext_available_in_android" + "=1 AND " + "agentid" + "!=''")
                .orderBy("msg_ext_order" + " ASC, "
                        + "msg_ext_id" + " ASC")
                .build();

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                MsgExtItem msgExtItem = MsgExtItem.createFromCursor(cursor);
                // As with session items, each row loads its app separately, so the app can be null
                // and one app is loaded once per item.
                AppAgent appAgent = getAppAgentBy(cursor.getString(cursor.getColumnIndex("agentid")), false);
                msgExtItem.setAppAgent(appAgent);
                msgExtItems.add(msgExtItem);
            }
        }
        CursorUtils.closeQuietly(cursor);

        return msgExtItems;
    }
}
