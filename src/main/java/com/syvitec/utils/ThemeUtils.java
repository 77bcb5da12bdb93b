/*
 * Reads values from the current theme or from styled attributes: dimensions in pixels, colors,
 * drawables, framework dimension resources by name, and an accent color. Each TypedArray it
 * obtains is recycled in a finally block so it goes back to the pool even if a read throws.
 */
package com.syvitec.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ThemeUtils {
    /**
     * @return the dimension of the given theme attribute, in pixels
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int getAttrDimension(Context context, @AttrRes int attr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final TypedValue value = new TypedValue();
            // resolveRefs is true, so references are followed to the final resource. Its
            // resourceId is then turned into a pixel size. Below API 14 the result is 0.
            context.getTheme().resolveAttribute(attr, value, true);
            return context.getResources().getDimensionPixelSize(value.resourceId);
        }

        return 0;
    }

    public static int getAttrColor(Context context, @AttrRes int attr, int defaultValue) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultValue);
        } finally {
            array.recycle();
        }
    }

    public static Drawable getAttrDrawable(Context context, AttributeSet attrs, @AttrRes int attr, int defStyleAttr, int defStyleRes, Drawable defaultValue) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] { attr }, defStyleAttr, defStyleRes);
        try {
            Drawable drawable = array.getDrawable(0);

            // defaultValue is used only when no drawable was found. If both are null, null is
            // returned.
            if (drawable == null && defaultValue != null) {
                return defaultValue;
            }

            return drawable;
        } finally {
            array.recycle();
        }
    }

    public static int getDimensionByName(Context context, String name) {
        // Only the framework "android" package is searched. getIdentifier gives 0 for an unknown
        // name, so the method returns 0 then.
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");

        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * Use this when you do not care if the theme is "Holo" or "Material"
     * @param context Context
     * @param attr not used
     * @param colorRes the fallback color resource
     * @return A color based on whichever theme is used
     */
    @ColorInt
    @SuppressWarnings("deprecation")
    public static int getAccentColor(Context context, @AttrRes int attr, @ColorRes int colorRes) {
        // The attr parameter is not read. The AppCompat colorAccent is resolved first, with
        // colorRes as the fallback. On Lollipop and later the platform colorAccent overrides it
        // and falls back to that first result.
        int resolved =  getAttrColor(context, R.attr.colorAccent, context.getResources().getColor(colorRes));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resolved = getAttrColor(context, android.R.attr.colorAccent, resolved);
        }
        return resolved;
    }
}
