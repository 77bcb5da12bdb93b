/*
 * Button whose background is a StateListDrawable of three filled rounded rectangles, one each for
 * the normal, focused and pressed states. The colors and corner radius come from XML attributes
 * when present. Otherwise the colors fall back to the configured theme color, and the focused and
 * pressed states use a darkened copy of it. Every setter stores its value and then rebuilds the
 * whole background through updateBackground, so a change shows at once.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.widget.Button;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;

public class GzbColorButton extends Button {

    private Context context;
    private float roundRect;
    private int normalColor;
    private int focusedColor;
    private int pressedColor;

    /**
     * A radius of 0 gives square corners when the attribute is absent.
     */
    private float defaultRoundRect = 0;
    private int themeColor;
    private int defaultFocusedColor;
    private int defaultPressedColor;
    private int fallbackColor = Color.WHITE;
    private float fallbackRadius = 20;



    public GzbColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        themeColor = GzbConfiguration.getThemeColor(context);
        // Both the focused and pressed defaults are the same darkened theme color, so those states
        // look alike unless one is set.
        defaultFocusedColor = darken(themeColor);
        defaultPressedColor = darken(themeColor);
        // Without attrs, the state colors take the theme defaults above and the radius
        // stays 0.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GzbColorButton);
            // The radius is read as a plain float and passed straight to RoundRectShape as pixels,
            // without dp conversion.
            roundRect = a.getFloat(R.styleable.GzbColorButton_color_btn_rect, defaultRoundRect);
            this.normalColor = a.getColor(R.styleable.GzbColorButton_color_btn_state_normal, themeColor);
            this.focusedColor = a.getColor(R.styleable.GzbColorButton_color_btn_state_focused, defaultFocusedColor);
            this.pressedColor = a.getColor(R.styleable.GzbColorButton_color_btn_state_pressed, defaultPressedColor);
            // The TypedArray must be recycled once every value has been read from it.
            a.recycle();
        } else {
            this.normalColor = themeColor;
            this.focusedColor = defaultFocusedColor;
            this.pressedColor = defaultPressedColor;
        }
        // The background is built here once, and each setter builds it again.
        updateBackground();
    }

    public GzbColorButton(Context context) {
        // Passing null attrs sends construction through the else branch, so all three colors come
        // from the theme.
        this(context, null);
    }

    public GzbColorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void updateBackground() {
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // repeating one value gives uniform corners.
        float[] radius = new float[] {roundRect, roundRect, roundRect,
            roundRect, roundRect, roundRect, roundRect, roundRect};
        ShapeDrawable normal = new ShapeDrawable(new RoundRectShape(radius, null, null));
        normal.getPaint().setColor(normalColor);
        normal.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable pressed = new ShapeDrawable(new RoundRectShape(radius, null, null));
        pressed.getPaint().setColor(pressedColor);
        pressed.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable focused = new ShapeDrawable(new RoundRectShape(radius, null, null));
        focused.getPaint().setColor(focusedColor);
        focused.getPaint().setStyle(Paint.Style.FILL);

        // 创建状态选择器
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, in the order added, so
        // focused wins over pressed when both hold.
        sld.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
        sld.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
        // An empty state set matches any state, so it must be added last or it would hide the
        // other entries.
        sld.addState(new int[]{}, normal);
        // setBackground exists only from API 16; older versions use setBackgroundDrawable instead.
        if (SdkVersion.isAtLeastApi16()) {
            setBackground(sld);
        } else {
            setBackgroundDrawable(sld);
        }
    }

    public void setRoundRect(float roundRect) {
        this.roundRect = roundRect;
        updateBackground();
    }

    public void setStateNormalColor(@ColorInt int color) {
        this.normalColor = color;
        updateBackground();
    }

    public void setStateNormaledColorRes(@ColorRes int colorRes) {
        // The color resource is resolved to an ARGB int before the background is rebuilt.
        this.normalColor = getResources().getColor(colorRes);
        updateBackground();
    }

    public void setStatePressedColor(@ColorInt int color) {
        this.pressedColor = color;
        updateBackground();
    }

    public void setStatePressedColorRes(@ColorRes int colorRes) {
        this.pressedColor = getResources().getColor(colorRes);
        updateBackground();
    }

    public void setStateFocusedColor(@ColorInt int color) {
        this.focusedColor = color;
        updateBackground();
    }

    public void setStateFocusedColorRes(@ColorRes int colorRes) {
        this.focusedColor = getResources().getColor(colorRes);
        updateBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 将颜色值变暗
     * @param color 要处理的颜色RGB值
     * @return 返回变暗之后的颜色值
     */
    public static int darken(int color) {
        // Each 8-bit channel is scaled by 0.9 and floored, e.g. 0x3366CC becomes red 45, green 91
        // and blue 183. Color.rgb sets alpha to 255, so the result is always opaque whatever alpha
        // the input had.
        int red = (int) Math.floor(((color >> 16) & 0xFF) * 0.9);
        int green = (int) Math.floor(((color >> 8) & 0xFF) * 0.9);
        int blue = (int) Math.floor((color & 0xFF) * 0.9);
        return Color.rgb(red, green, blue);
    }

}
