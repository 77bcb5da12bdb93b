package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar: the reached part on the left, the rest on the right and, when the
 * text is visible, the percentage between them. The file lists show it under a file that moves.
 */
public class NumberProgressBar extends View {

    /**
     * Whether the percentage is drawn between the two parts of the bar.
     */
    public enum ProgressTextVisibility {
        Visible, Invisible
    }

    private static final int DEFAULT_REACHED_COLOR = 0xFF00BB00;
    private static final int DEFAULT_UNREACHED_COLOR = 0xFFCCCCCC;

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mMax = 100;
    private int mProgress = 0;
    private float mBarHeight;
    private float mTextOffset;
    private boolean mTextVisible = true;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mBarHeight = 2 * density;
        mTextOffset = 3 * density;
        mReachedPaint.setColor(DEFAULT_REACHED_COLOR);
        mUnreachedPaint.setColor(DEFAULT_UNREACHED_COLOR);
        mTextPaint.setColor(DEFAULT_REACHED_COLOR);
        mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) Math.max(mBarHeight, mTextPaint.descent() - mTextPaint.ascent())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Sets the reached part; values outside 0..max are ignored.
     */
    public void setProgress(int progress) {
        if (progress >= 0 && progress <= mMax) {
            mProgress = progress;
            invalidate();
        }
    }

    public void incrementProgressBy(int by) {
        if (by > 0) {
            setProgress(Math.min(mMax, mProgress + by));
        }
    }

    public void setProgressTextVisibility(ProgressTextVisibility visibility) {
        mTextVisible = visibility == ProgressTextVisibility.Visible;
        invalidate();
    }

    public boolean getProgressTextVisibility() {
        return mTextVisible;
    }

    public void setReachedBarColor(int color) {
        mReachedPaint.setColor(color);
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setUnreachedBarColor(int color) {
        mUnreachedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float width = right - left;
        if (width <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float top = centerY - mBarHeight / 2f;
        float bottom = centerY + mBarHeight / 2f;
        float reachedEnd = left + width * mProgress / mMax;

        if (!mTextVisible) {
            canvas.drawRect(left, top, reachedEnd, bottom, mReachedPaint);
            canvas.drawRect(reachedEnd, top, right, bottom, mUnreachedPaint);
            return;
        }

        String text = (mProgress * 100 / mMax) + "%";
        float textWidth = mTextPaint.measureText(text);
        float textStart = reachedEnd;
        if (textStart + textWidth > right) {
            textStart = right - textWidth;
        }
        if (textStart - mTextOffset > left) {
            canvas.drawRect(left, top, textStart - mTextOffset, bottom, mReachedPaint);
        }
        float baseline = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(text, textStart, baseline, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextOffset;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, top, right, bottom, mUnreachedPaint);
        }
    }
}
