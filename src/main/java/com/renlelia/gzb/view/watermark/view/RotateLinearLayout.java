package com.renlelia.gzb.view.watermark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * One row of the watermark: its children are drawn moved down by the translate distance and
 * turned by the given degrees around the row's top left corner, so that stacked rows make
 * diagonal stripes across the screen. It never takes touches.
 */
public class RotateLinearLayout extends LinearLayout {

    private int mDegrees = 0;
    private int mTranslate = 0;

    public RotateLinearLayout(Context context) {
        this(context, null);
    }

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClipChildren(false);
    }

    public void setDegrees(int degrees) {
        mDegrees = degrees;
        invalidate();
    }

    public int getDegrees() {
        return mDegrees;
    }

    public void setTranslate(int translate) {
        mTranslate = translate;
        invalidate();
    }

    public int getTranslate() {
        return mTranslate;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(0, mTranslate);
        canvas.rotate(mDegrees);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }
}
