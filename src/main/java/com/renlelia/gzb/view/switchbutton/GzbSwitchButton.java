package com.renlelia.gzb.view.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.syvitec.sdk.GzbConfiguration;

/**
 * The on/off switch of the settings lists: a rounded track with a round thumb, the track in the
 * theme colour when on and grey when off. A tap toggles it and the usual
 * OnCheckedChangeListener is told; a disabled switch is drawn faded and ignores taps.
 */
public class GzbSwitchButton extends CompoundButton {

    private static final int OFF_TRACK_COLOR = 0xFFDDDDDD;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private int mOnColor;
    private final int mDefaultWidth;
    private final int mDefaultHeight;
    private final float mThumbInset;

    public GzbSwitchButton(Context context) {
        this(context, null);
    }

    public GzbSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mDefaultWidth = (int) (50 * density);
        mDefaultHeight = (int) (30 * density);
        mThumbInset = 2 * density;
        int themeColor;
        try {
            themeColor = GzbConfiguration.getThemeColor(context);
        } catch (RuntimeException e) {
            themeColor = 0;
        }
        mOnColor = themeColor != 0 ? themeColor : 0xFF4CD964;
        setClickable(true);
        setFocusable(true);
        // The switch draws itself; the platform check mark must not show.
        setButtonDrawable(null);
        setBackgroundDrawable(null);
    }

    public void setOnColor(int color) {
        mOnColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mDefaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mDefaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), mDefaultWidth);
        float height = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), mDefaultHeight);
        if (width <= 0 || height <= 0) {
            return;
        }
        // Centre the switch in the space it was given.
        left += (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2f;
        top += (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2f;

        int alpha = isEnabled() ? 255 : 110;
        float radius = height / 2f;
        mTrack.set(left, top, left + width, top + height);
        mPaint.setColor(isChecked() ? mOnColor : OFF_TRACK_COLOR);
        mPaint.setAlpha(alpha);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float thumbRadius = radius - mThumbInset;
        float cx = isChecked() ? left + width - radius : left + radius;
        mPaint.setColor(THUMB_COLOR);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(cx, top + radius, thumbRadius, mPaint);
    }
}
