package com.renlelia.gzb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that keeps the video's aspect ratio: once the callers pass the video's size
 * (setSizeW/setSizeH, usually from onPrepared), it measures itself to the largest box of that
 * ratio fitting the space it is given.
 */
public class PlayView extends VideoView {

    private int mSizeW = 0;
    private int mSizeH = 0;

    public PlayView(Context context) {
        super(context);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSizeW(int width) {
        mSizeW = width;
    }

    public void setSizeH(int height) {
        mSizeH = height;
    }

    public int getSizeW() {
        return mSizeW;
    }

    public int getSizeH() {
        return mSizeH;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSizeW <= 0 || mSizeH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(mSizeW, widthMeasureSpec);
        int height = getDefaultSize(mSizeH, heightMeasureSpec);
        // Shrinks the side that is too long for the ratio, so the whole frame stays visible.
        if ((long) mSizeW * height > (long) width * mSizeH) {
            height = (int) ((long) width * mSizeH / mSizeW);
        } else if ((long) mSizeW * height < (long) width * mSizeH) {
            width = (int) ((long) height * mSizeW / mSizeH);
        }
        setMeasuredDimension(width, height);
    }
}
