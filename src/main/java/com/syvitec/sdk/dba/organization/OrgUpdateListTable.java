package com.syvitec.sdk.dba.organization;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syvitec.sdk.dba.GzbDatabaseProvider;
import com.joanzapata.utils.Strings;

/**
 * <pre>
 * 组织结构树列表表格管理类
 * </pre>
 * 
 */
public class OrgUpdateListTable implements BaseColumns {
	
	/* 外部接口URI，用于增删改查 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ GzbDatabaseProvider.AUTHORITY + "/" + OrgUpdateListTable.TABLE_NAME);

	/* 列出所有条目时使用 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + OrgUpdateListTable.TABLE_NAME;

	/* 取得单个条目时使用 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + OrgUpdateListTable.TABLE_NAME;

	/**
	 * 表格主键
	 */
	public static final String GID = "gid";
	
	/**
	 * 租户ID字段
	 */
	public static final String TID = "tid";
	
	/**
	 * 版本号校验字段
	 */
	public static final String VERSION = "version";
	
	/**
	 * 所在的父级分组ID
	 */
	public static final String PID = "pid";
	
	/**
	 * 分组名称字段
	 */
	public static final String NAME = "name";
	
	/**
	 * 分组排序号ID
	 */
	public static final String SORTNUM = "sortnum";
	
	/**
	 * 分组中人数字段
	 */
	public static final String COUNT = "count";
	
	/**
	 * 保存分组信息信息的表格的表格名称
	 */
	public static final String TABLE_NAME = "orgUpdateList";

	/**
	 * 创建表格的SQL语句
	 */
	public static final String SQL_CREATE_TABLE = Strings.format(
			"CREATE TABLE {TABLE_NAME} ( " + 
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					"_count INTEGER, " + 
					"{GID} TEXT NOT NULL, " +
					"{TID} TEXT, " + 
					"{PID} TEXT, " + 
					"{NAME} TEXT, " +  
					"{SORTNUM} INTEGER DEFAULT 0, " + 
					"{COUNT} INTEGER DEFAULT 0, " + 
					"{VERSION} TEXT DEFAULT 0, " + 
					"UNIQUE({GID}) ON CONFLICT REPLACE" + 
					");")
			.with("TABLE_NAME", TABLE_NAME)
			.with("GID", GID)
			.with("TID", TID)
			.with("PID", PID)
			.with("NAME", NAME)
			.with("SORTNUM", SORTNUM)
			.with("COUNT", COUNT)
			.with("VERSION", VERSION)
			.build();
}
