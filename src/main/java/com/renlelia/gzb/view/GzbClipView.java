/*
 * Draws a translucent black overlay across the whole view with a round window, 155 dp in radius,
 * at its center. Each onDraw paints the overlay into an offscreen ARGB bitmap the size of the
 * view, cuts the circle out of it with clearPaint's transfer mode, and copies the bitmap onto the
 * view's canvas. The bitmap and bufferCanvas persist between draws, and resetBuffer uses them to
 * wipe the last frame before redrawing.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 该类完全使用2D绘制视图(仅仅只用了少量AOSP库函数)
 */
public class GzbClipView extends View {

    private Bitmap buffer;
    private Canvas bufferCanvas;
    private RectF bounds;

    private Paint strokePaint;
    private Paint maskPaint;
    private Paint clearPaint;

    private Context context;

    public GzbClipView(Context context) {
        this(context, null);
        this.context = context;
    }

    public GzbClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        strokePaint = new Paint();
        maskPaint = new Paint();
        // Alpha 185 of 255 makes the overlay about 73% opaque black.
        maskPaint.setARGB(185 , 0, 0, 0);
        clearPaint = new Paint();
        // With XOR, an opaque circle over the 185-alpha mask leaves alpha 255 + 185 -
        // 2*255*185/255 = 70, so the circle area is much lighter than the mask around it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The value is a radius, so at density 2.0 the window is 310 px in radius and 620 px
        // across.
        int maskSize = dpToPx(context, 155);
        // The buffer is sized to the view on the first draw and reused afterwards, and is
        // recreated whenever the view's size changes.
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // 如果缓冲不为空，重置画布
            resetBuffer();
        }
        // The canvas is rebuilt around the current bitmap on every draw; resetBuffer on the next
        // draw relies on it already wrapping that same bitmap.
        bufferCanvas = new Canvas(buffer);

        bounds = new RectF(0, 0, getWidth(), getHeight());
        bufferCanvas.drawRect(bounds, maskPaint);
        bufferCanvas.drawCircle(centerX, centerY, maskSize, clearPaint);
        // A null source rect copies the whole bitmap, and since it matches bounds it is drawn at
        // 1:1 scale.
        canvas.drawBitmap(buffer, null, bounds, new Paint());
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 155 dp at density 1.5 gives
     * 232.5 + 0.5, which becomes 233.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * CLEAR wipes every buffer pixel to transparent so the mask is not stacked on the last frame;
     * clearPaint is then left in DST_OUT mode, which the circle draw in onDraw uses from then on.
     */
    private void resetBuffer() {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bufferCanvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bufferCanvas.drawColor(android.R.color.transparent);
    }
}
