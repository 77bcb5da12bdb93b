/*
 * Answers yes/no questions about characters and strings using small regular expressions, and
 * supplies an InputFilter that keeps only the typed characters a caller-supplied CharFilter
 * accepts. The static checks share no state, and each call compiles its own Pattern.
 */
package com.syvitec.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符工具类
 */
public class CharUtils {

    // 判断一个字符是否是中文
    public static boolean isChinese(char c) {
        // Covers only the basic CJK Unified Ideographs block, U+4E00 to U+9FA5, so Chinese
        // punctuation and rarer extension characters give false.
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(c));
        return m.matches();
    }

    // 判断一个字符串是否都为中文
    public static boolean isChinese(CharSequence str) {
        // The pattern ends in "*" and would match an empty string, so this guard makes null or
        // empty input return false. The digit and letter checks below use the same guard.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String regEx = "[\\u4e00-\\u9fa5]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(str));
        return m.matches();
    }

    // 判断一个字符是否是数字
    public static boolean isDigit(char c) {
        String regEx = "[0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(c));
        return m.matches();
    }

    // 判断一个字符串是否都为数字
    public static boolean isDigits(CharSequence str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String regEx = "[0-9]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(str));
        return m.matches();
    }

    // 判断一个字符是否是英文
    public static boolean isLetter(char c) {
        String regEx = "[a-zA-Z]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(c));
        return m.matches();
    }

    // 判断一个字符串是否都为英文
    public static boolean isLetters(CharSequence str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String regEx = "[a-zA-Z]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(String.valueOf(str));
        return m.matches();
    }

    /***
     * 检验输入框
     */
    public static class ConditionInputFilter implements InputFilter {
        private CharFilter condition;

        /**
         * The condition is kept as given. If it is null, every typed character is rejected.
         */
        public ConditionInputFilter(CharFilter additionalCondition) {
            condition = additionalCondition;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Under the InputFilter contract, returning null keeps the source unchanged. Only an
            // empty source takes that path, so even fully accepted input comes back as a plain
            // String without its spans.
            CharSequence ret = null;
            if (source.length() > 0) {
                CharFilter condition = this.condition;
                StringBuilder builder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // The condition is asked once per character in [start, end). For example,
                    // typing "a1b2" with a digits-only condition yields "12".
                    if (condition != null && condition.isAllows(c, source, start, end, dest, dstart, dend)) {
                        builder.append(c);
                    }
                }
                ret = builder.toString();
            }
            return ret;
        }

        @Override
        public String toString() {
            return "ConditionInputFilter{}";
        }
    }

    public interface CharFilter {
        boolean isAllows(char c, CharSequence source, int start, int end, Spanned dest, int dstart, int dend);
    }
}
