/*
 * Reads and writes the topContacts table of pinned contacts, keyed by jid, through one eagerly
 * created instance. Each public write opens a DBHelper transaction, passes the row change to a
 * private do* method and ends the transaction. Only on success does it then post a content-change
 * notification on TopContactsTable.CONTENT_URI; its query parameters give the method, the row or
 * first row, and whether it was a batch. Batch writes abort the whole transaction at the first
 * element that fails. Reads build TopContact objects from cursors, and keyword search builds
 * ChatRoom objects by joining the chatRoom table.
 */
package com.syvitec.sdk.dba.topcontact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class TopContactHelper
{
    private static final String TAG = "TopContactHelper";

    public static TopContactHelper getInstance()
    {
        return sInstance;
    }

    /**
     * Created when the class loads, so getInstance never returns null even though this field is
     * declared below it.
     */
    private static TopContactHelper sInstance = new TopContactHelper();

    private TopContactHelper()
    {
    }

    /**
     * 查询所有的置顶联系人
     */
    @WorkerThread
    public List<TopContact> getAllTopContacts()
    {
        // Stays empty, not null, when the query fails or the table has no rows.
        List<TopContact> tcs = new LinkedList<TopContact>();
        Cursor cursor = getAllTopContactsCursor();

        if (cursor != null && cursor.getCount() > 0)
        {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                // 为了方便产生的一个中转VO对象
                TopContact tc = TopContact.createFromCursor(cursor);
                tcs.add(tc);
            }
        }

        // The cursor is fully read into TopContact objects before it is closed, so callers never
        // hold an open cursor.
        CursorUtils.close(cursor);

        return tcs;
    }

    /**
     * 查询所有的置顶联系人Cursor
     */
    @WorkerThread
    private Cursor getAllTopContactsCursor()
    {
        // Selects every column so that TopContact.createFromCursor can find whatever columns it
        // reads.
        String sql = Strings
                .format("SELECT * FROM {TABLE_NAME}").with("TABLE_NAME", "topContacts").build();
        SQLiteDatabase localDB = DBHelper.getWritableDatabase();
        // The query runs inside a DBHelper transaction that is ended before the cursor is
        // returned. The caller reads rows from the cursor after the transaction is over.
        DBHelper.beginTransaction();
        Cursor result = null;
        try
        {
            result = localDB.rawQuery(sql, null);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e)
        {
            Logger.e(TAG, "#getAllTopContactsCursor", e);
        } finally
        {
            if (localDB != null)
            {
                DBHelper.endTransaction();
            }
        }

        // Null when rawQuery threw; callers check for null before reading.
        return result;
    }

    /**
     * 获取一条指定的联系人
     */
    @Nullable
    @WorkerThread
    public TopContact getTopContactBy(String jid)
    {
        // The lookup matches the raw jid string, so the caller must pass it in the same form the
        // table stores.
        Cursor cursor = getTopContactCursorBy(jid);

        TopContact tc = null;

        // If several rows share the jid, only the first is used. Null is returned when there is no
        // row or the query failed.
        if (cursor != null && cursor.moveToFirst())
        {
            tc = TopContact.createFromCursor(cursor);
        }

        CursorUtils.close(cursor);

        return tc;
    }

    /**
     * 查询一条联系人
     */
    private Cursor getTopContactCursorBy(String jid)
    {
        String sql = Strings.format("SELECT * FROM {TABLE_NAME} WHERE ({TOPCONTACTS_JID}=?)").with("TABLE_NAME", "topContacts")
                .with("TOPCONTACTS_JID", "jid").build();
        SQLiteDatabase localDB = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        Cursor result = null;
        try
        {
            result = localDB.rawQuery(sql, new String[]{jid});
            DBHelper.setTransactionSuccessful();
        } catch (Exception e)
        {
            Logger.e(TAG, "#getTopContactCursorBy", e);
        } finally
        {
            if (localDB != null)
            {
                DBHelper.endTransaction();
            }
        }

        return result;
    }

    @WorkerThread
    public boolean addTopContact(Context context, TopContact tc)
    {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        DBHelper.beginTransaction();

        boolean success = false;
        try
        {
            // A row id above -1 means the object is already stored. The exception is caught below,
            // so the caller gets false rather than a thrown error.
            if (tc.getRowId() > -1)
            {
                throw new IllegalArgumentException("TopContactHelper#addTopContact : " + tc + " 之前已持久化!");
            }
            success = doAddTopContact(db, tc);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e)
        {
            Logger.e(TAG, "#addTopContact", e);
        } finally
        {
            // The transaction ends before the notification is sent, so an observer that requeries
            // sees the committed row.
            DBHelper.endTransaction();
            if (success)
            {
                // The row id sent here is the one doAddTopContact just wrote into tc.
                Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("row_id", String.valueOf(tc.getRowId()))
                        .appendQueryParameter("top_contact_jid", tc.getJid().toString())
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return success;
    }

    @WorkerThread
    public boolean addTopContacts(Context context, TopContact... tcs)
    {
        boolean success = false;

        // An empty array does no database work and returns false.
        if (tcs.length > 0)
        {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            success = true;
            // Counts only successful inserts, so the rollback path below resets exactly those
            // objects. Example: three contacts where the second insert fails gives inserted = 1,
            // so only tcs[0] goes back to -1.
            int inserted = 0;
            try
            {
                for (TopContact tc : tcs)
                {
                    if (tc.getRowId() > -1)
                    {
                        success = false;
                        // One stored contact anywhere in the array cancels the whole batch.
                        // Contacts inserted before it are rolled back with the transaction.
                        throw new IllegalArgumentException("TopContactHelper#addTopContacts : " + tc + " 之前已持久化!");
                    }
                    if (success && doAddTopContact(db, tc))
                    {
                        success = true;
                    } else
                    {
                        success = false;
                    }
                    if (!success)
                        throw new IllegalArgumentException("TopContactHelper#addTopContacts : " + tc + " 插入数据库不成功!");
                    inserted++;
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e)
            {
                success = false;
                // The batch is rolled back, so the row ids set by its inserts are cleared.
                for (int i = 0; i < inserted; i++)
                    tcs[i].setRowId(-1);
                Logger.e(TAG, "#addTopContacts", e);
            } finally
            {
                if (db != null)
                {
                    DBHelper.endTransaction();
                }
                if (success)
                {
                    // The batch notification carries only the first contact's row id and the array
                    // length. It does not list each row.
                    Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(tcs[0].getRowId()))
                            .appendQueryParameter("affected_rows_count", String.valueOf(tcs.length))
                            .appendQueryParameter("batch", String.valueOf(true)).build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }

        return success;
    }

    private boolean doAddTopContact(SQLiteDatabase db, TopContact tc)
    {
        boolean result = false;

        // insert returns -1 when the row could not be written.
        long lrv = db.insert("topContacts", null, tc.asContentValues());

        // The row id is stored even when it is -1, so a failed insert leaves the object marked as
        // not stored.
        tc.setRowId(lrv);

        if (lrv > -1)
            result = true;

        return result;
    }

    @WorkerThread
    public boolean updateTopContact(Context context, TopContact tc)
    {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();

        boolean success = false;
        try
        {
            // The row is found by jid, not by row id (see doUpdateTopContact), so tc's row id only
            // feeds the notification.
            success = doUpdateTopContact(db, tc);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e)
        {
            Logger.e(TAG, "#updateTopContact", e);
        } finally
        {
            DBHelper.endTransaction();
            if (success)
            {
                Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("row_id", String.valueOf(tc.getRowId()))
                        .appendQueryParameter("top_contact_jid", GzbJid.getJid(tc.getJid()))
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return success;
    }

    @WorkerThread
    public boolean updateTopContacts(Context context, TopContact... tcs)
    {
        if (tcs.length > 0)
        {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            // Starts true, and any element that updates no row throws. That sends control to the
            // catch, which sets it false and rolls back the whole batch.
            boolean success = true;
            try
            {
                for (TopContact tc : tcs)
                {
                    if (success && doUpdateTopContact(db, tc))
                    {
                        success = true;
                    } else
                    {
                        success = false;
                    }
                    if (!success)
                        throw new IllegalArgumentException("TopContactHelper#updateTopContacts : " + tc + " 更新数据库不成功!");
                }

                DBHelper.setTransactionSuccessful();
            } catch (Exception e)
            {
                success = false;
                Logger.e(TAG, "#updateTopContacts", e);
            } finally
            {
                if (db != null)
                {
                    DBHelper.endTransaction();
                }
                if (success)
                {
                    // begin_row_id comes from the first element's in-memory row id, not from the
                    // database.
                    Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(tcs[0].getRowId()))
                            .appendQueryParameter("affected_rows_count", String.valueOf(tcs.length))
                            .appendQueryParameter("batch", String.valueOf(true)).build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }

            return success;
        } else
        {
            return false;
        }

    }

    private boolean doUpdateTopContact(SQLiteDatabase db, TopContact tc)
    {
        boolean success;

        // The jid string is the only key used. Every column in asContentValues, including the jid
        // itself, is overwritten on the matched rows.
        String jid = GzbJid.getJid(tc.getJid());

        // CONFLICT_NONE applies no conflict-resolution strategy, so a constraint violation raises
        // an exception. The public callers catch it and report false.
        int affectedRows = db.updateWithOnConflict("topContacts", tc.asContentValues(), "jid=?", new String[]
                {
                        jid
                }, SQLiteDatabase.CONFLICT_NONE);

        // Zero affected rows means no stored contact has this jid, which counts as a failure.
        if (affectedRows > 0)
        {
            success = true;
        } else
        {
            success = false;
        }
        return success;
    }

    @WorkerThread
    public boolean deleteTopContact(Context context, TopContact tc)
    {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();

        boolean success = false;
        try
        {
            // On success doDeleteTopContact has already reset tc's row id to -1 before the
            // notification below is built.
            success = doDeleteTopContact(db, tc);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e)
        {
            Logger.e(TAG, "#deleteTopContact", e);
        } finally
        {
            if (db != null)
            {
                DBHelper.endTransaction();
            }
            if (success)
            {
                Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("row_id", String.valueOf(tc.getRowId()))
                        .appendQueryParameter("top_contact_jid", GzbJid.getJid(tc.getJid()))
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return success;
    }

    @WorkerThread
    public boolean deleteTopContacts(Context context, TopContact... tcs)
    {
        if (tcs.length > 0)
        {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            boolean success = true;
            // Read before the loop, because each successful delete resets the row id to -1.
            // Reading it after the loop would always give -1.
            long beginRowId = tcs[0].getRowId();
            try
            {
                for (TopContact tc : tcs)
                {
                    if (success && doDeleteTopContact(db, tc))
                    {
                        success = true;
                    } else
                    {
                        success = false;
                    }
                    // A contact whose jid has no row aborts the batch. Deletions made earlier in
                    // the loop are rolled back with the transaction.
                    if (!success)
                        throw new IllegalArgumentException("TopContactHelper#deleteTopContacts : " + tc + " 删除数据库不成功!");
                }

                DBHelper.setTransactionSuccessful();
            } catch (Exception e)
            {
                success = false;
                Logger.e(TAG, "#deleteTopContacts", e);
            } finally
            {
                if (db != null)
                {
                    DBHelper.endTransaction();
                }
                if (success)
                {
                    Uri uri = TopContactsTable.CONTENT_URI.buildUpon().appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                            .appendQueryParameter("begin_row_id", String.valueOf(beginRowId))
                            .appendQueryParameter("affected_rows_count", String.valueOf(tcs.length))
                            .appendQueryParameter("batch", String.valueOf(true)).build();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }

            return success;
        } else
        {
            return false;
        }
    }

    private boolean doDeleteTopContact(SQLiteDatabase db, TopContact tc)
    {
        boolean success;

        String jid = GzbJid.getJid(tc.getJid());

        // Deletes every row with this jid; more than one matching row still counts as a single
        // success.
        int affectedRows = db.delete("topContacts", "jid=?", new String[]
                {
                        jid
                });

        if (affectedRows > 0)
        {
            // After a successful delete the row id is reset to -1, so the same object can be
            // passed to addTopContact again. The single delete notification is built after this
            // reset, so it carries -1 as the row id.
            tc.setRowId(-1);
            success = true;
        } else
        {
            success = false;
        }
        return success;
    }

    /**
     * Static and without a transaction or notification, so observers of CONTENT_URI are not told
     * the table was emptied. A null WHERE clause removes all rows.
     */
    public static void delAllTopContacts()
    {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete("topContacts", null, null);
    }


    /**
     * 根据关键字查找置顶的chatroom
     */

    public List<ChatRoom> searchTopContactChatRoomByKeyword(String keyword, int limit)
    {
        // Always returned non-null; empty when nothing matches.
        List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        StringBuilder sb = new StringBuilder();
        // topContacts (t2) is the left side of the join, but the WHERE tests only t1 columns. A
        // pinned contact with no chatRoom row gives NULL for all of them, fails every LIKE, and is
        // dropped from the result.
        sb.append("SELECT ")
                .append("t1.").append("jid").append(", ")
                .append("t1.").append("subject").append(", ")
                .append("t1.").append("pinyin").append(", ")
                .append("t1.").append("short_pinyin").append(", ")
                .append("t1.").append("avatar_url").append(", ")
                .append("t1.").append("tenement_id").append(", ")
                .append("t1.").append("type").append(", ")
                .append("t1.").append("certified")
                .append(" FROM ").append("topContacts").append(" t2 ")
                .append(" LEFT JOIN ").append("chatRoom").append(" t1 ")
                .append(" ON t1.").append("jid").append(" = t2.").append("jid")
                .append(" WHERE ")
                .append("(t1.subject").append(" LIKE ? ESCAPE 'M'")
                .append(" OR t1.pinyin").append(" LIKE ? ESCAPE 'M'")
                .append(" OR t1.short_pinyin").append(" LIKE ? ESCAPE 'M')");

        // -1 means no LIMIT clause. Any other value, including 0, becomes LIMIT 0,<limit>.
        if (limit != -1)
            sb.append(" LIMIT 0,").append(limit);

        // The keyword is wrapped as %M<keyword>%, and 'M' is declared as the ESCAPE character in
        // the SQL above. So the character right after the leading % is taken literally, and every
        // later M, % or _ in the keyword is prefixed with M, so the whole keyword matches itself.
        String pattern = "%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%";
        // The same pattern is bound three times, once for each LIKE placeholder, in the order
        // subject, pinyin, short_pinyin.
        Cursor cursor = db.rawQuery(sb.toString(), new String[]{pattern, pattern, pattern});

        if (cursor != null && !cursor.isClosed())
        {
            String jid;
            String subject;
            String avatarUrl;
            String tenementId;
            boolean certified;
            // Reassigned for every row, so this starting value only matters if the cursor is
            // empty.
            ChatRoom.type type = ChatRoom.type.chatRoom;
            ChatRoom cr;
            String shortChatRoomName;
            String chatRoomName;
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                jid = cursor.getString(cursor.getColumnIndex("jid"));
                subject = cursor.getString(cursor.getColumnIndex("subject"));
                avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                tenementId = cursor.getString(cursor.getColumnIndex("tenement_id"));
                // Any non-zero stored value counts as certified.
                certified = cursor.getInt(cursor.getColumnIndex("certified")) == 0 ? false : true;
                // Only the exact discussGroup value maps to discussGroup; every other stored type,
                // including unknown ones, becomes chatRoom.
                type = cursor.getInt(cursor.getColumnIndex("type")) == ChatRoom.type.discussGroup.getValue() ? ChatRoom.type.discussGroup
                        : ChatRoom.type.chatRoom;
                shortChatRoomName = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                chatRoomName = cursor.getString(cursor.getColumnIndex("pinyin"));

                cr = new ChatRoom();
                // The chat room id is built from the joined chatRoom row's jid, which equals the
                // pinned contact's jid because of the ON clause.
                cr.setChatRoomId(new GzbId(jid));
                cr.setSubject(subject);
                cr.setPinyin(chatRoomName);
                cr.setShortPinyin(shortChatRoomName);
                cr.setAvatarUrl(avatarUrl);
                cr.setTenementId(tenementId);
                cr.setCertified(certified);
                cr.setType(type);
                chatRooms.add(cr);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return chatRooms;
    }


    public boolean isTopContactExist(String jid)
    {
        boolean hasRecord = false;

        // A null or empty jid returns false without touching the database.
        if (!TextUtils.isEmpty(jid))
        {
            // 从本地数据库中查询
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor cursor = db.query("topContacts", null, "jid=?", new String[]{jid}, null, null, null);
            // A new cursor sits before the first row, so the first moveToNext is true exactly when
            // at least one row has this jid.
            hasRecord = cursor.moveToNext();
            cursor.close();
        }

        return hasRecord;

    }
}
