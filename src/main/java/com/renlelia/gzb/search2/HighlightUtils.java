/*
 * Builds display text for search hits by coloring the first case-insensitive occurrence of a
 * keyword; for long text it can first cut away leading characters and flatten newlines so the
 * shown text starts near the hit on one line.
 */
package com.renlelia.gzb.search2;

import android.support.annotation.ColorInt;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

public class HighlightUtils {
    public static CharSequence highlight(CharSequence text, CharSequence keyword, @ColorInt int color) {
        // Returns text unchanged when either is empty, the keyword is longer, or there is no
        // match. Example: text "Zhang San", keyword "san" matches at 6 and colors characters 6 to
        // 9 of the original text, keeping its case.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(keyword) && keyword.length() <= text.length()) {
            String lowercaseText = String.valueOf(text).toLowerCase(Locale.ENGLISH);
            String lowercaseKeyword = String.valueOf(keyword).toLowerCase(Locale.ENGLISH);
            int matchStart = TextUtils.indexOf(lowercaseText, lowercaseKeyword);
            if (matchStart != -1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(new ForegroundColorSpan(color), matchStart, matchStart + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return builder;
            }
        }
        return text;
    }

    public static CharSequence highlightWithEllipsis(CharSequence text, CharSequence keyword, @ColorInt int color) {
        // Trimming runs before highlight, which searches the shortened text again, so the span
        // offsets match what is displayed.
        text = trimLeadingText(text, keyword);
        text = replaceNewlines(text);
        return highlight(text, keyword, color);
    }

    public static CharSequence trimLeadingText(CharSequence text, CharSequence keyword) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(keyword) && keyword.length() <= text.length()) {
            int threshold = 20;
            int backCharSize = 1;
            // Characters kept before the match: half of what is left of a 20-character window
            // after the keyword, plus one. Example: a 4-character keyword keeps (20 - 4) / 2 + 1 =
            // 9; a match at 15 cuts from 6 and prefixes "...", while a match at 9 or earlier is
            // left untouched.
            int supplementSize = (threshold - keyword.length()) / 2 + backCharSize;
            String lowercaseText = String.valueOf(text).toLowerCase(Locale.ENGLISH);
            String lowercaseKeyword = String.valueOf(keyword).toLowerCase(Locale.ENGLISH);
            int matchStart = TextUtils.indexOf(lowercaseText, lowercaseKeyword);
            if (matchStart != -1 && (matchStart - supplementSize) > 0) {
                return TextUtils.concat("...", TextUtils.substring(text, matchStart - supplementSize, text.length()));
            }
        }
        return text;
    }

    public static CharSequence replaceNewlines(CharSequence s) {
        if (!TextUtils.isEmpty(s) && TextUtils.indexOf(s, "\n") != -1) {
            // Each pass replaces a newline with U+2005, a narrow space, and recursion repeats
            // until none is left.
            return replaceNewlines(TextUtils.replace(s, new String[]{"\n"}, new CharSequence[]{"\u2005"}));
        }
        return s;
    }
}
