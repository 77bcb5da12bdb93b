/*
 * Reads and writes the friends table through the shared database from DBHelper, and joins it to
 * the vcards table on jid for listings and searches. Write methods run their statements in
 * DBHelper transactions where batched, then notify observers of FriendsTable.CONTENT_URI so
 * cursors on that URI reload. The friends table keeps only jid, name, sex and pinyin; avatar,
 * status, phone and T9 data come from the vcards row with the same jid. Read and search methods
 * turn the joined rows into Vcard lists, and ids given to delete and existence checks are first
 * turned into jids through GzbIdUtils.
 */
package com.syvitec.sdk.dba.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.T9Utils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 好友表操作辅助类
 */
public class FriendHelper {
    private static final String TAG = FriendHelper.class.getSimpleName();

    /**
     * Builds one row from the vcard, storing null fields as empty strings; UNIQUE(jid) ON CONFLICT
     * REPLACE in the table makes a vcard with an existing jid replace that row. Returns 0 when db
     * or vcard is null, otherwise 1 after the insert call, and leaves the transaction to the
     * caller.
     */
    private static int insert(SQLiteDatabase db, Vcard vcard) {
        int ret = 0;
        if (db == null || vcard == null) {
            return ret;
        }

        ContentValues values = new ContentValues(16);
        values.put(FriendsTable.JID, vcard.getJid() == null ? "" : vcard.getJid());
        values.put(FriendsTable.NAME, vcard.getNickName() == null ? "" : vcard.getNickName());
        values.put(FriendsTable.SEX, vcard.getSex() == null ? "" : vcard.getSex());
        values.put(FriendsTable.PINYIN, vcard.getPinyin() == null ? "" : vcard.getPinyin());

        db.insert(FriendsTable.TABLE_NAME, null, values);

        ret = 1;
        return ret;
    }

    /**
     * 添加好友
     */
    public static void insert(Context context, Vcard vcard) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        int ret = 0;

        // On an exception the success mark is skipped, ret stays 0, and no change is notified.
        DBHelper.beginTransaction();
        try {
            ret = insert(db, vcard);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#insert Friend", e);
        } finally {
            DBHelper.endTransaction();
        }

