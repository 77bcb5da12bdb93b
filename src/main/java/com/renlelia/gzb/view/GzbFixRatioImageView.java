/*
 * An ImageView that derives its height from its width using a width-to-height ratio, 1.8 by
 * default or taken from the width_height_ratio XML attribute.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 根据设置的宽高比计算高度的ImageView.
 */

public class GzbFixRatioImageView extends ImageView {
    
    private float widthHeightRatio = 1.8f;
    
    public GzbFixRatioImageView(Context context) {
        super(context);
    }
    
    public GzbFixRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the attribute; the other two keep the 1.8 default.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, com.syvitec.uisdk.R.styleable.FixRatioImageView, 0, 0);
        try {
            widthHeightRatio = array.getFloat(com.syvitec.uisdk.R.styleable.FixRatioImageView_width_height_ratio, widthHeightRatio);
        } finally {
            array.recycle();
        }
    }
    
    public GzbFixRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the width is bounded (AT_MOST or EXACTLY), the full spec width is used and height =
        // round(width / ratio), e.g. 720 / 1.8 = 400. An UNSPECIFIED width keeps the size from
        // super.onMeasure.
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width / widthHeightRatio);
            setMeasuredDimension(width, height);
        }
    }
}
