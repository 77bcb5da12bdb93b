package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ToneGenerator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the key rows shared by {@link Dialpad} and {@link DtmfCallDialpad}: the twelve phone keys
 * with their key codes and DTMF tones, laid out three to a row.
 */
final class DialpadKeyBuilder {

    /**
     * Tone value meaning "play no tone" for keys such as call and delete.
     */
    static final int NO_TONE = 501;

    static final String[] DIGIT_LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    static final String[] DIGIT_SUB_LABELS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ",", "+", ""};

    static final int[] DIGIT_KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND
    };

    static final int[] DIGIT_TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P
    };

    private DialpadKeyBuilder() {
    }

    /**
     * Makes one key: a main label and an optional small label under it. The key code and tone are
     * kept in the view's tags for the click handler.
     */
    static TextView createKey(Context context, String label, String subLabel, int textColor) {
        TextView key = new TextView(context);
        String text = subLabel == null || subLabel.length() == 0 ? label : label + "\n" + subLabel;
        key.setText(text);
        key.setTextColor(textColor);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        key.setGravity(Gravity.CENTER);
        key.setClickable(true);
        key.setLongClickable(true);
        key.setBackgroundDrawable(pressedBackground());
        return key;
    }

    static Drawable pressedBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x22000000));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /**
     * Adds the twelve digit keys to the pad as four rows of three, wiring each to the listener.
     */
    static void addDigitRows(LinearLayout pad, int textColor, View.OnClickListener click,
                             View.OnLongClickListener longClick) {
        Context context = pad.getContext();
        for (int row = 0; row < 4; row++) {
            LinearLayout line = newRow(context);
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                TextView key = createKey(context, DIGIT_LABELS[index], DIGIT_SUB_LABELS[index], textColor);
                key.setTag(new int[]{DIGIT_KEY_CODES[index], DIGIT_TONES[index]});
                key.setOnClickListener(click);
                if (longClick != null) {
                    key.setOnLongClickListener(longClick);
                }
                line.addView(key, newCellParams());
            }
            pad.addView(line, newRowParams());
        }
    }

    static LinearLayout newRow(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        return line;
    }

    static LinearLayout.LayoutParams newRowParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    }

    static LinearLayout.LayoutParams newCellParams() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    }

    /**
     * Reads back the key code and tone stored by addDigitRows; null for views without them.
     */
    static int[] keyOf(View view) {
        Object tag = view.getTag();
        return tag instanceof int[] ? (int[]) tag : null;
    }
}
