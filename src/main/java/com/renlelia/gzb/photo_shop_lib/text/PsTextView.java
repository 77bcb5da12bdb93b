/*
 * Lets the user place and drag editable text fields while the global mode is TEXT. onTouchEvent
 * checks the mode, creates one PsTextTrackHistory per gesture on ACTION_DOWN and forwards each
 * event to it. That history adds the EditText and is registered with the shared undo/redo queue.
 * Up or cancel ends the gesture. A ViewDragHelper with DragHelperCallback lets the user drag
 * existing EditText children inside this view and writes the drop position into their margins. The
 * setters supply the configurations and queue that touches rely on: without a global configuration
 * no touch is handled.
 */
package com.renlelia.gzb.photo_shop_lib.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renlelia.gzb.photo_shop_lib.PsMode;
import com.renlelia.gzb.photo_shop_lib.PsPrimitiveView;
import com.renlelia.gzb.photo_shop_lib.conf.PsGlobalConfiguration;
import com.renlelia.gzb.photo_shop_lib.conf.PsTextConfiguration;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoQueue;

public class PsTextView extends PsPrimitiveView {

    /**
     * Receives every touch event and also decides when a drag should intercept touches from the
     * children.
     */
    private ViewDragHelper mDragHelper;

    private PsTextTrackHistory mTrackHistory;

    private PsGlobalConfiguration mGlobalConf;

    /**
     * Package-private so PsTextTrackHistory can read the text style directly when it builds a new
     * field.
     */
    PsTextConfiguration mTextConf;

    /**
     * When null, histories are still created but are not registered anywhere for undo.
     */
    private UnRedoQueue mSharedUnRedoQueue;

    public PsTextView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsTextView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {

        mTrackHistory = null;

        // A sensitivity of 1.0f keeps ViewDragHelper's normal touch slop.
        mDragHelper = ViewDragHelper.create(this, 1.0f,
                new DragHelperCallback());
    }

    /**
     * Creates the history at most once per gesture, so the shared queue gets one entry per gesture
     * even if ACTION_DOWN repeats before the gesture ends.
     */
    private PsTextTrackHistory addTrackHistorySafe() {
        PsTextTrackHistory history = mTrackHistory;
        if (null == history) {
            history = PsTextTrackHistory.obtain(this);
            this.mTrackHistory = history;
            if (null != mSharedUnRedoQueue) {
                mSharedUnRedoQueue.add(history);
            }
        }

        return history;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean interceptTouchEvent;
        // The action is masked, so secondary-pointer events fall to the default branch. On up or
        // cancel any drag is stopped and nothing is intercepted. Otherwise the helper intercepts
        // once it begins dragging a captured EditText.
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mDragHelper.cancel();
                interceptTouchEvent = false;
                break;
            }
            default:
                interceptTouchEvent = mDragHelper.shouldInterceptTouchEvent(ev);
                break;
        }

        return interceptTouchEvent;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.w("PHOTO_SHOP", "PsTextView # onTouchEvent : " + event);
        boolean handled;
        // Touches are handled only when a global configuration is set and its mode is TEXT.
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
        if (null == mGlobalConf) {
            handled = false;
        } else {
            handled = PsMode.TEXT.equals(mGlobalConf.getMode());
        }

        // Uses a local copy so the history still receives the UP or CANCEL event after the field
        // is cleared below.
        PsTextTrackHistory trackHistory = this.mTrackHistory;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (handled) {
                    // 用户在Text模式下, 单指触摸屏幕, 增加足迹
                    trackHistory = addTrackHistorySafe();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (null != trackHistory) {
                    // Clearing ends the gesture; the next ACTION_DOWN starts a fresh history and a
                    // fresh queue entry.
                    this.mTrackHistory = null;
                }
                break;
            default:
                break;
        }

        // Outside TEXT mode no history exists, so no field is created.
        if (null != trackHistory) {
            trackHistory.onTouchEvent(event);
        }

        postInvalidate();

        // The drag helper gets every event whether or not this view handles it.
        mDragHelper.processTouchEvent(event);

        return handled;
    }

    @Override
    public PsPrimitiveView copy() {
        // The copy keeps only the unmodified flag and new layout params. No configurations, queue
        // or child fields are carried over, so its setters must be called again.
        PsTextView copyView = new PsTextView(getContext());
        copyView.setModifiedFlag(false);
        copyView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));
        return copyView;
    }

    /**
     * A null argument is ignored and the previous configuration kept; returns this for chaining,
     * as do the other setters.
     */
    public PsTextView setTextConfiguration(PsTextConfiguration configuration) {
        if (null != configuration) {
            this.mTextConf = configuration;
        }

        return this;
    }

    public PsTextView setSharedUnRedoQueue(UnRedoQueue unRedoQueue) {
        if (null != unRedoQueue) {
            mSharedUnRedoQueue = unRedoQueue;
        }

        return this;
    }

    public PsTextView setGlobalConfiguration(PsGlobalConfiguration conf) {
        if (null != conf) {
            this.mGlobalConf = conf;
        }

        return this;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only EditText children can be captured; touches on any other child never start a
            // drag.
            return child instanceof EditText;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top,
                                          int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            EditText view;
            if (releasedChild instanceof EditText) {
                view = (EditText) releasedChild;
                // ViewDragHelper moves the view without changing its params. Storing the dropped
                // left and top as margins keeps the field in place on the next layout pass instead
                // of returning to its creation point.
                MarginLayoutParams layoutParams = (MarginLayoutParams) view
                        .getLayoutParams();
                layoutParams.leftMargin = view.getLeft();
                layoutParams.topMargin = view.getTop();
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            final ViewGroup parent = (ViewGroup) child.getParent();
            final int startBound = parent.getPaddingLeft();
            final int endBound = parent.getWidth() - child.getWidth();
            // Keeps the child's left edge between the parent's left padding and the parent width
            // minus the child width. For example, with padding 10, parent 500 and child 100, a
            // left of -5 becomes 10 and a left of 450 becomes 400.
            return Math.min(Math.max(left, startBound), endBound);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final ViewGroup parent = (ViewGroup) child.getParent();
            final int startBound = parent.getPaddingTop();
            final int endBound = parent.getHeight() - child.getHeight();
            return Math.min(Math.max(top, startBound), endBound);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            ViewGroup parent = (ViewGroup) child.getParent();
            // A positive range marks the child as horizontally draggable for the helper's slop
            // checks.
            return null != parent ? (parent.getWidth() - child.getWidth())
                    : getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            ViewGroup parent = (ViewGroup) child.getParent();
            return null != parent ? (parent.getHeight() - child.getHeight())
                    : getViewVerticalDragRange(child);
        }

    }

}
