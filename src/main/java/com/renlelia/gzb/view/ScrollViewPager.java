package com.renlelia.gzb.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off at runtime through setEnableTouchScroll; when
 * off, touches are consumed here and never page.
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
        // When scrolling is disabled this returns true, so every gesture is taken from the
        // children and then dropped by onTouchEvent, which means children get no touches either.
        if (enableTouchScroll) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return true;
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
