package com.renlelia.gzb.view.chat.emojicon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of page dots under a paged panel: one dot per page, the current page's dot dark and the
 * others light.
 */
public class GzbEmojiconIndicatorView extends LinearLayout {

    private static final int SELECTED_COLOR = 0xFF8C8C8C;
    private static final int UNSELECTED_COLOR = 0xFFD8D8D8;

    private final List<View> mDots = new ArrayList<>();
    private int mDotSize;
    private int mSelected = 0;

    public GzbEmojiconIndicatorView(Context context) {
        this(context, null);
    }

    public GzbEmojiconIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mDotSize = (int) (6 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Makes one dot per page and marks the first.
     */
    public void init(int count) {
        mSelected = 0;
        updateIndicator(count);
    }

    /**
     * Changes the number of dots, keeping the current page when it still exists.
     */
    public void updateIndicator(int count) {
        removeAllViews();
        mDots.clear();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(mDotSize, mDotSize);
            lp.leftMargin = mDotSize / 2;
            lp.rightMargin = mDotSize / 2;
            addView(dot, lp);
            mDots.add(dot);
        }
        if (mSelected >= count) {
            mSelected = Math.max(0, count - 1);
        }
        refresh();
    }

    /**
     * Marks the given page.
     */
    public void selectTo(int position) {
        if (position >= 0 && position < mDots.size()) {
            mSelected = position;
            refresh();
        }
    }

    /**
     * Marks a page as seen when moving from one page to another.
     */
    public void selectTo(int startPosition, int targetPosition) {
        selectTo(targetPosition);
    }

    private void refresh() {
        for (int i = 0; i < mDots.size(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == mSelected ? SELECTED_COLOR : UNSELECTED_COLOR);
            mDots.get(i).setBackgroundDrawable(circle);
        }
    }
}
