package org.fenbetec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import org.fenbetec.widget.adapters.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical picker wheel: shows {@link #getVisibleItems()} item views of a
 * {@link WheelViewAdapter} around the current item, which sits in the middle. Dragging or
 * flinging moves the current item one item height at a time, a tap on an item reports it to the
 * {@link OnWheelClickedListener}s. With {@link #setCyclic(boolean)} the first item follows the
 * last one.
 */
public class WheelView extends LinearLayout {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int MIN_DELTA_FOR_SCROLLING = 1;

    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean mCyclic = false;

    /** Partial scroll within one item height, in pixels; positive moves towards later items. */
    private int mScrollingOffset = 0;
    private boolean mIsScrollingPerformed = false;
    private int mLastFlingY;

    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    private final List<View> mRecycledItems = new LinkedList<>();

    private final List<OnWheelChangedListener> mChangingListeners = new LinkedList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new LinkedList<>();
    private final List<OnWheelClickedListener> mClickingListeners = new LinkedList<>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll((int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                mLastFlingY = 0;
                mScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int itemHeight = getItemHeight();
                if (itemHeight > 0) {
                    int distance = (int) e.getY() + mScrollingOffset - getHeight() / 2;
                    int items = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
                    int index = mCurrentItem + items;
                    if (isValidItemIndex(index)) {
                        notifyClickListenersAboutClick(normalize(index));
                    }
                }
                return true;
            }
        });
    }

    // ---------------------------------------------------------------- adapter and items

    public WheelViewAdapter getViewAdapter() {
        return mViewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        invalidateWheel(true);
    }

    public int getVisibleItems() {
        return mVisibleItems;
    }

    /**
     * @param count the number of rows shown; odd counts keep the current item centred
     */
    public void setVisibleItems(int count) {
        mVisibleItems = Math.max(1, count);
        invalidateWheel(false);
    }

    public boolean isCyclic() {
        return mCyclic;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidateWheel(false);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes the item current; out-of-range indexes are wrapped on a cyclic wheel and ignored
     * otherwise. The animation flag is accepted for callers that ask for it; the wheel jumps.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = normalize(index);
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            mScrollingOffset = 0;
            notifyChangingListeners(old, mCurrentItem);
            rebuildItems();
        }
    }

    /**
     * Rebuilds the item views, e.g. after the adapter's data changed.
     *
     * @param clearCaches also drop the views kept for reuse
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            mRecycledItems.clear();
        }
        int count = getItemsCount();
        if (count > 0 && mCurrentItem >= count) {
            mCurrentItem = count - 1;
        }
        mScrollingOffset = 0;
        rebuildItems();
    }

    private int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    private int normalize(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        int result = index % count;
        return result < 0 ? result + count : result;
    }

    private boolean isValidItemIndex(int index) {
        int count = getItemsCount();
        return count > 0 && (mCyclic || (index >= 0 && index < count));
    }

    private void rebuildItems() {
        for (int i = 0; i < getChildCount(); i++) {
            mRecycledItems.add(getChildAt(i));
        }
        removeAllViews();
        if (mViewAdapter != null) {
            int half = mVisibleItems / 2;
            for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
                View convert = mRecycledItems.isEmpty() ? null : mRecycledItems.remove(0);
                View item = isValidItemIndex(i)
                        ? mViewAdapter.getItem(normalize(i), convert, this)
                        : mViewAdapter.getEmptyItem(convert, this);
                if (item != null) {
                    if (item.getParent() instanceof ViewGroup) {
                        ((ViewGroup) item.getParent()).removeView(item);
                    }
                    addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
        scrollTo(0, mScrollingOffset);
        invalidate();
    }

    private int getItemHeight() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first != null && first.getHeight() > 0) {
            return first.getHeight();
        }
        return mVisibleItems > 0 ? getHeight() / mVisibleItems : 0;
    }

    // ---------------------------------------------------------------- scrolling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mViewAdapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mScroller.isFinished()) {
                finishScrolling();
            }
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            int delta = y - mLastFlingY;
            mLastFlingY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (mScroller.isFinished()) {
                finishScrolling();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    private void startScrolling() {
        if (!mIsScrollingPerformed) {
            mIsScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    /**
     * Moves the wheel by delta pixels; every whole item height passed changes the current item.
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        if (itemHeight <= 0 || getItemsCount() == 0 || Math.abs(delta) < MIN_DELTA_FOR_SCROLLING) {
            return;
        }
        mScrollingOffset += delta;
        int items = mScrollingOffset / itemHeight;
        int target = mCurrentItem + items;
        int count = getItemsCount();
        if (!mCyclic) {
            if (target < 0) {
                items = -mCurrentItem;
                target = 0;
                mScrollingOffset = Math.max(mScrollingOffset, items * itemHeight);
            } else if (target >= count) {
                items = count - 1 - mCurrentItem;
                target = count - 1;
                mScrollingOffset = Math.min(mScrollingOffset, items * itemHeight);
            }
        }
        mScrollingOffset -= items * itemHeight;
        if (items != 0) {
            int old = mCurrentItem;
            mCurrentItem = mCyclic ? normalize(target) : target;
            notifyChangingListeners(old, mCurrentItem);
            rebuildItems();
        } else {
            scrollTo(0, mScrollingOffset);
        }
    }

    /**
     * Snaps the wheel onto the nearest item and tells the scroll listeners it stopped.
     */
    private void finishScrolling() {
        int itemHeight = getItemHeight();
        if (itemHeight > 0 && Math.abs(mScrollingOffset) > itemHeight / 2) {
            doScroll(mScrollingOffset > 0 ? itemHeight - mScrollingOffset : -itemHeight - mScrollingOffset);
        }
        mScrollingOffset = 0;
        scrollTo(0, 0);
        if (mIsScrollingPerformed) {
            mIsScrollingPerformed = false;
            notifyScrollingListenersAboutEnd();
        }
    }

    // ---------------------------------------------------------------- listeners

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.remove(listener);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void removeClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.remove(listener);
    }

    protected void notifyClickListenersAboutClick(int item) {
        for (OnWheelClickedListener listener : mClickingListeners) {
            listener.onItemClicked(this, item);
        }
    }
}
