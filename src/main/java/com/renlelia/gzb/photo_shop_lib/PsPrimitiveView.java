/*
 * Abstract base for the elements placed on a PsLayerView. Subclasses must supply copy and can mark
 * edits through setModifiedFlag, which isModified reports.
 */
package com.renlelia.gzb.photo_shop_lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

abstract public class PsPrimitiveView extends FrameLayout {

    public PsPrimitiveView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsPrimitiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsPrimitiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsPrimitiveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Resets the flag to false; a boolean field defaults to false anyway, so instances from every
     * constructor start unmodified.
     */
    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        mIsModified = false;
    }

    public abstract PsPrimitiveView copy();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every action reaches the default branch, so this defers to FrameLayout.
        switch (ev.getAction()) {
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Takes a boxed Boolean, so a null argument throws NullPointerException when unboxed.
     */
    protected void setModifiedFlag(Boolean flag) {
        mIsModified = flag;
    }

    public boolean isModified() {
        return mIsModified;
    }

    private boolean mIsModified;
}
