package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is cut to the shape of a mask bitmap: only where the mask is opaque is
 * the picture shown. The chat shows images inside the bubble shape this way. A nine-patch mask is
 * stretched as a nine-patch (corners and tail keep their size), any other mask is scaled to the
 * view. With no mask the picture is drawn as usual.
 */
public class MaskImageView extends ImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect mBounds = new Rect();
    private final RectF mLayerBounds = new RectF();
    private Bitmap mMaskBitmap;
    private NinePatch mMaskNinePatch;

    public MaskImageView(Context context) {
        this(context, null);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Sets the mask; null removes it.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        mMaskBitmap = maskBitmap;
        mMaskNinePatch = null;
        if (maskBitmap != null) {
            byte[] chunk = maskBitmap.getNinePatchChunk();
            if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                mMaskNinePatch = new NinePatch(maskBitmap, chunk, null);
            }
        }
        invalidate();
    }

    public Bitmap getMaskBitmap() {
        return mMaskBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMaskBitmap == null || mMaskBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        mLayerBounds.set(0, 0, getWidth(), getHeight());
        int save = canvas.saveLayer(mLayerBounds, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        mBounds.set(0, 0, getWidth(), getHeight());
        if (mMaskNinePatch != null) {
            mMaskNinePatch.draw(canvas, mBounds, mMaskPaint);
        } else {
            canvas.drawBitmap(mMaskBitmap, null, mBounds, mMaskPaint);
        }
        canvas.restoreToCount(save);
    }
}
