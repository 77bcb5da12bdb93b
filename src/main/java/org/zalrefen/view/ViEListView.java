/*
 * A list view that passes every touch event it handles to an optional listener and keeps a copy of
 * the latest press, so callers can find where the current gesture began.
 */
package org.zalrefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import org.zalrefen.listener.ZTouchListener;

public class ViEListView extends ListView {
    public ViEListView(Context context) {
        super(context);
    }

    public ViEListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMotionEvent(ZTouchListener listener) {
        mListenerMotion = listener;
    }

    public MotionEvent getLastMotionEvent() {
        // Returns null until a press has passed through onInterceptTouchEvent.
        return mLastEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // obtain makes a copy because the framework reuses event objects after dispatch; only
            // ACTION_DOWN is kept.
            mLastEvent = MotionEvent.obtain(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees the event before the list handles it, but its result cannot stop the
        // list from handling it.
        if (mListenerMotion != null)
            mListenerMotion.onMotionEvent(event);
        return super.onTouchEvent(event);
    }

    private ZTouchListener mListenerMotion;// 触摸事件监听
    private MotionEvent mLastEvent;// 记录最后一次的ACTION_DOWN事件
}
