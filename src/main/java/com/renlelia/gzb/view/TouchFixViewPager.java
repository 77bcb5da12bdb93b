/*
 * ViewPager that catches IllegalArgumentException from both touch interception and touch handling,
 * prints the stack trace and then reports the event as not handled.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchFixViewPager extends ViewPager
{
    public TouchFixViewPager(Context context) {
        super(context);
    }

    public TouchFixViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // ViewPager may throw IllegalArgumentException while handling touch events; swallow it.
        try {
            result = super.onInterceptTouchEvent(ev);
            return result;
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * If the super call throws, result is still false, so the event is reported as unconsumed and
     * the rest of the gesture may not reach this pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            result = super.onTouchEvent(event);
            return result;
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return result;
    }
}
