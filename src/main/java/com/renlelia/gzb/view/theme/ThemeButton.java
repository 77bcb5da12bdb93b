/*
 * A Button painted with rounded rectangles in a theme color read from user preferences, with a
 * darker shade for interactive states. initDrawables builds a StateListDrawable from two
 * ShapeDrawables sharing the twelve-pixel corner radii, and initView installs it as the background
 * and sets the text size. setBackgroudDrawable repeats the same construction for a caller-given
 * color and installs it at once. darkenColor derives the darker shade on both paths.
 */
package com.renlelia.gzb.view.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.syvitec.sdk.preference.UserPreHelper;

/**
 * 主题按钮
 *
 */
public class ThemeButton extends Button {

    //主题色,默认的按钮背景色，按下的按钮背景色
    private int themeColor, pressedColor;

    //Drawable
    private Drawable stateDrawable;

    //角弧
    float[] cornerRadii = new float[]{12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f};

    public ThemeButton(Context context) {
        super(context);
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initView(context, attrs, 0);
    }

    public ThemeButton(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);

        this.initView(context, attrs, styleId);
    }

    private void initView(Context context, AttributeSet attrs, int styleId) {
        //设置Drawable
        this.initDrawables(context);

        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(stateDrawable);
        } else {
            this.setBackgroundDrawable(stateDrawable);
        }

        //设置字体大小
        this.setTextSize(20.0f);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        //清除对Drawable的引用
        stateDrawable = null;
    }

    /**
     * 设置默认的按钮背景色为主题色，按下后的按钮背景色为主题色的加深
     */
    private void initDrawables(Context context) {
        //获取App的主题色
        themeColor = UserPreHelper.getThemeColorFromPreferece(context);

        //点击后加深的颜色值
        pressedColor = darkenColor(themeColor);

        //默认按钮Drawable
        ShapeDrawable normalDrawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        // Fill style paints the whole rounded shape rather than only its outline.
        normalDrawable.getPaint().setColor(themeColor);
        normalDrawable.getPaint().setStyle(Paint.Style.FILL);

        //按下的按钮Drawable（深色）
        ShapeDrawable pressDrawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        pressDrawable.getPaint().setColor(pressedColor);
        pressDrawable.getPaint().setStyle(Paint.Style.FILL);

        //Button按下后设置为深色
        StateListDrawable result = new StateListDrawable();
        // StateListDrawable shows the first entry whose states all match. So the darker drawable
        // covers an enabled button that is focused, checked, pressed or selected, and the empty
        // state set, which matches anything, must stay last as the default.
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, pressDrawable);
        result.addState(new int[0], normalDrawable);

        stateDrawable = result;
    }

    /**
     * Replaces the background with the same state list built around backgroupColor; the
     * themeColor, pressedColor and stateDrawable fields are left unchanged.
     */
    public void setBackgroudDrawable(int backgroupColor) {
        //点击后加深的颜色值
        int pressedColor = darkenColor(backgroupColor);

        //默认按钮Drawable
        ShapeDrawable normalDrawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        normalDrawable.getPaint().setColor(backgroupColor);
        normalDrawable.getPaint().setStyle(Paint.Style.FILL);

        //按下的按钮Drawable（深色）
        ShapeDrawable pressDrawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        pressDrawable.getPaint().setColor(pressedColor);
        pressDrawable.getPaint().setStyle(Paint.Style.FILL);

        //Button按下后设置为深色
        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, pressDrawable);
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, pressDrawable);
        result.addState(new int[0], normalDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(result);
        } else {
            this.setBackgroundDrawable(result);
        }

    }

    /**
     * 加深颜色的算法，通过减低RGB值
     */
    public static int darkenColor(int color) {
        // Each RGB channel is scaled by 0.9 and floored. For example 0xFFFF6400 gives red 255 →
        // 229, green 100 → 90 and blue 0 → 0, so the result is Color.rgb(229, 90, 0). The floor
        // makes every nonzero channel drop by at least one, and Color.rgb makes the result fully
        // opaque.
        final double FACTOR = 0.9;
        int a = color >> 24;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;

        //Floor
        r = (int) Math.floor(r * FACTOR);
        g = (int) Math.floor(g * FACTOR);
        b = (int) Math.floor(b * FACTOR);

        return Color.rgb(r, g, b);
    }

}
