/*
 * Reads and writes rows of the publicAccounts table in the shared DBHelper database, turning
 * cursor rows into PublicAccount objects and accounts back into rows through asContentValues. Most
 * queries come in pairs: a private method runs the SQL inside a DBHelper transaction and returns a
 * raw Cursor, which is null if the query threw, and a public method walks that cursor into a
 * sorted list and closes it. The write methods put one or many inserts, updates or deletes in a
 * single transaction and set or reset the account's row id. When they report success they post a
 * ContentResolver change notice on PublicAccountTable.CONTENT_URI, whose query parameters give the
 * method, the rows touched and whether it was a batch. Lookups by jid, tenant id or call number,
 * and name or pinyin searches that join the tenements table for the tenant's short name, make up
 * the rest.
 */
package com.syvitec.sdk.dba.publicaccount;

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
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.ChineseHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class PublicAccountHelper {
    private static final String TAG = "PublicAccountHelper";
    /**
     * Created when the class loads, so getInstance needs no locking and hands every caller this
     * one object; the private constructor keeps other code from making more.
     */
    private static PublicAccountHelper sInstance = new PublicAccountHelper();

    public static PublicAccountHelper getInstance() {
        return sInstance;
    }

    private PublicAccountHelper() {
    }

    /**
     * 获取所有公众号
     */
    @WorkerThread
    public List<PublicAccount> getAllPublicAccounts() {

        List<PublicAccount> allPublicAccounts = new LinkedList<PublicAccount>();
        // A null cursor means the query threw and the error was only logged, so it is handled like
        // an empty table and the method returns an empty list.
        Cursor publicAccountsCursor = getAllPublicAccountsCursor();
        if (publicAccountsCursor != null) {
            if (publicAccountsCursor.getCount() > 0) {
                PublicAccount publicAccount = null;
                // moveToFirst followed by the isAfterLast loop reads each row once; the getCount
                // guard skips the loop when the table has no rows.
                publicAccountsCursor.moveToFirst();
                while (!publicAccountsCursor.isAfterLast()) {
                    publicAccount = PublicAccount.createFromCursor(publicAccountsCursor);
                    allPublicAccounts.add(publicAccount);
                    publicAccountsCursor.moveToNext();
                }
            }
        }
        // The cursor is closed here whether or not it was null and before sorting, because only
        // the built objects are needed from this point on.
        CursorUtils.closeQuietly(publicAccountsCursor);
        // The order comes from PublicAccount's own compareTo, not from the table's row order, so
        // changing that comparison changes the order of every list this class returns.
        Collections.sort(allPublicAccounts);
        return allPublicAccounts;
    }

    /**
     * 获取所有公众号
     */
    @WorkerThread
    private Cursor getAllPublicAccountsCursor() {

        // Selects every column of every row, so the column layout must be the one
        // PublicAccount.createFromCursor expects.
        final String query = Strings
                .format("SELECT * FROM {TABLE_NAME}")
                .with("TABLE_NAME", "publicAccounts").build();

        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The read runs inside a DBHelper transaction that is marked successful once rawQuery
        // returns. The cursor is handed back after endTransaction, and closing it is the caller's
        // job.
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, null);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the cursor stays null and the exception is logged rather than rethrown,
            // so callers must check for null.
            Logger.e(TAG, "#getAllPublicAccountsCursor", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 获取所有的订阅号
     */
    @WorkerThread
    public List<PublicAccount> getAllSubscribeAccounts() {

        List<PublicAccount> allSubscribers = new LinkedList<PublicAccount>();
        // Passing true selects rows whose isSubscribeEnabled is '1'. The same private method with
        // false selects the rest.
        Cursor publicAccountsCursor = getAllPublicAccountsCursor(true);
        if (publicAccountsCursor != null) {
            if (publicAccountsCursor.getCount() > 0) {
                PublicAccount publicAccount = null;
                publicAccountsCursor.moveToFirst();
                while (!publicAccountsCursor.isAfterLast()) {
                    publicAccount = PublicAccount.createFromCursor(publicAccountsCursor);
                    allSubscribers.add(publicAccount);
                    publicAccountsCursor.moveToNext();
                }
            }
        }
        CursorUtils.closeQuietly(publicAccountsCursor);
        Collections.sort(allSubscribers);
        return allSubscribers;
    }

    /**
     * 获取所有的订阅号/服务号
     */
    @WorkerThread
    private Cursor getAllPublicAccountsCursor(boolean isSubNumber) {

        // FLAG becomes 1 or 0 and is placed inside quotes. For example, true builds SELECT * FROM
        // publicAccounts WHERE isSubscribeEnabled = '1'.
        final String query = Strings
                .format("SELECT * FROM {TABLE_NAME} WHERE {ISSUBSCRIBEENABLED} = '{FLAG}'")
                .with("TABLE_NAME", "publicAccounts")
                .with("ISSUBSCRIBEENABLED", "isSubscribeEnabled")
                .with("FLAG", isSubNumber ? 1 : 0).build();

        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, null);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAllPublicAccountsCursor", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 获取所有系统公众号
     */
    @WorkerThread
    public List<PublicAccount> getAllSystemPublicAccounts() {

        List<PublicAccount> allPublicAccounts = new LinkedList<PublicAccount>();
        // Reads the same way as getAllPublicAccounts, but only over rows whose type is system.
        Cursor publicAccountsCursor = getAllSystemPublicAccountsCursor();
        if (publicAccountsCursor != null) {
            if (publicAccountsCursor.getCount() > 0) {
                PublicAccount publicAccount = null;
                publicAccountsCursor.moveToFirst();
                while (!publicAccountsCursor.isAfterLast()) {
                    publicAccount = PublicAccount.createFromCursor(publicAccountsCursor);
                    allPublicAccounts.add(publicAccount);
                    publicAccountsCursor.moveToNext();
                }
            }
        }
        CursorUtils.closeQuietly(publicAccountsCursor);
        Collections.sort(allPublicAccounts);
        return allPublicAccounts;
    }

    /**
     * 获取所有系统公众号Cursor
     */
    @WorkerThread
    private Cursor getAllSystemPublicAccountsCursor() {

        // Matches rows whose type column holds the text system; this value is fixed in the SQL and
        // is not bound as an argument.
        final String query = Strings
                .format("SELECT * FROM {TABLE_NAME} WHERE {TYPE} = '{FLAG}'")
                .with("TABLE_NAME", "publicAccounts")
                .with("TYPE", "type")
                .with("FLAG", "system").build();

        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, null);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getAllPublicAccountsCursor", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 根据JID获取公众号
     */
    @Nullable
    @WorkerThread
    public PublicAccount getPublicAccountBy(String publicAccountJId) {

        // Returns null when no row has the jid or the query failed. If several rows share the jid,
        // only the first one is turned into an account.
        Cursor cursor = getPublicAccountCursorBy(publicAccountJId);
        PublicAccount publicAccount = null;
        if (cursor != null && cursor.moveToFirst()) {
            publicAccount = PublicAccount.createFromCursor(cursor);
        }
        CursorUtils.closeQuietly(cursor);
        return publicAccount;
    }

    /**
     * 通过TID查询公众号信息列表
     */
    public List<PublicAccount> getPublicAccountsByTid(String publicAccountTId) {
        List<PublicAccount> publicAccounts = new ArrayList<PublicAccount>();
        // An empty or null tenant id skips the query and returns an empty list.
        if (!TextUtils.isEmpty(publicAccountTId)) {
            Cursor cursor = getPublicAccountCursorByTid(publicAccountTId);
            // A fresh cursor starts before its first row, so moveToNext alone steps through every
            // row.
            while (cursor.moveToNext()) {
                publicAccounts.add(PublicAccount.createFromCursor(cursor));
            }
            CursorUtils.closeQuietly(cursor);
            Collections.sort(publicAccounts);
        }
        return publicAccounts;

    }

    private Cursor getPublicAccountCursorByTid(String publicAccountTId) {
        // The tenant id is bound as a ? argument, and the fixed condition isSubscribeEnabled = '0'
        // leaves out that tenant's subscription accounts.
        final String query = Strings
                .format("SELECT * FROM {TABLE_NAME} WHERE {PUBLICACCOUNT_TID}=? AND {ISSUBSCRIBEENABLED} = '0'")
                .with("TABLE_NAME", "publicAccounts")
                .with("PUBLICACCOUNT_TID", "tenement_id")
                .with("ISSUBSCRIBEENABLED", "isSubscribeEnabled").build();

        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, new String[] {
                publicAccountTId
            });
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getPublicAccountCursorBy", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 通过JID查询公众号信息
     */
    private Cursor getPublicAccountCursorBy(String publicAccountJId) {
        // The jid is bound as a ? argument rather than pasted into the SQL text, so quotes inside
        // it need no escaping.
        final String query = Strings
                .format("SELECT * FROM {TABLE_NAME} WHERE ({PUBLICACCOUNT_JID}=?)")
                .with("TABLE_NAME", "publicAccounts")
                .with("PUBLICACCOUNT_JID", "jid").build();

        Cursor cursor = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(query, new String[] {
                publicAccountJId
            });
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getPublicAccountCursorBy", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * 添加公众号信息
     */
    @WorkerThread
    public boolean addPublicAccount(Context context, PublicAccount publicAccount) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // A row id above -1 means the account was already inserted. The exception is caught
            // below, so the call logs it and returns false without inserting anything.
            if (publicAccount.getRowId() > -1L) {
                throw new IllegalArgumentException("PublicAccountHelper#addPublicAccount : "
                        + publicAccount + " 之前已持久化!");
            }
            // doAddPublicAccount writes the new row id back into the account, and the notice below
            // reads it from there.
            success = doAddPublicAccount(db, publicAccount);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#addPublicAccount", e);
        } finally {
            // The transaction ends before the notice is sent, so observers that query again in
            // response run after it has finished.
            DBHelper.endTransaction();
            if (success) {
                // Single-row notice: the path is the account type in lower case, row_id and
                // publicaccount_jid name the row, and batch is false.
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendPath(publicAccount.getType().toLowerCase())
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("row_id", String.valueOf(publicAccount.getRowId()))
                        .appendQueryParameter("publicaccount_jid",
                                publicAccount.getJid().toString())
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    /**
     * 添加公众号信息
     */
    @WorkerThread
    public boolean addPublicAccounts(Context context, PublicAccount... publicAccounts) {
        boolean success = false;
        // An empty array returns false at once, with no transaction and no notice.
        if (publicAccounts.length > 0) {
            success = true;
        } else {
            return success;
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        int added = 0;
        // added counts the rows inserted so far, which tells the catch block how many row ids to
        // undo.
        try {
            for (PublicAccount publicAccount : publicAccounts) {

                // An account that already has a row id aborts the whole batch. The exception skips
                // setTransactionSuccessful, so endTransaction rolls back the rows inserted before
                // it.
                if (publicAccount.getRowId() > -1L) {
                    success = false;
                    throw new IllegalArgumentException("PublicAccountHelper#addPublicAccounts : "
                            + publicAccount + " 之前已持久化!");
                }

                // Every earlier failure has already thrown, so success is true on entry, and this
                // branch simply records whether this insert worked.
                if (success && doAddPublicAccount(db, publicAccount)) {
                    success = true;
                } else {
                    success = false;
                }

                // A failed insert throws here, which rolls back the batch just as an
                // already-stored account does.
                if (!success) {
                    throw new IllegalArgumentException("PublicAccountHelper#addPublicAccounts : "
                            + publicAccount + " 插入数据库不成功!");
                }
                added++;
            }

            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#addPublicAccounts", e);
            // Rolled-back rows no longer exist, so the accounts counted in added get their row id
            // reset to -1 and can be added again. For example, with three accounts where the third
            // insert fails, added is 2 and indices 0 and 1 are reset.
            for (int i = 0; i < added; i++) {
                publicAccounts[i].setRowId(-1L);
            }
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }

            // Batch notice: begin_row_id is the first account's row id, affected_rows_count is the
            // array length, and batch is true; there is no type path.
            if (success) {
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("begin_row_id",
                                String.valueOf(publicAccounts[0].getRowId()))
                        .appendQueryParameter("affected_rows_count",
                                String.valueOf(publicAccounts.length))
                        .appendQueryParameter("batch", String.valueOf(true)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return success;
    }

    private boolean doAddPublicAccount(SQLiteDatabase db, PublicAccount publicAccount) {

        if (!TextUtils.isEmpty(publicAccount.getName())) {
            // With a non-empty name, both pinyin forms are always recomputed and any values
            // already on the account are overwritten. With an empty or null name, the account's
            // existing values are stored as they are.
            String shortPinyin = ChineseHelper.hanziToShortPinyin(publicAccount.getName());
            publicAccount.setShortPinyin(shortPinyin);

            String pinyin = ChineseHelper.hanziToPinyin(publicAccount.getName());
            publicAccount.setPinyin(pinyin);
        }

        // db.insert returns -1 when it fails, so the row id is written back either way and the
        // result is true only when a real row was created.
        long rowId = db.insert("publicAccounts", null,
                publicAccount.asContentValues());
        publicAccount.setRowId(rowId);
        return rowId > -1L;
    }

    /**
     * 更新公众号信息
     */
    @WorkerThread
    public boolean updatePublicAccount(Context context, PublicAccount publicAccount) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // Success means at least one row with the account's jid changed. A jid that is not in
            // the table gives false and no notice.
            success = doUpdatePublicAccount(db, publicAccount);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#updatePublicAccount", e);
        } finally {
            DBHelper.endTransaction();
            if (success) {
                // The path is the account type as returned, without lower-casing, and the jid is
                // passed through GzbJid.getJid.
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendPath(publicAccount.getType())
                        .appendQueryParameter("method",
                                QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("row_id", String.valueOf(publicAccount.getRowId()))
                        .appendQueryParameter("publicaccount_jid",
                                GzbJid.getJid(publicAccount.getJid()))
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    /**
     * 批量更新公众号信息
     */
    @WorkerThread
    public boolean updatePublicAccounts(Context context, PublicAccount... publicAccounts) {
        boolean success = false;

        // An empty array returns false with no transaction and no notice.
        if (publicAccounts.length <= 0) {
            return false;
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            success = true;
            for (PublicAccount publicAccount : publicAccounts) {
                // The first account whose jid matches no row sets success to false and throws, so
                // none of the batch's updates are committed.
                if (success && doUpdatePublicAccount(db, publicAccount)) {
                    success = true;
                } else {
                    success = false;
                }

                if (!success) {
                    throw new IllegalArgumentException("PublicAccountHelper#updatePublicAccounts : "
                            + publicAccount + " 更新数据库不成功!");
                }
            }

            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#updatePublicAccounts", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }

            if (success) {
                // Batch notice with the first account's row id, the array length and batch=true.
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("method",
                                QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("begin_row_id",
                                String.valueOf(publicAccounts[0].getRowId()))
                        .appendQueryParameter("affected_rows_count",
                                String.valueOf(publicAccounts.length))
                        .appendQueryParameter("batch", String.valueOf(true)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return success;
    }

    private boolean doUpdatePublicAccount(SQLiteDatabase db, PublicAccount publicAccount) {
        boolean success = false;
        // Pinyin is filled in from the name only when the field is empty, so values the caller set
        // are kept. This differs from doAddPublicAccount, which always recomputes them.
        if (!TextUtils.isEmpty(publicAccount.getName())) {
            if (TextUtils.isEmpty(publicAccount.getShortPinyin())) {
                String shortPinyin = ChineseHelper.hanziToShortPinyin(publicAccount.getName());
                publicAccount.setShortPinyin(shortPinyin);
            }

            if (TextUtils.isEmpty(publicAccount.getPinyin())) {
                String pinyin = ChineseHelper.hanziToPinyin(publicAccount.getName());
                publicAccount.setPinyin(pinyin);
            }
        }

        // Rows are matched by jid, not by row id, so an account object without a stored row id can
        // still update its row.
        String where = "jid=?";
        String jid = GzbJid.getJid(publicAccount.getJid());
        // CONFLICT_NONE adds no conflict clause. The call returns the number of changed rows, and
        // any count above zero counts as success.
        success = db.updateWithOnConflict("publicAccounts",
                publicAccount.asContentValues(), where, new String[] {
                    jid
                }, SQLiteDatabase.CONFLICT_NONE) > 0;
        return success;
    }

    /**
     * 删除公众号信息
     */
    @WorkerThread
    public boolean deletePublicAccount(Context context, PublicAccount publicAccount) {
        boolean success = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // Success requires a row with the account's jid to be removed. doDeletePublicAccount
            // then sets the account's row id to -1, and that is the value the row_id parameter
            // below carries.
            success = doDeletePublicAccount(db, publicAccount);
            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deletePublicAccount", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }

            if (success) {
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendPath(publicAccount.getType())
                        .appendQueryParameter("method",
                                QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("row_id", String.valueOf(publicAccount.getRowId()))
                        .appendQueryParameter("publicaccount_jid",
                                GzbJid.getJid(publicAccount.getJid()))
                        .appendQueryParameter("batch", String.valueOf(false)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    /**
     * 批量删除公众号信息
     */
    @WorkerThread
    public boolean deletePublicAccounts(Context context, PublicAccount... publicAccounts) {

        boolean success = false;

        // An empty array returns false with no transaction and no notice.
        if (publicAccounts.length <= 0) {
            return success;
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        // The first row id is read before the loop because each successful delete resets that
        // account's row id to -1, after which the starting row id could not be read.
        long beginRowId = publicAccounts[0].getRowId();
        try {
            success = true;
            for (PublicAccount publicAccount : publicAccounts) {
                // A jid that deletes nothing throws, and the transaction ends without being marked
                // successful, so the deletes made earlier in the batch are rolled back.
                if (success && doDeletePublicAccount(db, publicAccount)) {
                    success = true;
                } else {
                    success = false;
                }

                if (!success) {
                    throw new IllegalArgumentException("PublicAccountHelper#deletePublicAccounts : "
                            + publicAccount + " 删除数据库不成功!");
                }
            }

            // 提交事务
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#deletePublicAccounts", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }

            if (success) {
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("method",
                                QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("begin_row_id",
                                String.valueOf(beginRowId))
                        .appendQueryParameter("affected_rows_count",
                                String.valueOf(publicAccounts.length))
                        .appendQueryParameter("batch", String.valueOf(true)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return success;
    }

    /**
     * Deletes by jid. Only when a row was actually removed is the account's row id reset to -1,
     * marking it as no longer stored.
     */
    private boolean doDeletePublicAccount(SQLiteDatabase db, PublicAccount publicAccount) {
        boolean success = false;
        String where = "jid=?";
        String jid = GzbJid.getJid(publicAccount.getJid());
        if (db.delete("publicAccounts", where, new String[] {
            jid
        }) > 0) {
            publicAccount.setRowId(-1L);
            success = true;
        }
        return success;
    }

    /**
     * 删除所有公众号信息
     */
    public int deleteAllPublicAccounts(Context context) {
        int rowsCount = 0;

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {

            // The condition 1 is always true in SQLite, so every row is deleted and rowsCount
            // receives the number removed.
            String where = "1";
            rowsCount = db.delete("publicAccounts", where, null);

            // The transaction is committed only when something was removed; with zero rows it just
            // ends.
            if (rowsCount > 0) {
                // 提交事务
                DBHelper.setTransactionSuccessful();
            }

        } catch (Exception e) {
            Logger.e(TAG, "#deleteAllPublicAccounts", e);
        } finally {
            if (db != null) {
                DBHelper.endTransaction();
            }

            // begin_row_id -1 marks a delete that has no single starting row, and
            // affected_rows_count is the number of rows removed.
            if (rowsCount > 0) {
                Uri uri = PublicAccountTable.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("method",
                                QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("begin_row_id", String.valueOf(-1))
                        .appendQueryParameter("affected_rows_count", String.valueOf(rowsCount))
                        .appendQueryParameter("batch", String.valueOf(true)).build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return rowsCount;
    }

    /**
     * Returns the name only when exactly one row has the jid. No row, several rows or a null
     * cursor give an empty string. Index 0 is used because only the name column is selected.
     */
    public String getPublicAccountNameByJid(@NonNull String publicAccountJid) {
        String tName = "publicAccounts";
        String columnName = "name";

        String query = SQLiteQueryBuilder.select(columnName).from(tName)
                .where(tName + "." + "jid" + " = ?").build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(query, new String[] {
            publicAccountJid
        });
        String name = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            name = cursor.getString(0);
        }
        CursorUtils.closeQuietly(cursor);
        return name;
    }

    /**
     * Works like getPublicAccountNameByJid, but on the icon_url column. It returns an empty string
     * unless exactly one row matches.
     */
    public String getPublicAccountAvatarByJid(@NonNull String publicAccountJid) {
        String tName = "publicAccounts";
        String columnName = "icon_url";

        String query = SQLiteQueryBuilder.select(columnName).from(tName)
                .where(tName + "." + "jid" + " = ?").build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(query, new String[] {
            publicAccountJid
        });
        String avatar = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            avatar = cursor.getString(0);
        }
        CursorUtils.closeQuietly(cursor);
        return avatar;
    }

    public boolean getPublicAccountShareEnable(@NonNull String publicAccountJid) {
        String tName = "publicAccounts";
        String columnName = "isShareEnabled";

        String query = SQLiteQueryBuilder.select(columnName).from(tName)
                .where(tName + "." + "jid" + " = ?").build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(query, new String[] {
            publicAccountJid
        });

        boolean isShareEnabled = false;
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            // Reads the column by name. Only a stored 1 counts as enabled, so 0, any other number
            // or a missing row gives false.
            int enable = cursor.getInt(cursor.getColumnIndex("isShareEnabled"));
            isShareEnabled = (enable == 1);
        }
        CursorUtils.closeQuietly(cursor);
        return isShareEnabled;
    }

    /**
     * Returns the stored admin_jids text without parsing it. The result is empty unless exactly
     * one row has the jid.
     */
    public String getPublicAccountAdmins(@NonNull String publicAccountJid) {
        String tName = "publicAccounts";
        String columnName = "admin_jids";

        String query = SQLiteQueryBuilder.select(columnName).from(tName)
                .where(tName + "." + "jid" + " = ?").build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(query, new String[] {
            publicAccountJid
        });
        String admins = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            admins = cursor.getString(0);
        }
        CursorUtils.closeQuietly(cursor);
        return admins;
    }

    public boolean isInteractive(@NonNull String publicAccountJid) {
        String tName = "publicAccounts";
        String columnName = "isInteractive";

        String query = SQLiteQueryBuilder.select(columnName).from(tName).where(tName + "."
                + "jid" + " = ?").build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(query, new String[] {
            publicAccountJid
        });

        boolean interactive = false;
        if (cursor != null) {
            // Every returned row is visited and the last one sets the result. No row, or a null
            // cursor, gives false.
            while (cursor.moveToNext()) {
                interactive = (cursor.getInt(0) == 1);
            }
            cursor.close();
        }
        return interactive;
    }

    /**
     * 判断指定的公众号是否存在
     */
    public boolean isPublicAccountExist(@NonNull String publicAccountJid){
        // Reuses the full-row lookup, so a query that fails is reported the same way as an account
        // that does not exist.
        PublicAccount publicAccount = getPublicAccountBy(publicAccountJid);
        return publicAccount != null;
    }
    
    public List<PublicAccount> searchPublicAccountByName(String keyword, int limitSize) {
        
        // keyword must not be null, because replaceAll is called on it below.
        List<PublicAccount> accounts = new ArrayList<PublicAccount>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        
        final StringBuilder query = new StringBuilder();
        query.append("SELECT ")
             .append(" t1.").append("jid").append(", ")
             .append(" t1.").append("name").append(", ")
             .append(" t1.").append("pinyin").append(", ")
             .append(" t1.").append("short_pinyin").append(", ")
             .append(" t1.").append("icon_url").append(", ")
             .append(" t2.").append("shortname").append(" AS shortName")
             .append(" FROM ").append("publicAccounts").append(" t1 ")
             .append(" LEFT JOIN ").append("tenements").append(" t2 ")
             .append(" on t1.").append("tenement_id")
             .append(" = t2.").append("tid")
             .append(" WHERE t1.").append("name")
             .append(" LIKE ? ESCAPE \'M\'");
        
        // A limitSize of zero or less adds no LIMIT clause. For example, 20 appends LIMIT 0,20,
        // which keeps the first 20 matching rows.
        if (limitSize > 0) {
            query.append(" LIMIT 0,").append(limitSize);
        }

        // M is the LIKE escape character. The regex puts an M before each M, % or _ except at
        // index 0, and the pattern's own leading M escapes whatever the first character is. For
        // example, keyword 50% becomes 50M%, and the pattern %M50M%% matches names that contain
        // the literal text 50%.
        Cursor cursor = db.rawQuery(query.toString(), new String[] {
            "%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%"
        });
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                
                // Columns are read by name. The tenant short name comes through the LEFT JOIN
                // alias shortName and is null when no tenements row matches.
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String icon = cursor.getString(cursor.getColumnIndex("icon_url"));
                String tName = cursor.getString(cursor.getColumnIndex("shortName"));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                // Missing pinyin is computed from the name for the returned object only; the
                // stored row is not changed.
                if (TextUtils.isEmpty(shortPinyin)) {
                    shortPinyin = ChineseHelper.hanziToShortPinyin(name);
                }
                
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                if (TextUtils.isEmpty(pinyin)) {
                    pinyin = ChineseHelper.hanziToPinyin(name);
                }
                
                // Builds a partial account carrying only the jid, name, icon, tenant name and both
                // pinyin forms, not a full row read through createFromCursor.
                PublicAccount account = new PublicAccount(new GzbId(jid));
                account.setName(name);
                account.setIconUrl(icon);
                account.setTenementName(tName);
                account.setPinyin(pinyin);
                account.setShortPinyin(shortPinyin);
                accounts.add(account);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return accounts;
    }
    
    public List<PublicAccount> searchPublicAccountByPinyin(String keyword, int limitSize) {

        List<PublicAccount> accounts = new ArrayList<PublicAccount>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        final StringBuilder query = new StringBuilder();
        query.append("SELECT ")
             .append(" t1.").append("jid").append(", ")
             .append(" t1.").append("name").append(", ")
             .append(" t1.").append("pinyin").append(", ")
             .append(" t1.").append("short_pinyin").append(", ")
             .append(" t1.").append("icon_url").append(", ")
             .append(" t2.").append("shortname").append(" AS shortName")
             .append(" FROM ").append("publicAccounts").append(" t1 ")
             .append(" LEFT JOIN ").append("tenements").append(" t2 ")
             .append(" on t1.").append("tenement_id")
             .append(" = t2.").append("tid")
             .append(" WHERE ")
             .append("(t1.").append("pinyin")
             .append(" LIKE ? ESCAPE \'M\'")
             .append(" OR ")
             .append("t1.").append("short_pinyin")
             .append(" LIKE ? ESCAPE \'M\')");

        if (limitSize > 0) {
            query.append(" LIMIT 0,").append(limitSize);
        }

        // The pattern is escaped the same way as in searchPublicAccountByName and bound to both
        // placeholders, so the SQL matches a row whose full or short pinyin contains the keyword.
        String pattern = "%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%";
        Cursor cursor = db.rawQuery(query.toString(), new String[] {
            pattern, pattern
        });
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String icon = cursor.getString(cursor.getColumnIndex("icon_url"));
                
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                if (TextUtils.isEmpty(shortPinyin)) {
                    shortPinyin = ChineseHelper.hanziToShortPinyin(name);
                }
                
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                if (TextUtils.isEmpty(pinyin)) {
                    pinyin = ChineseHelper.hanziToPinyin(name);
                }
                
                String tName = cursor.getString(cursor.getColumnIndex("shortName")); 
                // Each row is checked again in Java on lower-cased text with the English locale.
                // It is kept if the short pinyin contains the keyword, otherwise if the full
                // pinyin does, otherwise dropped, and a row matching both is added once. LIMIT is
                // applied before this check, so the list can be shorter than limitSize.
                if (!TextUtils.isEmpty(shortPinyin)
                        && shortPinyin.toLowerCase(Locale.ENGLISH).contains(keyword.toLowerCase(Locale.ENGLISH))) {
                    PublicAccount account = new PublicAccount(new GzbId(jid));
                    account.setName(name);
                    account.setIconUrl(icon);
                    account.setPinyin(pinyin);
                    account.setShortPinyin(shortPinyin);
                    account.setTenementName(tName);
                    accounts.add(account);
                } else if (!TextUtils.isEmpty(pinyin)
                        && pinyin.toLowerCase(Locale.ENGLISH).contains(
                                keyword.toLowerCase(Locale.ENGLISH))) {
                    PublicAccount account = new PublicAccount(new GzbId(jid));
                    account.setName(name);
                    account.setIconUrl(icon);
                    account.setPinyin(pinyin);
                    account.setShortPinyin(shortPinyin);
                    account.setTenementName(tName);
                    accounts.add(account);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return accounts;
    }
    
    public String getPublicAccountNameByCallNum(String callNum) {
        
        String pAccountName = "";
        if (!TextUtils.isEmpty(callNum)) {
            
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            String[] columns = new String[]{"name"};
            String selection = "call_num = ?";
            String[] selectionArgs = new String[]{callNum};
            Cursor cursor = db.query("publicAccounts", columns, selection, selectionArgs, null, null, null);
            // Takes the name from the first row whose call_num equals callNum. An empty or null
            // callNum, or no match, gives an empty string.
            if (cursor != null && cursor.moveToFirst()) {
                pAccountName = cursor.getString(0);
            }
            CursorUtils.closeQuietly(cursor);
        }
        return pAccountName;
    }
    
    public String getPublicAccountJidByCallNum(String callNum) {
        
        String pAccountJid = "";
        if (!TextUtils.isEmpty(callNum)) {
            
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            String[] columns = new String[]{"jid"};
            String selection = "call_num = ?";
            String[] selectionArgs = new String[]{callNum};
            Cursor cursor = db.query("publicAccounts", columns, selection, selectionArgs, null, null, null);
            // Takes the jid from the first row whose call_num matches. An empty or null callNum,
            // or no match, leaves the empty string.
            if (cursor != null && cursor.moveToFirst()) {
                pAccountJid = cursor.getString(0);
            }
            CursorUtils.closeQuietly(cursor);
        }
        return pAccountJid;
    }
}
