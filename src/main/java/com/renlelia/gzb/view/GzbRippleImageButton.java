package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Toolbar button: an icon centred in a clickable area that answers a touch with a ripple, a
 * translucent circle growing from the touch point until it covers the button, then fading. The
 * icon comes from android:src or the image setters. Subclasses may extend {@link #init}.
 */
public class GzbRippleImageButton extends RelativeLayout {

    private ImageView mImageView;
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
     * Sets up the button: the centred icon (from android:src when given), the ripple and
     * clickability.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setWillNotDraw(false);
        setClickable(true);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setDuplicateParentStateEnabled(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mImageView, params);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src}, defStyleAttr, 0);
            Drawable src = a.getDrawable(0);
            a.recycle();
            if (src != null) {
                mImageView.setImageDrawable(src);
            }
        }
        mRipple = new RippleHelper(this);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public Drawable getImageDrawable() {
        return mImageView.getDrawable();
    }

    public void setImageResource(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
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

    /**
     * The ripple drawing shared by the ripple views: it keeps the touch point and the start time
     * and draws the circle for the current moment, invalidating the host until it is done.
     */
    static class RippleHelper {
        private static final long GROW_DURATION = 300;
        private static final long FADE_DURATION = 200;
        private static final int DEFAULT_ALPHA = 0x40;

        private final View mHost;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mX;
        private float mY;
        private long mStart = -1;
        private long mRelease = -1;

        RippleHelper(View host) {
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
