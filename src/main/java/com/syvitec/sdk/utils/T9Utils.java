package com.syvitec.sdk.utils;

/**
 * Maps pinyin to phone keypad digits for T9 search. The key has exactly one character per input
 * character, so a match position in the key is the same position in the pinyin: letters become
 * their keypad digit (abc=2 ... wxyz=9, either case), digits stay, anything else (such as the
 * comma between short and full pinyin) is kept as it is.
 */
public class T9Utils {

    private static final char[] KEYS = {
            '2', '2', '2',       // a b c
            '3', '3', '3',       // d e f
            '4', '4', '4',       // g h i
            '5', '5', '5',       // j k l
            '6', '6', '6',       // m n o
            '7', '7', '7', '7',  // p q r s
            '8', '8', '8',       // t u v
            '9', '9', '9', '9'   // w x y z
    };

    /**
     * "zhangsan" gives "94264726"; null gives "".
     */
    public static String convertPinyinToT9Key(String pinyin) {
        if (pinyin == null) {
            return "";
        }
        StringBuilder key = new StringBuilder(pinyin.length());
        for (int i = 0; i < pinyin.length(); i++) {
            char c = pinyin.charAt(i);
            if (c >= 'a' && c <= 'z') {
                key.append(KEYS[c - 'a']);
            } else if (c >= 'A' && c <= 'Z') {
                key.append(KEYS[c - 'A']);
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }
}
