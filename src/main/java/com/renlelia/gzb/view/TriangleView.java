/*
 * Fills a triangle inside the padded content area, with its apex at the top centre and its base
 * along the bottom edge. The colour comes from the TriangleView_Color attribute and defaults to
 * opaque black.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.syvitec.uisdk.R;

public class TriangleView extends View {
    private int color = 0xFF000000;   // 设置颜色，默认黑色

    public TriangleView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // attrs is null in the one-argument constructor, so only the default colour applies;
        // defStyle is passed as the default style attribute, with no default style resource.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TriangleView, defStyle, 0);

        color = a.getColor(
                R.styleable.TriangleView_Color, color);

        // Recycling returns the TypedArray for reuse, so it must not be read after this.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //测算出内容区域的大小
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        int h = contentHeight;
        int w = contentWidth;
        // Example: width 100 with 10 px padding on each side gives w 80 and an apex at x 50; the
        // base then runs from x 10 to x 90 along the bottom of the content.
        int mX = w/2;
        int mY = h;

        mX += paddingLeft;
        mY += paddingTop;

        // 设置画笔颜色
        Paint paint = new Paint();
        paint.setColor(color);

        // 创建Path
        Path path = new Path();

        // 移动到顶点位置
        path.moveTo(mX, paddingTop);

        // 画边缘的两条线
        path.lineTo(paddingLeft, mY);
        path.lineTo(w+paddingLeft, mY);

        //闭合
        path.close();

        canvas.drawPath(path, paint);
    }
}
