/*
 * Names the metas table's columns and builds its content URI and MIME types from the provider
 * authority. It also holds two create statements, and SQL_CREATE_TABLE2 is the key and value
 * layout that MetaHelper reads and writes. TABLE_NAME is a compile-time constant, so the fields
 * declared above it already see its value.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * <pre>
 * 扩展属性表格管理类
 * 
 * 功能说明:
 * 1. 本地持久化存储的Meta扩展属性表.
 * </pre>
 * 
 */
public class MetasTable implements BaseColumns {
	/* 外部接口URI，用于增删改查 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ GzbDatabaseProvider.AUTHORITY + "/" + MetasTable.TABLE_NAME);

	/* 列出所有条目时使用 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + MetasTable.TABLE_NAME;

	/* 取得单个条目时使用 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + MetasTable.TABLE_NAME;

	/**
	 * 表格主键ORG
	 */
	public static final String TID = "tid";

	/**
	 * 表格主键JID
	 */
	public static final String JID = "jid";

	/**
	 * 表格主键ID
	 */
	public static final String ID = "id";

	/**
	 * 扩展属性名字字段, 属性名:属性值 对
	 */
	public static final String KEY = "key";

	/**
	 * 扩展属性值字段, 属性名:属性值 对
	 */
	public static final String VALUE = "value";

	/**
	 * Appears only in the older SQL_CREATE_TABLE layout, as do SHOWMODE, CATEGORY and SORT.
	 */
	@Deprecated
	/**
	 * 显示名字字段
	 */
	public static final String DN = "dn";

	@Deprecated
	/**
	 * 显示模式
	 */
	public static final String SHOWMODE = "showmode";

	@Deprecated
	/**
	 * 显示分类
	 */
	public static final String CATEGORY = "category";

	@Deprecated
	/**
	 * 排序字段
	 */
	public static final String SORT = "sort";

	/**
	 * 保存“扩展属性”信息的表格的表格名称
	 */
	public static final String TABLE_NAME = "metas";

	/**
	 * Older layout with one row per tid, jid and id, holding display columns instead of key and
	 * value pairs.
	 */
	@Deprecated
	/**
	 * 创建表格的SQL语句
	 */
	public static final String SQL_CREATE_TABLE = Strings.format(
			"CREATE TABLE {TABLE_NAME} ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "_count INTEGER, "
					+ "{TID} TEXT NOT NULL, " + "{JID} TEXT NOT NULL, " + "{ID} TEXT NOT NULL, " + "{DN} TEXT, "
					+ "{SHOWMODE} TEXT, " + "{CATEGORY} TEXT, " + "{SORT} INTEGER, "
					+ "UNIQUE({TID},{JID},{ID}) ON CONFLICT REPLACE" + ");")
		.with("TABLE_NAME", TABLE_NAME)
		.with("TID", TID)
		.with("JID", JID)
		.with("ID", ID)
		.with("DN", DN)
		.with("SHOWMODE", SHOWMODE)
		.with("CATEGORY", CATEGORY)
		.with("SORT", SORT)
		.build();

	/**
	 * Holds one row per attribute. UNIQUE(tid, jid, id, key) ON CONFLICT REPLACE makes a second
	 * insert with the same four values replace the earlier row, which lets MetaHelper.insert
	 * overwrite values.
	 */
	public static final String SQL_CREATE_TABLE2 = Strings.format(
			"CREATE TABLE {TABLE_NAME} ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "_count INTEGER, "
					+ "{TID} TEXT NOT NULL, " + "{JID} TEXT NOT NULL, " + "{ID} TEXT NOT NULL, " + "{KEY} TEXT NOT NULL, "
					+ "{VALUE} TEXT, "
					+ "UNIQUE({TID},{JID},{ID},{KEY}) ON CONFLICT REPLACE" + ");")
		.with("TABLE_NAME", TABLE_NAME)
		.with("TID", TID)
		.with("JID", JID)
		.with("ID", ID)
		.with("KEY", KEY)
		.with("VALUE", VALUE)
		.build();

}
