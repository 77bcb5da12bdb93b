/*
 * Frame that hosts PsPrimitiveView children for one layer. It logs each touch dispatch,
 * interception check and touch event, and it consumes every touch event that reaches its own
 * onTouchEvent.
 */
package com.renlelia.gzb.photo_shop_lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PsLayerView extends FrameLayout {

    public PsLayerView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsLayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {

    }

    /**
     * A view already among the children is ignored and leaves mViewToAdded unchanged. A null
     * argument adds nothing but clears mViewToAdded.
     */
    public void addPrimitiveView(@Nullable PsPrimitiveView viewToAdded) {

        if (containsChild(viewToAdded))
            return;

        PsPrimitiveView oldView = mViewToAdded;
        if (viewToAdded != null)
            addView(viewToAdded);

        mViewToAdded = viewToAdded;
    }

    /**
     * Scans children from last to first with equals and stops at the first match. With no children
     * the loop doesn't run and the result is false.
     */
    private boolean containsChild(View viewToAdded) {

        boolean contain = false;
        for(int i = getChildCount(); i > 0; i--) {

            if (getChildAt(i-1).equals(viewToAdded)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Logs and then hands off unchanged, so dispatch behaves as in FrameLayout.
        Log.i(PsLogTags.MAIN, "PsLayerView # dispatchTouchEvent " + ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Declared final, and every action takes the default branch, so interception always defers to
     * FrameLayout and subclasses can't change it.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.i(PsLogTags.MAIN, "PsLayerView # onInterceptTouchEvent " + ev);
        switch (ev.getAction()) {
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Declared final. Every case falls through to return true, so the layer accepts ACTION_DOWN
     * and goes on to receive the rest of each gesture.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.i(PsLogTags.MAIN, "PsLayerView # onTouchEvent : " + event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_MOVE:


            case MotionEvent.ACTION_CANCEL:


            case MotionEvent.ACTION_UP:

                return true;
            default:
                return true;
        }
    }

    /**
     * The last primitive passed to addPrimitiveView, or null.
     */
    private PsPrimitiveView mViewToAdded;
}
