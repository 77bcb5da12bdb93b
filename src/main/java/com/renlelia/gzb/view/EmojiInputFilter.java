package com.renlelia.gzb.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that drops emoji from typed or pasted text, for fields the server keeps as plain
 * text. Emoji are taken to be characters outside the basic plane (surrogate pairs), the
 * miscellaneous symbols and dingbats blocks, variation selectors and the zero-width joiner.
 */
public class EmojiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean changed = false;
        StringBuilder kept = new StringBuilder(end - start);
        int i = start;
        while (i < end) {
            int codePoint = Character.codePointAt(source, i);
            int length = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                changed = true;
            } else {
                kept.appendCodePoint(codePoint);
            }
            i += length;
        }
        // null keeps the source as it is.
        return changed ? kept.toString() : null;
    }

    static boolean isEmoji(int codePoint) {
        return codePoint > 0xFFFF
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
                || codePoint == 0x200D
                || codePoint == 0x20E3
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF);
    }
}
