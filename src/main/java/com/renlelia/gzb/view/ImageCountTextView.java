package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Small "3/12" counter shown over the image browser: white text on a rounded translucent dark
 * background that follows the text's size.
 */
public class ImageCountTextView extends TextView {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mCornerRadius;

    public ImageCountTextView(Context context) {
        this(context, null);
    }

    public ImageCountTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ImageCountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mCornerRadius = 12 * density;
        mBackgroundPaint.setColor(0x66000000);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            int h = (int) (10 * density);
            int v = (int) (3 * density);
            setPadding(h, v, h, v);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(mCornerRadius, getHeight() / 2f);
        canvas.drawRoundRect(mBounds, radius, radius, mBackgroundPaint);
        super.onDraw(canvas);
    }
}
