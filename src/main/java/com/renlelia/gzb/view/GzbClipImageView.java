package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the avatar cropper: the picture can be dragged and pinched under the round frame
 * drawn by GzbClipView (a circle of 155dp radius in the middle), and {@link #clip()} returns the
 * square of the picture behind that circle. The picture always covers the circle: it can't be
 * zoomed out or moved so far that the circle shows empty space.
 */
public class GzbClipImageView extends ImageView {

    /**
     * Radius of the clip circle in dp; GzbClipView draws the same circle.
     */
    private static final float CLIP_RADIUS_DP = 155;
    private static final float MAX_SCALE_FACTOR = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    private int mLastPointerCount;
    private boolean mInitialized = false;

    public GzbClipImageView(Context context) {
        this(context, null);
    }

    public GzbClipImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbClipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                float factor = detector.getScaleFactor();
                float minScale = getMinScale();
                float target = Math.max(minScale, Math.min(scale * factor, minScale * MAX_SCALE_FACTOR));
                factor = target / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepCircleCovered();
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mInitialized = false;
        fitToCircle();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mInitialized = false;
        fitToCircle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mInitialized = false;
        fitToCircle();
    }

    private float clipRadius() {
        float radius = CLIP_RADIUS_DP * getResources().getDisplayMetrics().density;
        if (getWidth() > 0 && getHeight() > 0) {
            radius = Math.min(radius, Math.min(getWidth(), getHeight()) / 2f);
        }
        return radius;
    }

    private RectF clipRect() {
        float r = clipRadius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        return new RectF(cx - r, cy - r, cx + r, cy + r);
    }

    private float getMinScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return 1f;
        }
        float side = clipRadius() * 2;
        return Math.max(side / d.getIntrinsicWidth(), side / d.getIntrinsicHeight());
    }

    private float getCurrentScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Scales the picture so that it just covers the circle and centres it.
     */
    private void fitToCircle() {
        Drawable d = getDrawable();
        if (mInitialized || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = getMinScale();
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(mMatrix);
        mInitialized = true;
    }

    /**
     * Moves the picture back so that it covers the whole clip square.
     */
    private void keepCircleCovered() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(image);
        RectF clip = clipRect();
        float dx = 0;
        float dy = 0;
        if (image.left > clip.left) {
            dx = clip.left - image.left;
        } else if (image.right < clip.right) {
            dx = clip.right - image.right;
        }
        if (image.top > clip.top) {
            dy = clip.top - image.top;
        } else if (image.bottom < clip.bottom) {
            dy = clip.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);

        // Drags use the centre of all pointers, so a pinch that also moves pans the picture.
        float x = 0;
        float y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        if (count != mLastPointerCount) {
            mLastX = x;
            mLastY = y;
        }
        mLastPointerCount = count;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mMatrix.postTranslate(x - mLastX, y - mLastY);
                keepCircleCovered();
                setImageMatrix(mMatrix);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The picture inside the clip circle's square, at the size it is shown.
     *
     * @return a new bitmap; the caller owns it
     */
    public Bitmap clip() {
        Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whole);
        draw(canvas);
        RectF clip = clipRect();
        int left = Math.max(0, (int) clip.left);
        int top = Math.max(0, (int) clip.top);
        int side = (int) Math.min(clip.width(), Math.min(getWidth() - left, getHeight() - top));
        Bitmap result = Bitmap.createBitmap(whole, left, top, side, side);
        if (result != whole) {
            whole.recycle();
        }
        return result;
    }
}
