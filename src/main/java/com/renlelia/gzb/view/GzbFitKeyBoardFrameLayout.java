/*
 * A FrameLayout that reports its heights to registered listeners on every measure and size change.
 * Each measure passes the largest height seen, the previous offered height and the newly offered
 * height, so a listener can tell how far the available height has shrunk below its maximum.
 * Listeners are kept in a lazily created list that rejects duplicates.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class GzbFitKeyBoardFrameLayout extends FrameLayout {

    /**
     * -1 until the first measure; listeners see -1 as lastHeight on that first call.
     */
    private int lastMeasuredHeight;
    /**
     * The largest height ever reported by onSizeChanged; -1 until the first size change.
     */
    private int maxHeight;

    private List<OnPreMeasureListener> listeners;

    public GzbFitKeyBoardFrameLayout(Context context) {
        this(context, null);
    }

    public GzbFitKeyBoardFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbFitKeyBoardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetSizes();
    }

    private void resetSizes() {
        maxHeight = -1;
        lastMeasuredHeight = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the offered height from the spec before super.onMeasure, and listeners get the old
        // lastMeasuredHeight before it is replaced. Example: max 1800, last 1800, offered 1100
        // gives the call (1800, 1800, 1100).
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        notifyMeasure(maxHeight, lastMeasuredHeight, measuredHeight);
        lastMeasuredHeight = measuredHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The maximum only grows, so it keeps the tallest size this view has had.
        if (h > maxHeight) {
            maxHeight = h;
        }
        notifySizeChanged(w, h, oldw, oldh);
    }

    private List<OnPreMeasureListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<>(3);
        }
        return listeners;
    }

    private void notifyMeasure(int maxHeight, int lastHeight, int measuredHeight) {
        for (OnPreMeasureListener listener : getListeners()) {
            listener.onMeasureForFitKeyBoard(maxHeight, lastHeight, measuredHeight);
        }
    }

    private void notifySizeChanged(int w, int h, int oldw, int oldh) {
        for (OnPreMeasureListener listener : getListeners()) {
            listener.onSizeChangedForFitKeyBoard(w, h, oldw, oldh);
        }
    }

    /**
     * Returns false for null or for a listener already registered, and otherwise the result of the
     * list add.
     */
    public boolean addPreMeasureListener(OnPreMeasureListener listener) {
        if (listener != null) {
            List<OnPreMeasureListener> list = getListeners();
            if (!list.contains(listener)) {
                return list.add(listener);
            }
        }

        return false;
    }

    public interface OnPreMeasureListener {
        void onMeasureForFitKeyBoard(int maxHeight, int lastHeight, int measuredHeight);
        void onSizeChangedForFitKeyBoard(int w, int h, int oldw, int oldh);
    }
}
