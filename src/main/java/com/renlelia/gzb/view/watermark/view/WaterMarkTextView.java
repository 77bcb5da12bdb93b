package com.renlelia.gzb.view.watermark.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renlelia.gzb.view.watermark.WaterMarkUtils;

/**
 * The text of one watermark row: the watermark text repeated, spaced out, on a single line long
 * enough to cross the screen diagonally.
 */
public class WaterMarkTextView extends TextView {

    private static final String SEPARATOR = "        ";

    public WaterMarkTextView(Context context) {
        this(context, null);
    }

    public WaterMarkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setEllipsize(null);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Fills the row from the current watermark text (see WaterMarkUtils.setText).
     */
    public void setupText() {
        String text = WaterMarkUtils.getText();
        if (TextUtils.isEmpty(text)) {
            setText("");
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float diagonal = (float) Math.hypot(screenWidth, screenHeight);
        float unitWidth = Math.max(1f, getPaint().measureText(text + SEPARATOR));
        int repeat = (int) Math.ceil(diagonal * 1.5f / unitWidth);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < Math.max(1, repeat); i++) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(text);
        }
        setText(builder.toString());
    }
}
