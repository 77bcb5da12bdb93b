/*
 * Static helpers that read and write the emotion_favorites table directly through DBHelper's
 * writable database, with no content provider in between. After a write they notify observers of
 * the table's content URI. The notification URI carries a method parameter (add or delete) and a
 * batch flag, so listeners can tell single changes from bulk ones. Readers turn each row into an
 * EmotionFavoriteItem with createFromCursor. When DBHelper returns no database, every method
 * returns its default: -1, 0, an empty list, null or false.
 */
package com.syvitec.sdk.dba.emotion;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.emoji.EmotionFavoriteItem;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class EmotionFavoritesHelper {
    public static final String TAG = "EmotionFavoritesHelper";

    /**
     * Returns the new row id, or -1 when item is null, the database is missing or the insert
     * fails. Because file_id is unique with ON CONFLICT REPLACE, adding an item whose file id is
     * already stored replaces the old row instead of failing.
     */
    public static long addOne(Context context, EmotionFavoriteItem item) {
        long ret = -1;
        if (item != null) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            if (db == null) {
                return ret;
            }
            ret = db.insert(EmotionFavoritesTable.TABLE_NAME, null, item.toCompleteContentValues());
        }
        // Only a successful single insert is announced, with batch=false; a failed one stays
        // silent.
        if (context != null && ret != -1) {
            Uri uri = EmotionFavoritesTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    /**
     * items must not be null, since isEmpty is called on it. The rows are inserted one by one
     * without a transaction, and each insert result is ignored.
     */
    public static void addSome(Context context, List<EmotionFavoriteItem> items) {
        if (!items.isEmpty()) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            for (EmotionFavoriteItem item : items) {
                if (item != null) {
                    db.insert(EmotionFavoritesTable.TABLE_NAME, null, item.toCompleteContentValues());
                }
            }
        }
        // Notifies with batch=true whenever context is non-null. This includes an empty list,
        // because only a missing database returns early.
        if (context != null) {
            Uri uri = EmotionFavoritesTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                    .appendQueryParameter("batch", String.valueOf(true))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Removes every row. The DELETE notification is sent even if the table was already empty.
     */
    public static void deleteAll(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            db.delete(EmotionFavoritesTable.TABLE_NAME, null, null);
            if (context != null) {
                Uri uri = EmotionFavoritesTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    public static void deleteOne(Context context, String fileId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            // Deletes the row whose file_id equals fileId; the unique constraint means at most one
            // row matches.
            int count = db.delete(EmotionFavoritesTable.TABLE_NAME, EmotionFavoritesTable.FILE_ID + "=?", new String[]{fileId});
            // Notifies only when a row was actually removed, and still flags the change as
            // batch=true.
            if (context != null && count > 0) {
                Uri uri = EmotionFavoritesTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Reads every row in the table's natural order, since no ORDER BY is given. The result is an
     * empty list when the database is missing or the table is empty.
     */
    public static List<EmotionFavoriteItem> findAll() {
        List<EmotionFavoriteItem> items = new LinkedList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = db.query(EmotionFavoritesTable.TABLE_NAME, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // moveToFirst is guarded by the count check above, so the loop starts on a
                    // real row and stops once the cursor passes the last one.
                    while (!cursor.isAfterLast()) {
                        items.add(EmotionFavoriteItem.createFromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                // The cursor is closed here. The list holds items built from it, not the cursor
                // itself.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return items;
    }

    /**
     * Counts the table's rows with DatabaseUtils; 0 when there is no database.
     */
    public static long queryNumEntries() {
        long result = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            result = DatabaseUtils.queryNumEntries(db, EmotionFavoritesTable.TABLE_NAME);
        }
        return result;
    }

    @Nullable
    public static EmotionFavoriteItem findByFileId(String fileId) {
        EmotionFavoriteItem item = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = db.query(EmotionFavoritesTable.TABLE_NAME, null,
                    EmotionFavoritesTable.FILE_ID + "=?",
                    new String[]{fileId}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()){
                    item = EmotionFavoriteItem.createFromCursor(cursor);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    @Nullable
    public static boolean isExistedByFileId(String fileId) {
        boolean result = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = db.query(EmotionFavoritesTable.TABLE_NAME, null,
                    EmotionFavoritesTable.FILE_ID + "=?",
                    new String[]{fileId}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()){
                    result = true;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

}
