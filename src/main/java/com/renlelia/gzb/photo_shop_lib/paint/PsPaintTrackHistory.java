/*
 * Records one stroke as a Path built from touch events and draws it with a Paint fixed when the
 * stroke is created. obtain copies color, width and mode from a paint configuration into a new
 * Paint, so later configuration changes leave existing strokes alone; eraser strokes use a CLEAR
 * transfer mode that wipes the pixels they cover. onTouchEvent expects ACTION_DOWN first so the
 * path starts with moveTo.
 */
package com.renlelia.gzb.photo_shop_lib.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;

public class PsPaintTrackHistory {

    private static final String TAG = PsPaintTrackHistory.class.getSimpleName();

    /**
     * Minimum movement on an axis before a move event extends the path, which filters out jitter.
     */
    private int mScaledTouchSlop; // 最小移动距离

    private Path mPath;

    /**
     * Last accepted point; serves as control point of the next quad segment.
     */
    private float mLastPosX;
    private float mLastPosY;

    private Paint mPaint;

    protected PsPaintTrackHistory(int scaledTouchSlop, Paint paint) {
        this.mLastPosX = 0;
        this.mLastPosY = 0;
        this.mPath = new Path();
        this.mScaledTouchSlop = scaledTouchSlop;
        this.mPaint = paint;
    }

    public static PsPaintTrackHistory obtain(final PsPaintConfiguration pConf) {

        Paint trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(true);
        trackPaint.setColor(pConf.getPenColor());
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        // Eraser mode uses the eraser width and CLEAR mode; every other mode, including NONE, uses
        // the pen width.
        if (PsPaintMode.ERASER.equals(pConf.getPaintMode())) {
            trackPaint.setStrokeWidth(pConf.getEraserStrokeWidth());
            // 橡皮擦
            trackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            trackPaint.setStrokeWidth(pConf.getPenStrokeWidth());
        }

        return new PsPaintTrackHistory(pConf.getScaledTouchSlop(), trackPaint);

    }

    protected void release() {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public void onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                getPath().moveTo(x, y);
                setLastPosXY(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // 仅当移动距离达到最小移动距离时才进行 quadTo (mPath) 操作
                final float lastTouchX = getLastPosX();
                final float lastTouchY = getLastPosY();
                final float dx = Math.abs(x - lastTouchX);
                final float dy = Math.abs(y - lastTouchY);
                // With the last point at (0,0), slop 8 and a move to (10,4): dx 10 reaches the
                // slop, so a quad runs with control (0,0) to (5,2) and (10,4) becomes the last
                // point. Smaller moves are skipped but still measured from the old point.
                if (dx >= getScaledTouchSlop() || dy > getScaledTouchSlop()) {
                    getPath().quadTo(lastTouchX, lastTouchY, (x + lastTouchX) / 2f,
                            (y + lastTouchY) / 2f);
                    setLastPosXY(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Joins the final touch point to the last segment's midpoint so the stroke ends
                // where the finger lifted.
                getPath().lineTo(x, y);
                setLastPosXY(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the whole path on each call, onto whatever canvas is passed.
     */
    public void draw(Canvas canvas) {
        canvas.drawPath(getPath(), getPaint());
    }

    public Path getPath() {
        return mPath;
    }

    protected void setLastPosXY(float x, float y) {
        this.mLastPosX = x;
        this.mLastPosY = y;
    }

    public float getLastPosX() {
        return mLastPosX;
    }

    public float getLastPosY() {
        return mLastPosY;
    }

    protected Paint getPaint() {
        return mPaint;
    }

    public int getScaledTouchSlop() {
        return mScaledTouchSlop;
    }

}
