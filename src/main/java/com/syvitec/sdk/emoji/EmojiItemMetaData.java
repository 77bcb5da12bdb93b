/*
 * Holds one emoji's id, text, display order, image paths and owning package; items compare by
 * order.
 */
package com.syvitec.sdk.emoji;

/**
 * @TODO : EmojiItem元数据
 */
public class EmojiItemMetaData  implements Comparable<EmojiItemMetaData> {
	
	/**
	 * 表情ID
	 */
	public String id;
	/**
	 * 表情内容值 like:[ : )]
	 */
	public String content;
	/**
	 * 展示顺序
	 */
	public int order;
	/**
	 * 表情文件路径
	 */
	public String src;
	/**
	 * 表情缩略文件路径
	 */
	public String thumbnailSrc;
	/**
	 * 所属表情包元数据
	 */
	public EmojiPkgMetaData whichPkgMetaData;

	@Override
	public int compareTo(EmojiItemMetaData another) {
		// Returns the difference of the two order values, so 3 against 5 gives -2 and the lower
		// order sorts first.
		return this.order - another.order;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("EmojiItemMetaData{");
		sb.append("id='").append(id).append('\'');
		sb.append(", content='").append(content).append('\'');
		sb.append(", order=").append(order);
		sb.append(", src='").append(src).append('\'');
		sb.append(", thumbnailSrc='").append(thumbnailSrc).append('\'');
		// The package's toString leaves out its item list, so printing an item does not loop back
		// through its package.
		sb.append(", whichPkgMetaData=").append(whichPkgMetaData);
		sb.append('}');
		return sb.toString();
	}
}
