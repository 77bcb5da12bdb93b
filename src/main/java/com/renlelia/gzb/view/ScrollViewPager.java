package com.renlelia.gzb.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off at runtime through setEnableTouchScroll; when
 * off, touches go on to the children and never page.
 */
public class ScrollViewPager extends ViewPager{

    private boolean enableTouchScroll = true;

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled this returns false, so every gesture is left to the
        // children and the pager itself never pages.
        if (enableTouchScroll) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (enableTouchScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * set whether support touch screen scroll or not.
     * @param enableTouchScroll support touch screen scroll.
     */
    public void setEnableTouchScroll(boolean enableTouchScroll) {
        this.enableTouchScroll = enableTouchScroll;
    }
}
