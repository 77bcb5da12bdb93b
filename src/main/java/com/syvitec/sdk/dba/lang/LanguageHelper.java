/*
 * Writes and reads language configuration rows directly through the shared writable database from
 * DBHelper. The update method inserts all items inside one transaction and relies on the table's
 * unique constraint to overwrite older values. The read method collects every language's value for
 * one item id into a wrapper.
 */
package com.syvitec.sdk.dba.lang;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.lang.LangConfigItem;
import com.syvitec.sdk.lang.LangConfigItemsWrapper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 多语言配置数据库操作类
 */
public class LanguageHelper {

  private static final String TAG = "LanguageHelper";

  /**
   * 更新语言配置的值
   * 可以通过配置名称和语言缩写, 更新该语言版本配置的具体值
   *
   * @param items 配置信息
   * @return 是否成功
   */
  public static boolean updateLanguageConfig(List<LangConfigItem> items) {
    // Each row is a plain insert. The UNIQUE(itemId, lang) ON CONFLICT REPLACE constraint turns a
    // repeated id and language pair into an overwrite, so the item ("x", "en") written twice keeps
    // only the second value.
    SQLiteDatabase writableDatabase = DBHelper.getWritableDatabase();
    boolean isSuccess = true;
    long beginTransaction = System.currentTimeMillis();
    DBHelper.beginTransaction();
    long insertedTime = System.currentTimeMillis();
    try {
      for (LangConfigItem item : items) {
        ContentValues values = new ContentValues();
        values.put(LanguageTable.ITEM_ID, item.getId());
        values.put(LanguageTable.LANG, item.getLang());
        values.put(LanguageTable.VALUE, item.getValue());
        writableDatabase.insert(LanguageTable.TABLE_NAME, null, values);
      }
      // This is reached only if every insert completes without throwing. An empty list commits an
      // empty transaction and returns true.
      DBHelper.setTransactionSuccessful();
    } catch (Exception e) {
      // Any exception from an insert ends the transaction without marking it successful.
      isSuccess = false;
      Logger.e(TAG, "#updateLanguageConfig", e);
    } finally {
      if (writableDatabase != null) {
        DBHelper.endTransaction();
      }
    }
    long endedTime = System.currentTimeMillis();
    // Logs two durations in milliseconds: how long starting the transaction took, and how long the
    // inserts and commit took.
    Logger.i(TAG, "updateLanguageConfig beginTransaction:" + (insertedTime - beginTransaction) + ", insert:" + (endedTime - insertedTime));
    return isSuccess;
  }

  /**
   * 获取一个配置名称的所有语言的配置信息
   *
   * @param id: 配置名称
   */
  public static LangConfigItemsWrapper getLanguageConfig(String id) {
    SQLiteDatabase writableDatabase = DBHelper.getWritableDatabase();
    // Concatenating with "" turns a null id into the literal text "null", so the query then
    // matches rows stored under that text.
    Cursor cursor = writableDatabase.query(LanguageTable.TABLE_NAME, new String[]{LanguageTable.LANG, LanguageTable.VALUE},
            LanguageTable.ITEM_ID + "=?", new String[]{id + ""}, null, null, null, null);
    LangConfigItemsWrapper wrapper = new LangConfigItemsWrapper();
    if (cursor != null) {
      // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
      // skipped and an empty wrapper is returned.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        wrapper.setLangItem(id, cursor.getString(cursor.getColumnIndex(LanguageTable.LANG)),
                cursor.getString(cursor.getColumnIndex(LanguageTable.VALUE)));
        cursor.moveToNext();
      }
    }
    CursorUtils.close(cursor);
    return wrapper;
  }

}
