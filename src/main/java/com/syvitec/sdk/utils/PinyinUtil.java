package com.syvitec.sdk.utils;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Converts text with Chinese characters to toneless pinyin through the platform's ICU
 * transliterator (Android 7.0 and later).
 * <p>
 * Han characters become their syllables, runs of Latin letters and digits are kept as words
 * (lower-cased), and everything else is dropped. Full pinyin joins all syllables and words
 * ("张三 Tom" gives "zhangsantom"); short pinyin joins their first letters ("zst"). A Han
 * character at the very start is read as a surname (单 as "shan", 曾 as "zeng").
 */
public class PinyinUtil {

    private static Transliterator sHanToLatin;
    private static Transliterator sSurnameToLatin;

    /**
     * Full pinyin of the text, as the first and only candidate of the list; the list is empty
     * when nothing in the text has a pinyin form.
     */
    public static List<String> stringToPinyin(String text) {
        return stringToPinyin(text, false);
    }

    /**
     * @param shortPinyin true for the first letters only, false for the full pinyin
     */
    public static List<String> stringToPinyin(String text, boolean shortPinyin) {
        List<String> tokens = toTokens(text);
        if (tokens.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (shortPinyin) {
                sb.append(token.charAt(0));
            } else {
                sb.append(token);
            }
        }
        List<String> result = new ArrayList<>(1);
        result.add(sb.toString());
        return result;
    }

    private static List<String> toTokens(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            if (isHan(c)) {
                int end = i;
                while (end < length && isHan(text.charAt(end))) {
                    end++;
                }
                addHanRun(tokens, text.substring(i, end), i == 0);
                i = end;
            } else if (isWordChar(c)) {
                int end = i;
                while (end < length && isWordChar(text.charAt(end))) {
                    end++;
                }
                tokens.add(text.substring(i, end).toLowerCase(Locale.ENGLISH));
                i = end;
            } else {
                i++;
            }
        }
        return tokens;
    }

    /**
     * Transliterates a run of Han characters as a whole, so words such as 重庆 get their word
     * reading; falls back to one character at a time when the syllables do not line up.
     * Synchronized because the shared transliterators are not documented as thread-safe.
     */
    private static synchronized void addHanRun(List<String> tokens, String run, boolean atStart) {
        String[] syllables = clean(hanToLatin().transliterate(run)).split(" +");
        if (syllables.length != run.length()) {
            syllables = new String[run.length()];
            for (int k = 0; k < run.length(); k++) {
                syllables[k] = clean(hanToLatin().transliterate(run.substring(k, k + 1)));
            }
        }
        if (atStart) {
            syllables[0] = clean(surnameToLatin().transliterate(run.substring(0, 1)));
        }
        for (String syllable : syllables) {
            if (!syllable.isEmpty()) {
                tokens.add(syllable);
            }
        }
    }

    private static String clean(String latin) {
        StringBuilder sb = new StringBuilder(latin.length());
        for (int k = 0; k < latin.length(); k++) {
            char c = Character.toLowerCase(latin.charAt(k));
            if ((c >= 'a' && c <= 'z') || c == ' ') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    private static boolean isHan(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static synchronized Transliterator hanToLatin() {
        if (sHanToLatin == null) {
            sHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return sHanToLatin;
    }

    private static synchronized Transliterator surnameToLatin() {
        if (sSurnameToLatin == null) {
            sSurnameToLatin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
        }
        return sSurnameToLatin;
    }
}
