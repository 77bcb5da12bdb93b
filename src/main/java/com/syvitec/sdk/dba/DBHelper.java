/*
 * Keeps one process-wide SQLCipher database, keyed with GzbIMClient.mClientKey, open behind static
 * synchronized methods. open must run before getWritableDatabase: it builds an SQLiteHelper,
 * caches its writable database in sGlobalDb, and uses a non-null sDbname to mark the open state.
 * If opening throws SQLiteException, open treats the file as an unencrypted database, converts it
 * in place with encryptOldDataBase and SqlCipher.export_encryption, and then retries. close clears
 * the name, helper and cached database, so a later open starts from scratch. The transaction
 * helpers forward to the cached database.
 */
package com.syvitec.sdk.dba;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.ProcessRebirth;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DBHelper {

    /**
     * Passed to SQLiteOpenHelper; opening a file with a lower stored version makes the helper call
     * onUpgrade, which is routed to DBProxy.
     */
    private static final int DATABASE_VERSION = 32;

    /**
     * The plaintext file is opened at this version during conversion, and the encrypted copy is
     * stamped with it, so the next normal open upgrades it from 6 to 32 through onUpgrade.
     */
    private static final int DATABASE_ENCRYPT_FROM_VERSION = 6;

    private static final String TAG = DBHelper.class.getSimpleName();

    private static SQLiteHelper sSqliteHelper = null;

    /** 执行数据库事务的线程计数 */
    private static AtomicInteger sDbTransactionCnt = new AtomicInteger();

    private static SQLiteDatabase sGlobalDb;

    private static String sDbname;

    /**
     * Set by createSqliteHelper and read only when getWritableDatabase requests a process restart;
     * it stays null if no helper was ever created.
     */
    private static Context mContext;

    public static synchronized boolean open(final Context context, final String newDbName) {
        if (TextUtils.isEmpty(newDbName)) {
            throw new IllegalArgumentException("New database name must not empty!");
        }

        boolean result = true;
        Context appContext = context.getApplicationContext();
        // When a database is already open, the call returns true without switching to newDbName,
        // even if that name differs.
        if (sDbname == null) {
            try {
                sDbname = newDbName;
                sSqliteHelper = createSqliteHelper(appContext, newDbName, GzbIMClient.mClientKey);
                sGlobalDb =
                        sSqliteHelper.getWritableDatabase(GzbIMClient.mClientKey);
            } catch (SQLiteException e) {
                Logger.e(TAG, "#SQLiteException", e);
                // Resets the name and helper left behind by the failed attempt; otherwise sDbname
                // would stay set and isOpen would report true with no usable database.
                close();
                if (encryptOldDataBase(appContext, newDbName, GzbIMClient.mClientKey)) {
                    sDbname = newDbName;
                    sSqliteHelper = createSqliteHelper(appContext, newDbName, GzbIMClient.mClientKey);
                    sGlobalDb =
                            sSqliteHelper.getWritableDatabase(GzbIMClient.mClientKey);
                } else {
                    // On this path sDbname is null after close, so isOpen returns false and
                    // getWritableDatabase takes its restart path.
                    result = false;
                }

            }
        }

        return result;
    }

    public static synchronized void close() {
        if (sDbname != null) {
            sDbname = null;
            if (sSqliteHelper != null) {
                sSqliteHelper.close();
                sSqliteHelper = null;
            }

            sGlobalDb = null;
        }
    }

    public static synchronized boolean isOpen() {
        return sDbname != null;
    }

    private static SQLiteHelper createSqliteHelper(final Context appContext, String dbName,
            String pwd) {
        mContext = appContext.getApplicationContext();
        return new SQLiteHelper(appContext.getApplicationContext(), dbName, pwd, null, DATABASE_VERSION);
    }

    /**
     * 
     * Title: encryptOldDataBase
     * <p>
     * Description: 将未加密的旧数据库（版本 #DATABASE_ENCRYPT_FROM_VERSION）一次性导出为加密库，并替换原数据库文件。
     */
    private static boolean encryptOldDataBase(Context context, String dbName, String pwd) {
        boolean result = false;
        SQLiteDatabase sqliteDb = null;
        File encryptedTmp = null;
        try {
            // 1、打开原始（明文）数据库
            sqliteDb =
                    new SQLiteHelper(context.getApplicationContext(), dbName,
                            DATABASE_ENCRYPT_FROM_VERSION).getReadableDatabase("");

            // 2、创建新的加密数据库
            File oldDbFile = context.getDatabasePath(dbName);
            // The temporary file sits in the same directory as the database, so the later renames
            // stay on one filesystem, where File.renameTo can succeed.
            encryptedTmp = new File(oldDbFile.getParent(), "encrypt.db");
            encryptedTmp.createNewFile();
            boolean successful = SqlCipher.export_encryption(sqliteDb, encryptedTmp.getAbsolutePath(), pwd);
            if (successful) {
                // 设置新库的版本号
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                            encryptedTmp.getAbsolutePath(), pwd, null, null, new DefaultDatabaseErrorHandler());
                // Marks the new file with the pre-encryption version so that the normal open
                // treats it as an older schema.
                db.setVersion(DATABASE_ENCRYPT_FROM_VERSION);
                
                if (db.isOpen()) {
                    db.close();
                }
                
                // 3、交换数据库 
                File tempFile = new File(oldDbFile.getParent(), "tempFile.db");
                // The original file is moved aside before the encrypted copy takes its name, and
                // it is deleted only after that. If the encrypted copy cannot take its name, the
                // original is moved back.
                oldDbFile.renameTo(tempFile);
                if (encryptedTmp.renameTo(oldDbFile)) {
                    tempFile.delete();
                    result = true;
                } else {
                    tempFile.renameTo(oldDbFile);
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (SQLiteException e) {
            result = false;
            e.printStackTrace();
            // Only the SQLiteException path removes a partial encrypted copy; the original file is
            // left untouched in that case.
            if (null != encryptedTmp && encryptedTmp.exists()) {
                encryptedTmp.delete();
            }
        } catch (IOException e) {
            result = false;
            Logger.e(TAG, "#IOException", e);
        } finally {
            // 4、关闭数据库
            if (sqliteDb != null && sqliteDb.isOpen()) {
                sqliteDb.close();
            }
        }

        return result;
    }

    public static synchronized SQLiteDatabase getWritableDatabase() {
        // Logs a stack trace and asks ProcessRebirth to restart the app, yet still returns the
        // null value, so callers receive null.
        if (sGlobalDb == null) {
            Logger.e(TAG, "SQLiteDatabase sGlobalDb is null", new Exception("DBHelper"));
            Bundle data = new Bundle();
            data.putString("launch_info", "launch app by dev and launch on " + DBHelper.class.getName());
            ProcessRebirth.triggerRebirth(mContext, data);
        }
        return sGlobalDb;
    }

    /**
     * Each helper looks the database up again, so begin, setTransactionSuccessful and end must be
     * called in that order; ending without marking success rolls the work back.
     */
    public static void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getWritableDatabase().endTransaction();
    }

}
