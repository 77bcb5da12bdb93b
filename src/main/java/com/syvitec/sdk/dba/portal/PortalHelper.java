/*
 * Reads, inserts, updates and deletes rows of the "protals" table through the shared DBHelper
 * connection, and publishes each successful write as a change notification on
 * PortalsTable.CONTENT_URI. Each public method opens a DBHelper transaction, does its work through
 * a private do* helper, and marks the transaction successful only if no exception was thrown. Rows
 * are matched by content_id for update and delete, while the row id kept on each Portal records
 * whether it is persisted, with -1 meaning it is not. Reads turn each row into a Portal and attach
 * its live content, dropping rows whose content cannot be found. Batch writes stop at the first
 * failure and send one batch notification only when every item succeeded.
 */
package com.syvitec.sdk.dba.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.dba.friends.FriendApplyMessageHelper;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.utils.log.LogTime;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 门户相关的数据库操作帮助类
 */
public class PortalHelper {

    /**
     * Log tag used for every error logged by this class.
     */
    private static final String TAG = "PortalHelper";
    /**
     * Eagerly created single instance, so every caller shares the same helper.
     */
    private static PortalHelper sInstance = new PortalHelper();

    public static PortalHelper getInstance() {
        return sInstance;
    }

    /**
     * Private so that getInstance is the only way to reach the helper.
     */
    private PortalHelper() {
    }

    /**
     * 获取本地工作面板
     */
    @WorkerThread
    public List<IPortal> getAllPortals(Context context) {
        // The timer is restarted for each row inside the loop, so the closing log line measures
        // from the last restart.
        long logTime = LogTime.getLogTime();
        List<IPortal> result = new LinkedList<>();
        // The cursor is obtained before this method's own transaction begins, and may be null if
        // the query threw.
        Cursor cursor = getAllPortalsCursor();
        Logger.d("ConversationLogTime", "getAllPortalsCursor1 = " + LogTime.getElapsedMillis(logTime));
        DBHelper.getWritableDatabase();
        // This transaction stays open for the whole loop, so the per-row content lookups made in
        // createFromCursor run while it is open.
        DBHelper.beginTransaction();
        try {
            logTime = LogTime.getLogTime();
            // A null or empty cursor skips the loop and yields an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    logTime = LogTime.getLogTime();
                    IPortal portal = createFromCursor(context, cursor);
                    // Rows whose content is missing or whose category is unsupported come back as
                    // null and are left out of the result.
                    if (portal != null) {
                        result.add(portal);
                    }
                    cursor.moveToNext();
                }
            }
            CursorUtils.close(cursor);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are only logged, so the caller receives whatever portals were collected
            // before the failure.
            Logger.e(TAG, "getAllPortals error:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        Logger.d("ConversationLogTime", "createFromCursor  took:" + LogTime.getElapsedMillis(logTime) + " ms");
        return result;
    }

    @WorkerThread
    private Cursor getAllPortalsCursor() {
        // No ORDER BY is given, so rows come back in whatever order the database returns them.
        String query = Strings.format("SELECT * FROM {TABLE_NAME}").with("TABLE_NAME", "protals").build();
        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, null);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the method returns null, which getAllPortals treats as "no rows".
            Logger.e(TAG, "#getAllPortalsCursor", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }

