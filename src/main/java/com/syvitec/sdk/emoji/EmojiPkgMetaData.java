/*
 * Describes one emoji package: its id, the list of its items, its display order, version, creation
 * date and path. Packages sort by ascending order, and fastjson reads and writes packageId under
 * the key pId.
 */
package com.syvitec.sdk.emoji;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedList;
import java.util.List;

/**
 * @TODO : EmoJi表情包元数据
 */
public class EmojiPkgMetaData implements Comparable<EmojiPkgMetaData> {
	/**
	 * 表情包ID
	 */
	@JSONField(name="pId")
	public String packageId;
	/**
	 * 表情列表
	 */
	public List<EmojiItemMetaData> items = new LinkedList<EmojiItemMetaData>();
	/**
	 * 表情包展示顺序
	 */
	public long order;
	/**
	 * 表情包版本
	 */
	public Integer version;
	/**
	 * 创建时间
	 */
	public String creationDate;
	/**
	 * 表情包路径
	 */
	public String src;
	
	@Override
	public String toString() {
		// Leaves out items, so printing a package stays short and an item's toString, which prints
		// its package, does not recurse.
		StringBuffer sb = new StringBuffer("EmojiPkgMetaData{");
		sb.append("packageId='").append(packageId).append('\'');
		sb.append(", order=").append(order);
		sb.append(", version=").append(version);
		sb.append(", creationDate='").append(creationDate).append('\'');
		sb.append(", src='").append(src).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int compareTo(EmojiPkgMetaData another) {
		// A null argument yields -1, which places this package ahead of null. Otherwise the orders
		// compare as longs, so 2 against 7 gives -1.
		return (another == null) ? -1 : Long.valueOf(this.order).compareTo(another.order);
	}
}
