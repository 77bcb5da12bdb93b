/*
 * Opens SQLCipher databases and sends the schema creation and upgrade callbacks to DBProxy. The
 * constructor that takes a password opens the database immediately and then initialises DBProxy.
 * The three-argument constructor only configures the helper, and the caller opens the database
 * with its own key.
 */
package com.syvitec.sdk.dba;

import android.content.Context;

import com.syvitec.sdk.dba.interceptor.DBProxy;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 包装了SQLiteOpenHelper回调方法的类,用于在回调事件发生时,
 * 调用 {@link DBProxy#onCreateDatabase(SQLiteDatabase)} or
 * {@link DBProxy#onUpgradeDatabase(SQLiteDatabase, int, int)}
 * 
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "SQLiteHelper";

    /**
     * Used by DBHelper during conversion, with no cursor factory and an explicit older version.
     */
    public SQLiteHelper(Context context, String name, int version) {
        super(context.getApplicationContext(), name, null, version);
    }

    public SQLiteHelper(Context context, String name, String password, SQLiteDatabase.CursorFactory factory, int version) {
        super(context.getApplicationContext(), name, factory, version);

        // Opening here means onCreate or onUpgrade may run inside the constructor, before the
        // DBProxy.init call below.
        super.getWritableDatabase(password); // 1、真正创建或打开数据库
        DBProxy.init(context.getApplicationContext()); // 2、初始化 DBProxy
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return super.getWritableDatabase(password);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DBProxy.getInstance().onCreateDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBProxy.getInstance().onUpgradeDatabase(db, oldVersion, newVersion);
    }
}
