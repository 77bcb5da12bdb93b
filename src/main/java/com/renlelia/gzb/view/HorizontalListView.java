package com.renlelia.gzb.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrolling list of adapter items, laid out left to right with their measured
 * widths (the picked-members strip of the member picker). It scrolls with drags and flings,
 * reports taps through the OnItemClickListener, and setSelection brings an item into view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private final List<View> mItemViews = new ArrayList<>();
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    private int mScrollX = 0;
    private int mContentWidth = 0;
    private int mSelectedPosition = INVALID_POSITION;
    private boolean mDataChanged = false;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollContentTo(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performItemClickAt((int) e.getX(), (int) e.getY());
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mScrollX = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        if (mSelectedPosition >= 0 && mSelectedPosition < mItemViews.size()) {
            return mItemViews.get(mSelectedPosition);
        }
        return null;
    }

    /**
     * Marks the item as selected and scrolls so that it is fully visible.
     */
    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        if (mDataChanged || isLayoutRequested()) {
            // Wait for the new items to be laid out before scrolling to one of them.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToItem(mSelectedPosition);
                }
            });
        } else {
            scrollToItem(position);
        }
    }

    private void scrollToItem(int position) {
        if (position < 0 || position >= mItemViews.size()) {
            return;
        }
        View item = mItemViews.get(position);
        int itemLeft = item.getLeft() + mScrollX;
        int itemRight = item.getRight() + mScrollX;
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int target = mScrollX;
        if (itemRight - getPaddingLeft() > mScrollX + visibleWidth) {
            target = itemRight - getPaddingLeft() - visibleWidth;
        } else if (itemLeft - getPaddingLeft() < mScrollX) {
            target = itemLeft - getPaddingLeft();
        }
        scrollContentTo(target);
    }

    private void rebuildItems() {
        removeAllViewsInLayout();
        mItemViews.clear();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            mItemViews.add(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            rebuildItems();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
        int maxChildHeight = 0;
        for (View child : mItemViews) {
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width > 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mDataChanged = false;
        int x = getPaddingLeft();
        int childTop = getPaddingTop();
        for (View child : mItemViews) {
            int w = child.getMeasuredWidth();
            child.layout(x - mScrollX, childTop, x - mScrollX + w, childTop + child.getMeasuredHeight());
            x += w;
        }
        mContentWidth = x - getPaddingLeft();
        if (mScrollX > maxScroll()) {
            scrollContentTo(maxScroll());
        }
    }

    private int maxScroll() {
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollContentTo(int x) {
        int target = Math.max(0, Math.min(x, maxScroll()));
        int dx = mScrollX - target;
        if (dx != 0) {
            mScrollX = target;
            for (View child : mItemViews) {
                child.offsetLeftAndRight(dx);
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollContentTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private void performItemClickAt(int x, int y) {
        for (int i = 0; i < mItemViews.size(); i++) {
            View child = mItemViews.get(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                long id = mAdapter != null ? mAdapter.getItemId(i) : i;
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                performItemClick(child, i, id);
                return;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is the strip's: drags scroll it and taps become item clicks.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
