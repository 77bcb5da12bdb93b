package com.renlelia.gzb.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line TextView whose too-long text scrolls sideways while marquee is enabled, without the
 * view needing focus; with marquee off the text is cut with an ellipsis.
 */
public class MarqueeTextView extends TextView {

    private boolean mMarqueeEnable = false;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        setMarqueeRepeatLimit(-1);
        applyMarquee();
    }

    public void setMarqueeEnable(boolean enable) {
        if (mMarqueeEnable != enable) {
            mMarqueeEnable = enable;
            applyMarquee();
        }
    }

    public boolean isMarqueeEnable() {
        return mMarqueeEnable;
    }

    private void applyMarquee() {
        setEllipsize(mMarqueeEnable ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        setSelected(mMarqueeEnable);
        setHorizontallyScrolling(mMarqueeEnable);
    }

    /**
     * The marquee of TextView only runs for a focused or selected view; reporting focus while
     * enabled keeps it running inside lists where rows never take focus.
     */
    @Override
    public boolean isFocused() {
        return mMarqueeEnable || super.isFocused();
    }
}