        // ret is 1 only for a non-null vcard with no exception; context must be non-null on that
        // path, since it is not checked.
        if (ret > 0) {
            context.getContentResolver().notifyChange(FriendsTable.CONTENT_URI, null);
        }
    }

    /**
     * 批量添加好友
     *
     * @return 插入数据条数 -1表示是插入失败
     */
    public static int bulkInsert(Context context, List<Vcard> vcardList) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        int ret = 0;

        // All inserts share one transaction, and the count adds 1 per non-null vcard. For example,
        // a list of three with one null entry returns 2. A null list or any exception sets ret to
        // -1, and setTransactionSuccessful is then not called for the batch.
        DBHelper.beginTransaction();

        try {
            for (Vcard vcard : vcardList) {
                ret += insert(db, vcard);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            ret = -1;
            Logger.e(TAG, "#bulkInsert Friend", e);
        } finally {
            DBHelper.endTransaction();
        }

        // An empty list leaves ret at 0, so like a failure it sends no notification.
        if (ret > 0) {
            context.getContentResolver().notifyChange(FriendsTable.CONTENT_URI, null);
        }
        return ret;
    }

    /**
     * 删除好友
     */
    public static void delFriend(Context context, String id) {
        // The id becomes a private-chat user jid before it is matched against the JID column. The
        // delete runs on its own with no transaction, and observers are notified whether or not a
        // row matched, but only when context is non-null.
        String jid = GzbIdUtils.generateUserJid(id, GzbConversationType.PRIVATE);
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete(FriendsTable.TABLE_NAME, FriendsTable.JID + "=?", new String[]{jid});
        if (context != null) {
            context.getContentResolver().notifyChange(FriendsTable.CONTENT_URI, null);
        }
    }

    /**
     * 删除一批好友
     */
    public static void delFriends(Context context, List<String> delIds) {
        // A null or empty list returns at once, without touching the database or notifying.
        if (CollectionUtils.isEmpty(delIds)) {
            return;
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        DBHelper.beginTransaction();
        // One delete runs per id inside a single transaction. An exception prints its trace and
        // skips the success mark, and the notification below is still sent afterwards.
        try {
            Iterator<String> iterator = delIds.iterator();
            while (iterator.hasNext()) {
                String selection = FriendsTable.JID + " = ?";
                String[] selectionArgs = new String[]{GzbIdUtils.generateUserJid(iterator.next(), GzbConversationType.PRIVATE)};
                db.delete(FriendsTable.TABLE_NAME, selection, selectionArgs);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBHelper.endTransaction();
        }
        if (context != null) {
            context.getContentResolver().notifyChange(FriendsTable.CONTENT_URI, null);
        }
    }

    /**
     * 删除所有的好友
     */
    public static void delAllFriend(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // A null where clause removes every row in the table.
        db.delete(FriendsTable.TABLE_NAME, null, null);
        if (context != null) {
            context.getContentResolver().notifyChange(FriendsTable.CONTENT_URI, null);
        }
    }

    /**
     * Lists every friend joined to its vcards row, with display fields taken from vcards rather
     * than from the friends table's own name and pinyin columns. Because this is a LEFT JOIN, a
     * friend without a vcards row still appears, carrying only its jid.
     */
    public static List<Vcard> getFriends() {
        List<Vcard> list = new ArrayList<>();

        // Rows are sorted by the vcard pinyin, ignoring case. In SQLite ascending order NULL sorts
        // first, so friends without a vcards row come before all others.
        String sql = "SELECT "
                + " t2." + "_id"
                + "," + " t1." + FriendsTable.JID
                + "," + " t2." + "nickname"
                + "," + " t2." + "sex"
                + "," + " t2." + "status"
                + "," + " t2." + "pinyin"
                + "," + " t2." + "avatar_url"
                + " FROM " + FriendsTable.TABLE_NAME + " t1"
                + " LEFT JOIN " + "vcards" + " t2"
                + " ON t1." + FriendsTable.JID + " = t2." + "jid"
                + " ORDER BY t2." + "pinyin" + " COLLATE NOCASE ASC;";

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // For a friend with no vcards row the t2 columns are NULL, so getInt yields 0 as
                // the row id, and nickname, pinyin and avatar stay null.
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String jid = cursor.getString(cursor.getColumnIndex(FriendsTable.JID));
                String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                String sex = cursor.getString(cursor.getColumnIndex("sex"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                String avatar_url = cursor.getString(cursor.getColumnIndex("avatar_url"));

                Vcard vcard = new Vcard(jid);
                vcard.setRowId(id);
                vcard.setNickName(nickName);
                // An empty or missing sex becomes "0" and status becomes "normal", so these two
                // are never empty in the result.
                vcard.setSex(TextUtils.isEmpty(sex) ? "0" : sex);
                vcard.setStatus(TextUtils.isEmpty(status) ? "normal" : status);
                vcard.setPinyin(pinyin);
                vcard.setAvatarUrl(avatar_url);

                list.add(vcard);
            }
            CursorUtils.close(cursor);
        }
        return list;
    }

    /**
     * 从好友表中查询所有的好友jid
     */
    public static List<String> getFriendIds() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        String columns[] = {FriendsTable.JID};
        // There is no ORDER BY, so the jids come back in whatever order SQLite scans the table,
        // exactly as stored.
        Cursor cursor = db.query(FriendsTable.TABLE_NAME, columns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String jid = cursor.getString(cursor.getColumnIndex(FriendsTable.JID));
                list.add(jid);
            }
            CursorUtils.close(cursor);
        }
        return list;
    }

    /**
     * Builds the jid with generateJid and GzbIdType.PRIVATE, then reports true when one or more
     * friends rows hold it. A null id returns false without querying.
     */
    public static boolean isFriendExist(String id) {
        if (id == null) return false;

        boolean result = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String selection = FriendsTable.JID + "=?";
        String[] selectArgs = new String[]{GzbIdUtils.generateJid(id, GzbIdType.PRIVATE)};
        Cursor cursor = db.query(FriendsTable.TABLE_NAME, new String[]{FriendsTable.JID}, selection, selectArgs, null,
                                null, null);
        if (cursor != null) {
            result = (cursor.getCount() > 0);
            cursor.close();
        }
        return result;
    }

    /**
     * Finds friends whose vcard pinyin, short pinyin, nickname or English name contains searchStr.
     * The filter is on t2 columns, so friends without a vcards row never match, because LIKE on
     * NULL is not true.
     */
    public static List<Vcard> searchFriendsByKey(String searchStr, int limit) {
        List<Vcard> friendList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ").append("t2.").append("jid").append(", ").append("t2.").append
                ("nickname").append(", ").append("t2.").append("pinyin").append(", ")
                .append("t2.").append("short_pinyin").append(", ")
                .append("t2.").append("avatar_url").append(", ")
                .append("t2.").append("sex").append(", ")
                .append("t2.").append("status").append(", ")
                .append("t2.").append("mobileShow").append(", ")
                .append("t2.").append("workCell")
                .append(" FROM ").append(FriendsTable.TABLE_NAME + " t1 ")
                .append(" LEFT JOIN ").append("vcards" + " t2 ")
                .append(" ON ").append("t1.").append(FriendsTable.JID).append(" = ").append("t2.")
                .append("jid")
                .append(" WHERE (").append("t2.").append("pinyin" + " LIKE ? ESCAPE 'M'")
                .append(" OR ").append("t2.").append("short_pinyin" + " LIKE ? ESCAPE 'M'")
                .append(" OR ").append("t2.").append("nickname" + " LIKE ? ESCAPE 'M'")
                .append(" OR ").append("t2.").append("english_name" + " LIKE ? ESCAPE 'M')");

        // A limit of 0 or less leaves the query unbounded. For example, limit 20 appends "LIMIT
        // 0,20", giving at most 20 rows from offset 0.
        if (limit > 0) {
            sqlBuilder.append(" LIMIT ").append("0").append(",").append(limit);
        }

        String sql = sqlBuilder.toString();
        // 'M' is the LIKE escape character, so "M" placed before the term makes its first
        // character literal. Example: "%z" becomes "%M%z%", where the leading % of the term
        // matches only a literal %. Every later M, % or _ of the term is prefixed with M, so it matches itself.
        String likeArg = "%M" + searchStr.replaceAll("(?!^)[M%_]", "M$0") + "%";
        // The same escaped pattern is bound to all four LIKE placeholders.
        Cursor cursor = db.rawQuery(sql, new String[]{likeArg, likeArg, likeArg, likeArg});
        if (cursor != null && !cursor.isClosed()) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                String sex = cursor.getString(cursor.getColumnIndex("sex"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                ShowMode mobileShowMode = ShowMode.SHOW;
                try {
                    mobileShowMode = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
                } catch (Exception e) {
                    // unparseable value: keep the default SHOW
                }
                String workCell = cursor.getString(cursor.getColumnIndex("workCell"));

                Vcard vcard = new Vcard(jid);
                vcard.setNickName(nickName);
                vcard.setShortPinyin(shortPinyin);
                vcard.setPinyin(pinyin);
                vcard.setAvatarUrl(avatarUrl);
                vcard.setSex(sex);
                vcard.setStatus(status);
                vcard.setMobileShowMode(mobileShowMode);
                // workCell is copied whatever mobileShow says; its visibility is carried
                // separately in mobileShowMode.
                vcard.setWorkCell(new VcardItem(workCell, 2));

                friendList.add(vcard);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return friendList;
    }

    /**
     * SQL keeps rows whose workCell contains searchStr and whose mobileShow is exactly 'show'.
     * This pattern has no ESCAPE clause, so % and _ in searchStr act as wildcards here.
     */
    public static List<Vcard> searchFriendsByPhone(String searchStr, int limit) {
        List<Vcard> friendList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ").append("t2.").append("jid").append(", ").append("t2.").append
                ("nickname").append(", ").append("t2.").append("short_pinyin").append(", ")
                .append("t2.").append("workCell").append(", ")
                .append("t2.").append("avatar_url").append(", ")
                .append("t2.").append("status").append(", ")
                .append("t2.").append("sex")
                .append(" FROM ").append(FriendsTable.TABLE_NAME + " t1 ")
                .append(" LEFT JOIN ").append("vcards" + " t2 ")
                .append(" ON ").append("t1.").append(FriendsTable.JID).append(" = ").append("t2.")
                .append("jid")
                .append(" WHERE (").append("t2.").append("workCell" + " LIKE ? ")
                .append("AND ").append("t2.").append("mobileShow" + " = 'show')");

        // LIMIT cuts the SQL rows before the Java check below, so fewer than limit vcards can come
        // back.
        if (limit > 0) {
            sqlBuilder.append(" limit ").append("0").append(",").append(limit);
        }

        String sql = sqlBuilder.toString();
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + searchStr + "%"});
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                String sex = cursor.getString(cursor.getColumnIndex("sex"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                String workCell = cursor.getString(cursor.getColumnIndex("workCell"));

                // contains() repeats the match as a literal substring. For example, searchStr
                // "1_3" matches workCell "123" in SQL through the _ wildcard, but
                // "123".contains("1_3") is false, so the row falls through to the nickname check.
                if (!TextUtils.isEmpty(workCell) && workCell.contains(searchStr)) {
                    Vcard vcard = new Vcard(jid);
                    vcard.setNickName(nickName);
                    vcard.setAvatarUrl(avatarUrl);
                    vcard.setSex(sex);
                    vcard.setStatus(status);
                    vcard.setWorkCell(new VcardItem(workCell, 2));
                    vcard.setShortPinyin(shortPinyin);
                    friendList.add(vcard);
                } else if (!TextUtils.isEmpty(nickName) && nickName.contains(searchStr)) {
                    Vcard vcard = new Vcard(jid);
                    vcard.setNickName(nickName);
                    vcard.setAvatarUrl(avatarUrl);
                    vcard.setSex(sex);
                    vcard.setStatus(status);
                    vcard.setShortPinyin(shortPinyin);
                    friendList.add(vcard);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return friendList;
    }

    /**
     * Finds friends whose vcard t9key contains the key, then checks each row again in Java against
     * keypad digits computed from the short pinyin first and the full pinyin second. As in the
     * other searches, limit caps SQL rows before this filter.
     */
    public static List<Vcard> searchFriendsByT9Key(String key, int limit) {
        String highlightStr = null;
        List<Vcard> friendList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ").append("t2.").append("jid").append(", ").append("t2.").append
                ("nickname").append(", ").append("t2.").append("pinyin").append(", ")
                .append("t2.").append("short_pinyin").append(", ")
                .append("t2.").append("avatar_url").append(", ")
                .append("t2.").append("status").append(", ")
                .append("t2.").append("sex")
                .append(" FROM ").append(FriendsTable.TABLE_NAME + " t1 ")
                .append(" LEFT JOIN ").append("vcards" + " t2 ")
                .append(" ON ").append("t1.").append(FriendsTable.JID).append(" = ").append("t2.")
                .append("jid")
                .append(" WHERE ").append("t2.").append("t9key" + " LIKE ? ESCAPE 'M'");
        if (limit > 0) {
            sqlBuilder.append(" limit ").append("0").append(",").append(limit);
        }

        String sql = sqlBuilder.toString();
        // The M placed before the key makes its first character literal under ESCAPE 'M'; the
        // characters after it follow normal LIKE rules.
        Cursor cursor = db.rawQuery(sql, new String[]{"%M" + key + "%"});
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            String searchKey = key;
            while (!cursor.isAfterLast()) {
                searchKey = key;
                highlightStr = null;
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                String sex = cursor.getString(cursor.getColumnIndex("sex"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                // The position of the key in these digit strings is reused as a position in the
                // letter strings, so each conversion must give one digit per letter.
                String nickNameT9Key = T9Utils.convertPinyinToT9Key(pinyin);
                String shortPinyinT9Key = T9Utils.convertPinyinToT9Key(shortPinyin);
                // The short pinyin is tried first and wins when both match. For example, with the
                // usual keypad, shortPinyin "wm" gives "96", and key "6" is found at 1, so
                // searchKey becomes "m" and highlightStr becomes "wm".
                if (shortPinyinT9Key.contains(searchKey)) {
                    int pos = shortPinyinT9Key.indexOf(searchKey);
                    // searchKey is replaced with pinyin letters for this row only; each row starts
                    // again from the original key.
                    searchKey = shortPinyin.substring(pos, pos + searchKey.length());
                    highlightStr = shortPinyin;
                } else if (nickNameT9Key.contains(searchKey)) {
                    int pos = nickNameT9Key.indexOf(searchKey);
                    searchKey = pinyin.substring(pos, pos + searchKey.length());
                    highlightStr = pinyin;
                }

                // highlightStr is reset for each row, so only rows that match are added.
                if (!TextUtils.isEmpty(highlightStr)) {
                    Vcard vcard = new Vcard(jid);
                    vcard.setNickName(nickName);
                    vcard.setShortPinyin(shortPinyin);
                    vcard.setPinyin(pinyin);
                    vcard.setAvatarUrl(avatarUrl);
                    vcard.setSex(sex);
                    vcard.setStatus(status);
                    friendList.add(vcard);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return friendList;
    }
}
