/*
 * A Button whose background is tinted with a three-state color list. The focused, pressed and
 * normal colors come from styled attributes; focused and pressed default to the theme's
 * colorPrimary (or red), and normal defaults to gray. Construction builds the list with
 * createColorStateList and stores it through setBackgroundTintListCompat, which tints whatever
 * background is already set. setBackgroundDrawable then tints any background assigned later with
 * the same list.
 */
package com.renlelia.gzb.view.theme;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ThemeUtils;

public class GzbTintStateListButton extends Button {

    public static final int[] EMPTY_STATE_SET = View.EMPTY_STATE_SET;
    public static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};

    public static final int[] FOCUSED_STATE_SET = View.FOCUSED_STATE_SET;

    private ColorStateList tintList;


    public GzbTintStateListButton(Context context) {
        // Chains to the two-argument form with null attrs, which supplies the platform buttonStyle
        // as the default style, so every constructor path ends in initAttributes.
        this(context, null);
    }

    public GzbTintStateListButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public GzbTintStateListButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GzbTintStateListButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int defaultPressed = ThemeUtils.getAttrColor(context, R.attr.colorPrimary, Color.RED);
        final int defaultFocused = defaultPressed;
        final int defaultNormal = Color.GRAY;
        int normal = defaultNormal, pressed = defaultPressed, focused = defaultFocused;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GzbTintStateListButton, defStyleAttr, defStyleRes);
        // If reading a color throws, the error is logged and any color not yet read keeps its
        // default; the finally block recycles the array in both cases.
        try {
            normal = a.getColor(R.styleable.GzbTintStateListButton_color_state_normal, defaultNormal);
            pressed = a.getColor(R.styleable.GzbTintStateListButton_color_state_pressed, defaultPressed);
            focused = a.getColor(R.styleable.GzbTintStateListButton_color_state_focused, defaultFocused);
        } catch (Throwable e) {
            Logger.e("GzbColorButton", "#init", e);
        } finally {
            a.recycle();
        }

        setBackgroundTintListCompat(createColorStateList(normal, pressed, focused));
    }

    public static ColorStateList createColorStateList(@ColorInt int normal, @ColorInt int pressed,
                                                           @ColorInt int focused) {
        // ColorStateList returns the color of the first entry whose state set matches, so order
        // matters: a view that is both focused and pressed shows the focused color.
        // EMPTY_STATE_SET matches any state, so it must stay last as the normal fallback.
        int[][] states = new int[3][];
        int[] colors = new int[3];
        int i = 0;
        states[i] = FOCUSED_STATE_SET;
        colors[i] = focused;
        i++;
        states[i] = PRESSED_STATE_SET;
        colors[i] = pressed;
        i++;
        states[i] = EMPTY_STATE_SET;
        colors[i] = normal;
        i++;
        return new ColorStateList(states, colors);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        if(drawable != null) {
            // Unwrapping first keeps an already wrapped drawable from being wrapped a second time.
            drawable = DrawableCompat.wrap(DrawableCompat.unwrap(drawable));

            if(tintList != null) {
                DrawableCompat.setTintList(drawable, tintList);
            }
        }

        super.setBackgroundDrawable(drawable);
    }

    public void setBackgroundTintListCompat(ColorStateList tintList) {
        if(this.tintList != tintList) {
            this.tintList = tintList;

            // Mutating before tinting gives this view its own drawable state, so the tint does not
            // reach other views sharing the same background resource; the identity check above
            // skips this when the same list instance is passed again.
            if(super.getBackground() != null) {
                final Drawable drawable = DrawableCompat.wrap(super.getBackground().mutate());
                DrawableCompat.setTintList(drawable, tintList);
                super.setBackgroundDrawable(drawable);
            }
        }
    }

}
