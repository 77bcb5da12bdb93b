/*
 * Pairs codes[i] with icons[i] into NORMAL emojis once, at class load. getEmojis hands back that
 * same array on every call.
 */
package com.renlelia.gzb.model.chat.emojicon;

/**
 * 普通的emoji表情目录
 *
 */
public class NormalEmojiCatalog {

	private static String[] codes = {
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", ""
	};
	/*普通表情对应的本地资源*/
	private static int[] icons = {
	};

	/**
	 * Must stay below codes and icons, since static fields initialise in textual order.
	 */
	private static final GzbEmojicon[] emojis = buildEmojis();

	/**
	 * 根据以上的codes和icons生成GzbEmojicon数组
	 */
	private static GzbEmojicon[] buildEmojis() {
		GzbEmojicon[] info = new GzbEmojicon[icons.length];
		// The bound is icons.length, so codes needs at least that many entries.
		for (int i = 0; i < icons.length; i++) {
			info[i] = new GzbEmojicon(icons[i], codes[i], GzbEmojicon.Type.NORMAL);
		}
		return info;
	}

	public static GzbEmojicon[] getEmojis() {
		return emojis;
	}
}
