package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The in-call DTMF pad: the twelve phone keys only. Each tap is reported with its key code and the
 * DTMF tone to play. With force width on, the pad keeps its keys square-ish by sizing its height
 * from the width it is given, whatever height the parent offers.
 */
public class DtmfCallDialpad extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the keys of the pad.
     */
    public interface OnDialKeyListener {
        /**
         * @param keyCode a KeyEvent key code (digits, star or pound)
         * @param tone    the ToneGenerator DTMF tone of the key
         */
        void onTrigger(int keyCode, int tone);
    }

    /**
     * Key height as a share of the key width when the width is forced.
     */
    private static final float KEY_HEIGHT_RATIO = 0.6f;

    private OnDialKeyListener mOnDialKeyListener;
    private boolean mForceWidth = false;

    public DtmfCallDialpad(Context context) {
        this(context, null);
    }

    public DtmfCallDialpad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DtmfCallDialpad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        DialpadKeyBuilder.addDigitRows(this, Color.WHITE, this, null);
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mOnDialKeyListener = listener;
    }

    public void setForceWidth(boolean forceWidth) {
        if (mForceWidth != forceWidth) {
            mForceWidth = forceWidth;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mForceWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width / 3f * KEY_HEIGHT_RATIO * 4);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onClick(View v) {
        int[] key = DialpadKeyBuilder.keyOf(v);
        if (key != null && mOnDialKeyListener != null) {
            mOnDialKeyListener.onTrigger(key[0], key[1]);
        }
    }
}
