/*
 * A RelativeLayout that, after setCheckable(true), takes every touch event for itself instead of
 * passing it to its children, and otherwise behaves as a plain RelativeLayout.
 */
package com.renlelia.gzb.view.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout {

    /**
     * Starts false through reset() in each constructor, so the layout dispatches touches normally
     * until setCheckable(true) is called.
     */
    private boolean checkable;

    public CheckableRelativeLayout(@NonNull Context context) {
        super(context);
        reset();
    }

    public CheckableRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public CheckableRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reset();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckableRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        reset();
    }

    private void reset() {
        checkable = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true intercepts the gesture: the child that had the touch receives
        // ACTION_CANCEL, and later events go to this layout's own onTouchEvent, so children cannot
        // be pressed while the flag is set.
        if (checkable) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }
}
