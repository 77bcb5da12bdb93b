package com.renlelia.gzb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView that shows all its rows when placed in a scrolling parent, and reports a tap on the
 * empty area after the last cell, so that the member grids can leave their delete mode.
 */
public class CustomGridView extends GridView {

    /**
     * Told when a tap lands where there is no cell.
     */
    public interface OnTouchBlankPositionListener {
        /**
         * @return true to consume the touch, false to let the grid handle it as usual
         */
        boolean onTouchBlankPosition();
    }

    private OnTouchBlankPositionListener mTouchBlankPosListener;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
        mTouchBlankPosListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Inside a scrolling parent: the largest AT_MOST height lets the grid take the height
            // of all its rows instead of a single one.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchBlankPosListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (!isEnabled()) {
                return isClickable() || isLongClickable();
            }
            int motionPosition = pointToPosition((int) event.getX(), (int) event.getY());
            if (motionPosition == AdapterView.INVALID_POSITION) {
                if (mTouchBlankPosListener.onTouchBlankPosition()) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
