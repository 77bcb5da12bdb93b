/*
 * String helpers for Chinese text: tidying comma and space separated pinyin, detecting Han
 * characters, and turning Chinese into full or short pinyin through PinyinUtil.
 */
package com.syvitec.sdk.utils;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseHelper {

    /***
     * 格式化逗号、空格分隔的拼音：去掉空格，空格或逗号之后的首字母大写
     */
    public static String formatPinyinFromCSV(String cvsPinyin) {
        StringBuilder sb = new StringBuilder();

        // Index of the last space or comma; starting at -1 makes the first character count as
        // following a separator, so it is uppercased too, e.g. "zhang san,li si" becomes
        // "ZhangSan,LiSi".
        int lastComma = -1;
        if (!TextUtils.isEmpty(cvsPinyin)) {
            for (int i = 0; i < cvsPinyin.length(); i++) {
                char c = cvsPinyin.charAt(i);
                // Spaces are dropped but still mark the next character for uppercasing; commas are
                // kept and mark it the same way.
                if (c == ' ') {
                    lastComma = i;
                }else if (c == ',') {
                    sb.append(c);
                    lastComma = i;
                } else {
                    if (i -1 == lastComma) {   // 需要大写
                        sb.append(Character.toUpperCase(c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }


    public static boolean containsChinese(String string) {
        // True as soon as one character in the CJK range U+4E00 to U+9FA5 is found; the pattern is
        // compiled on every call.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }


    /**
     * 汉字转换成拼音(不带声调)
     */
    public static String hanziToPinyin(String chinese) {
        String pinyin = "";

        if (TextUtils.isEmpty(chinese)) return pinyin;

        // Only the first entry of the list from PinyinUtil is used; an empty or null list gives an
        // empty string, as does empty input.
        List<String> result = PinyinUtil.stringToPinyin(chinese);
        if (result != null && !result.isEmpty()) {
            pinyin = result.get(0);
        }
        return pinyin;
    }

    /**
     * 汉字转换成声母结合的形式
     */
    public static String hanziToShortPinyin(String chinese) {
        String shortPinyin = "";
        if (TextUtils.isEmpty(chinese)) return shortPinyin;

        // Same as hanziToPinyin but with the true flag passed to PinyinUtil.
        List<String> result = PinyinUtil.stringToPinyin(chinese, true);
        if (result != null && !result.isEmpty()) {
            shortPinyin = result.get(0);
        }
        return shortPinyin;
    }
}
