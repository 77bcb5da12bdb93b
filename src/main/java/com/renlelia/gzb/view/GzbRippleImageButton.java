package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Borderless image button that answers a touch with a ripple: a translucent circle growing from
 * the touch point until it covers the button, then fading. Subclasses may extend {@link #init}.
 */
public class GzbRippleImageButton extends ImageButton {

    private RippleHelper mRipple;

    public GzbRippleImageButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GzbRippleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GzbRippleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Sets up the button: transparent background and the ripple.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (getBackground() == null) {
            setBackgroundColor(0);
        }
        mRipple = new RippleHelper(this);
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRipple.draw(canvas);
    }

    /**
     * The ripple drawing shared by the ripple views: it keeps the touch point and the start time
     * and draws the circle for the current moment, invalidating the host until it is done.
     */
    static class RippleHelper {
        private static final long GROW_DURATION = 300;
        private static final long FADE_DURATION = 200;
        private static final int DEFAULT_ALPHA = 0x40;

        private final android.view.View mHost;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mX;
        private float mY;
        private long mStart = -1;
        private long mRelease = -1;

        RippleHelper(android.view.View host) {
            mHost = host;
            mPaint.setColor(0xFF000000);
        }

        void setColor(int color) {
            mPaint.setColor(color);
        }

        void onTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mX = event.getX();
                    mY = event.getY();
                    mStart = System.currentTimeMillis();
                    mRelease = -1;
                    mHost.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mStart >= 0) {
                        mRelease = Math.max(System.currentTimeMillis(), mStart + GROW_DURATION);
                        mHost.invalidate();
                    }
                    break;
                default:
                    break;
            }
        }

        void draw(Canvas canvas) {
            if (mStart < 0) {
                return;
            }
            long now = System.currentTimeMillis();
            float grow = Math.min(1f, (now - mStart) / (float) GROW_DURATION);
            float fade = 1f;
            if (mRelease >= 0 && now > mRelease) {
                fade = 1f - Math.min(1f, (now - mRelease) / (float) FADE_DURATION);
            }
            if (fade <= 0f) {
                mStart = -1;
                return;
            }
            float w = mHost.getWidth();
            float h = mHost.getHeight();
            float maxRadius = (float) Math.hypot(Math.max(mX, w - mX), Math.max(mY, h - mY));
            int baseAlpha = mPaint.getAlpha();
            mPaint.setAlpha((int) (DEFAULT_ALPHA * fade));
            canvas.drawCircle(mX, mY, maxRadius * grow, mPaint);
            mPaint.setAlpha(baseAlpha);
            mHost.postInvalidateOnAnimation();
        }
    }
}
