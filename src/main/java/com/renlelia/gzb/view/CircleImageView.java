package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar drawn inside a circle, with an optional border ring, a translucent shade over the image
 * and a short title written across the middle (used by the conference grids to show a member's
 * state such as "calling" or "holding").
 */
public class CircleImageView extends ImageView {

    /**
     * Border colours picked from a member id, so that one member always gets the same colour.
     */
    private static final int[] ID_COLORS = {
            0xFF6BD4B5, 0xFF5CA8F0, 0xFFFE8F6D, 0xFFF6B75C, 0xFF9C8CF0, 0xFF4CC3D9, 0xFFE57A9F
    };

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mBorderWidth = 0;
    private int mBorderColor = Color.WHITE;
    private int mShadeColor = 0x99000000;
    private boolean mShadeVisible = false;
    private String mTitleText = "";

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mShadePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBorderWidth(int borderWidth) {
        if (mBorderWidth != borderWidth) {
            mBorderWidth = borderWidth;
            invalidate();
        }
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    /**
     * Sets the colour of the shade and shows it.
     */
    public void setShadeColor(int shadeColor) {
        mShadeColor = shadeColor;
        mShadeVisible = true;
        invalidate();
    }

    public void setShadeVisibility(boolean visible) {
        mShadeVisible = visible;
        invalidate();
    }

    public void setTitleText(String titleText) {
        mTitleText = titleText == null ? "" : titleText;
        invalidate();
    }

    public String getTitleText() {
        return mTitleText;
    }

    /**
     * Colours the border from an id string: the same id always gives the same colour.
     */
    public void setBackgroundColor(String id) {
        int hash = id == null ? 0 : id.hashCode();
        setBorderColor(ID_COLORS[(hash & Integer.MAX_VALUE) % ID_COLORS.length]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(width, height) / 2f;

        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        if (mShadeVisible) {
            mShadePaint.setColor(mShadeColor);
            canvas.drawCircle(cx, cy, radius, mShadePaint);
        }
        canvas.restoreToCount(save);

        if (mBorderWidth > 0) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }

        if (!TextUtils.isEmpty(mTitleText)) {
            Paint.FontMetrics fm = mTitlePaint.getFontMetrics();
            float baseline = cy - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(mTitleText, cx, baseline, mTitlePaint);
        }
    }
}
