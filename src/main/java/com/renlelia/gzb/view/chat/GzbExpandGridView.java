/*
 * A GridView whose height is measured AT_MOST a very large limit, kept inside the measure spec's
 * size bits by the shift. It grows to show every row rather than scrolling.
 */
package com.renlelia.gzb.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自定义GridView，高度随内容完全展开
 */
public class GzbExpandGridView extends GridView {

    public GzbExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbExpandGridView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
