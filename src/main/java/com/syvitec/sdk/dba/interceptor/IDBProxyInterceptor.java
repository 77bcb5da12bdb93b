package com.syvitec.sdk.dba.interceptor;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 数据库访问拦截器接口
 */

public interface IDBProxyInterceptor {

    /**
     * 获取下一个
     */
    IDBProxyInterceptor getNext();

    /**
     * 设置下一个
     */
    IDBProxyInterceptor setNext(IDBProxyInterceptor interceptor);


    /**
     * 获取Type
     */
    String getType(Uri uri);

    /**
     * 查询
     */
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * 插入单条
     */
    Uri insert(Uri uri, ContentValues values);

    /**
     * 批量插入
     */
    int bulkInsert(Uri uri, ContentValues[] values);

    /**
     * 删除
     */
    int delete(Uri uri, String where, String[] whereValues);

    /**
     * 更新
     */
    int update(Uri uri, ContentValues values, String where, String[] whereValues);

    /**
     * 创建数据库
     */
    void onCreateDatabase(SQLiteDatabase database);

    /**
     * 更新数据库
     */
    void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

}
