/*
 * Stores the pen colour, pen stroke width and paint mode in memory. The width is kept within
 * limits fixed at construction from 1 and 20 dip. The eraser colour and width are constants, and
 * the touch slop is read from the system on each call.
 */
package com.renlelia.gzb.photo_shop_lib.facade;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.ViewConfiguration;

import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;
import com.renlelia.gzb.photo_shop_lib.paint.PsPaintMode;
import com.renlelia.gzb.photo_shop_lib.utils.DensityUtil;

/**
 * 描述 : 画板工具的配置的实现
 */

class PaintConfiguration implements PsPaintConfiguration {
    /**
     * Pen width limits in pixels, converted from dip once with the given context.
     */
    private final float MIN_PEN_STEOKE_WIDTH;
    private final float MAX_PEN_STEOKE_WIDTH;

    private float mPenStrokeWidth;
    private int mPenColor;
    private PsPaintMode mPaintMode = PsPaintMode.NONE;
    private Context mAppContext;

    public PaintConfiguration(Context context) {
        mAppContext = context;
        MIN_PEN_STEOKE_WIDTH = DensityUtil.dip2px(mAppContext, 1);
        MAX_PEN_STEOKE_WIDTH = DensityUtil.dip2px(mAppContext, 20);
        // The default is a quarter of the range, not of the maximum: if the limits come out as 2
        // and 40 pixels, the pen starts at 9.5.
        mPenStrokeWidth = (MAX_PEN_STEOKE_WIDTH - MIN_PEN_STEOKE_WIDTH)/4f;
        mPenColor = 0xFF000000;//默认黑颜色
    }

    @Override
    public void changePenColor(@ColorInt int penColor) {
        mPenColor = penColor;
    }

    @Override
    public int getPenColor() {
        return mPenColor;
    }

    @Override
    public int getEraserColor() {
        // 透明色
        return 0;
    }

    @Override
    public float getMinPenStrokeWidth() {
        return MIN_PEN_STEOKE_WIDTH;
    }

    @Override
    public float getPenStrokeWidth() {
        return mPenStrokeWidth;
    }

    @Override
    public float getMaxPenStrokeWidth() {
        return MAX_PEN_STEOKE_WIDTH;
    }

    @Override
    public void changePenStrokeWidth(float strokeWidth) {
        // Out-of-range widths are clamped, not rejected: with limits of 2 and 40, a width of 0.5
        // becomes 2 and 100 becomes 40.
        if (strokeWidth < MIN_PEN_STEOKE_WIDTH) {
            strokeWidth = MIN_PEN_STEOKE_WIDTH;
        }

        if (strokeWidth > MAX_PEN_STEOKE_WIDTH) {
            strokeWidth = MAX_PEN_STEOKE_WIDTH;
        }
        mPenStrokeWidth = strokeWidth;
    }

    @Override
    public float getEraserStrokeWidth() {
        // A fixed value, not converted from dip as the pen limits are.
        return 20;
    }

    @Override
    public int getScaledTouchSlop() {
        // Looked up from the stored context on each call rather than cached.
        return ViewConfiguration.get(mAppContext).getScaledTouchSlop();
    }

    @Override
    public PsPaintMode getPaintMode() {
        return mPaintMode;
    }

    @Override
    public PsPaintMode changePaintMode(PsPaintMode newPaintMode) {

        if (newPaintMode == null) {
            newPaintMode = PsPaintMode.NONE;
        }

        PsPaintMode oldMode;
        // Same contract as the global mode: null becomes NONE, and NONE is returned when nothing
        // changed.
        if (!newPaintMode.equals(mPaintMode)) {
            oldMode = mPaintMode;
            mPaintMode = newPaintMode;
        } else {
            oldMode = PsPaintMode.NONE;
        }

        return oldMode;
    }
}