        return cursor;
    }

    /**
     * 从数据库中获取门户项
     */
    @Nullable
    @WorkerThread
    public IPortal getPortalBy(Context context, UUID contentID) {
        // Only one row is used; if several rows share the content id, the first one returned wins.
        LogTime.getLogTime();
        Cursor cursor = getPortalCursorBy(contentID);
        IPortal portal = null;
        // Returns null when the query failed, no row matched, or createFromCursor rejected the
        // row.
        if (cursor != null && cursor.moveToFirst()) {
            portal = createFromCursor(context, cursor);
        }
        CursorUtils.close(cursor);
        return portal;
    }

    /**
     * contentID.toString() is evaluated inside the try block, so a null id is caught and logged
     * and the method returns a null cursor.
     */
    private Cursor getPortalCursorBy(UUID contentID) {
        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.query("protals", null, "content_id = ?",
                    new String[]{contentID.toString()}, null, null, null);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getPortalCursorBy", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    @Nullable
    private Portal createFromCursor(Context context, Cursor cursor) {
        LogTime.getLogTime();
        // The category read from the row decides where the content comes from.
        Portal portal = Portal.createFromCursor(cursor);
        switch (portal.getContentCategory()) {
            case CONVERSATION:
                // Conversation portals are resolved by the portal's content id.
                Conversation conversation = ConversationHelper.getInstance().getConversionBy(context, portal.getContentID());
                if (conversation != null) {
                    portal.setContent(ConversationPortalWrapper.asWrapper(conversation));
                    return portal;
                }
                break;
            case FRIENDAPPLYMESSAGE:
                // Friend-apply portals take the single message returned by
                // FriendApplyMessageHelper; the lookup does not use the portal's content id.
                FriendApplyMessage applyMessage = FriendApplyMessageHelper.getFriendApplyMessage();
                if (applyMessage != null) {
                    portal.setContent(FriendApplyMessagePortalWrapper.asWrapper(applyMessage));
                    return portal;
                }
                break;
            default:
                break;
        }
        // 内容不存在或类别不受支持
        return null;
    }

    @WorkerThread
    public boolean addPortal(Context context, Portal portal) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        boolean success = false;
        try {
            // A row id above -1 means the portal is already stored. The exception is caught below,
            // so the caller simply gets false.
            if (portal.getRowId() > -1L)
                throw new IllegalArgumentException("PortalHelper#addPortal : " + portal + " 之前已持久化!");
            success = doAddPortal(db, portal);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#addPortal", e);
        } finally {
            DBHelper.endTransaction();
        }
        // A notification is sent only after the transaction has ended, and is skipped when the
        // context is null.
        if (success && context != null) {
            IPortal.ContentCategory contentCategory = portal.getContentCategory();
            // The notification URI carries the operation, the new row id, the content id, and the
            // category's value and name, so observers can act on the change without querying the
            // table.
            Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                    .appendQueryParameter("row_id", String.valueOf(portal.getRowId()))
                    .appendQueryParameter("portal_content_id", portal.getContentID().toString())
                    .appendQueryParameter("portal_content_category", String.valueOf(contentCategory.getValue()))
                    .appendQueryParameter("portal_content_category_name", String.valueOf(contentCategory.getName()))
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
        return success;
    }

    @WorkerThread
    public boolean addPortals(Context context, Portal... portals) {
        boolean success = false;
        // An empty array returns false with no database work and no notification.
        if (portals.length > 0) {
            success = true;
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            int added = 0;
            try {
                for (Portal portal : portals) {
                    // The whole batch is rejected if any portal already has a row id; portals
                    // inserted before it are rolled back in the catch block below.
                    if (portal.getRowId() > -1L) {
                        success = false;
                        throw new IllegalArgumentException("PortalHelper#addPortals : " + portal + " 之前已持久化!");
                    }
                    boolean ok = false;
                    if (success == true && doAddPortal(db, portal) == true) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    success = ok;
                    // An insert that fails stops the batch at once, so the remaining portals are
                    // never attempted.
                    if (success == false) {
                        throw new IllegalArgumentException("PortalHelper#addPortals : " + portal + " 插入数据库不成功!");
                    }
                    // Counts only successful inserts, so the catch block knows how many leading
                    // portals to reset.
                    added++;
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#addPortals", e);
                // Portals inserted before the failure are set back to -1 because the transaction
                // ends without being marked successful. For example, with three portals where the
                // second insert fails, added is 1 and only portals[0] is reset; portals[1] already
                // holds -1 from the failed insert.
                for (int i = 0; i < added; i++) {
                    portals[i].setRowId(-1L);
                }
            } finally {
                if (db != null) {
                    DBHelper.endTransaction();
                }
            }

            // When the batch succeeds, the context must be non-null, because it is used here
            // without a check.
            if (success) {
                Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(portals[0].getRowId()))
                        .appendQueryParameter("affected_rows_count", String.valueOf(portals.length))
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    private boolean doAddPortal(SQLiteDatabase db, Portal portal) {
        boolean success = false;
        ContentValues cv = portal.asContentValues();
        long rowID = db.insert("protals", null, cv);
        // The row id is stored even when the insert fails, so a failed insert leaves the portal at
        // -1, which marks it as unpersisted.
        portal.setRowId(rowID);
        if (rowID > -1L) {
            success = true;
        }
        return success;
    }

    @WorkerThread
    public boolean updatePortal(Context context, Portal portal) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // Returns false when no stored row has this content id, and also when the update
            // throws.
            success = doUpdatePortal(db, portal);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#updatePortal", e);
        } finally {
            DBHelper.endTransaction();
        }

        if (success) {
            IPortal.ContentCategory contentCategory = portal.getContentCategory();
            Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("row_id", String.valueOf(portal.getRowId()))
                    .appendQueryParameter("portal_content_id", portal.getContentID().toString())
                    .appendQueryParameter("portal_content_category", String.valueOf(contentCategory.getValue()))
                    .appendQueryParameter("portal_content_category_name", String.valueOf(contentCategory.getName()))
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        } else {
            // If nothing was updated, the portal is inserted instead. This insert fails, and the
            // method returns false, when the portal already carries a row id of 0 or more.
            success = addPortal(context, portal);
        }
        return success;
    }

    @WorkerThread
    public boolean updatePortals(Context context, Portal... portals) {
        boolean success = false;
        if (portals.length > 0) {
            success = true;
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                for (Portal portal : portals) {
                    boolean ok = false;
                    if (success == true && doUpdatePortal(db, portal) == true) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    success = ok;
                    if (success == false) {
                        throw new IllegalArgumentException("PortalHelper#updatePortals : " + portal + " 更新数据库不成功!");
                    }
                }
                // Reached only if every portal matched at least one row.
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#updatePortals", e);
            } finally {
                if (db != null) {
                    DBHelper.endTransaction();
                }
            }

            if (success) {
                Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(portals[0].getRowId()))
                        .appendQueryParameter("affected_rows_count", String.valueOf(portals.length))
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    private boolean doUpdatePortal(SQLiteDatabase db, Portal portal) {
        boolean success = false;
        // Matches on content_id rather than the row id, so every row sharing that content id is
        // rewritten; CONFLICT_NONE applies no special conflict resolution.
        int rows = db.updateWithOnConflict("protals", portal.asContentValues(), "content_id=?", new String[]{portal.getContentID().toString()}, SQLiteDatabase.CONFLICT_NONE);
        // Success means at least one row was changed.
        if (rows > 0) {
            success = true;
        }
        return success;
    }

    @WorkerThread
    public boolean deletePortal(Context context, Portal portal) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // doDeletePortal sets the portal's row id to -1 when a row was removed, so the row_id
            // in the notification below is -1.
            success = doDeletePortal(db, portal);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deletePortal", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }

        if (success) {
            IPortal.ContentCategory contentCategory = portal.getContentCategory();
            Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("row_id", String.valueOf(portal.getRowId()))
                    .appendQueryParameter("portal_content_id", portal.getContentID().toString())
                    .appendQueryParameter("portal_content_category", String.valueOf(contentCategory.getValue()))
                    .appendQueryParameter("portal_content_category_name", String.valueOf(contentCategory.getName()))
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
        return success;
    }

    @WorkerThread
    public boolean deletePortals(Context context, Portal... portals) {
        boolean success = false;
        if (portals.length > 0) {
            success = true;
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            // The first row id is read before the loop because each successful delete resets that
            // portal's row id to -1.
            long beginRowId = portals[0].getRowId();
            try {
                for (Portal portal : portals) {
                    boolean ok = false;
                    // Stops at the first portal whose content id matches no row; that portal's row
                    // id is left unchanged.
                    if (success && doDeletePortal(db, portal)) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    success = ok;
                    if (success == false) {
                        throw new IllegalArgumentException("PortalHelper#deletePortals : " + portal + " 删除数据库不成功!");
                    }
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#deletePortals", e);
            } finally {
                if (db != null) {
                    DBHelper.endTransaction();
                }
            }

            // A single batch notification covers the whole array, reported as the first row id
            // plus the array length.
            if (success) {
                Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(beginRowId))
                        .appendQueryParameter("affected_rows_count", String.valueOf(portals.length))
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    private boolean doDeletePortal(SQLiteDatabase db, Portal portal) {
        boolean success = false;
        // Deletes every row with this content id, and resets the row id only when at least one row
        // was removed.
        int rows = db.delete("protals", "content_id=?", new String[]{portal.getContentID().toString()});
        if (rows > 0) {
            success = true;
            portal.setRowId(-1L);
        }
        return success;
    }

    /**
     * Returns false when no portal of this category exists, so an already empty category produces
     * no notification.
     */
    public boolean deletePortalsByContentCategory(Context context, IPortal.ContentCategory contentCategory) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            success = doDeletePortalsByContentCategory(db, contentCategory);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deletePortalsByContentCategory", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }

        if (success) {
            // The extra "all" path segment and the category value tell observers that the whole
            // category was removed, rather than a range of row ids.
            Uri uri = PortalsTable.CONTENT_URI.buildUpon()
                    .appendPath("all")
                    .appendQueryParameter("portal_content_category", String.valueOf(contentCategory.getValue()))
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("batch", String.valueOf(true))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
        return success;
    }

    private boolean doDeletePortalsByContentCategory(SQLiteDatabase db, IPortal.ContentCategory contentCategory) {
        boolean success = false;
        // Rows are matched on the category's numeric value, which is the same value that
        // asContentValues stores.
        int rows = db.delete("protals", "content_category=?", new String[]{String.valueOf(contentCategory.getValue())});
        if (rows > 0) {
            success = true;
        }
        return success;
    }
}
