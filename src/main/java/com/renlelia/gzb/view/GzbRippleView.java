package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout that answers a touch with a ripple drawn over its children (see GzbRippleImageButton),
 * used as the clickable "more" area of the web screens' toolbars.
 */
public class GzbRippleView extends RelativeLayout {

    private GzbRippleImageButton.RippleHelper mRipple;

    public GzbRippleView(Context context) {
        this(context, null);
    }

    public GzbRippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClickable(true);
        mRipple = new GzbRippleImageButton.RippleHelper(this);
    }

    public void setRippleColor(int color) {
        mRipple.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            mRipple.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mRipple.draw(canvas);
    }
}
