package com.renlelia.gzb.photo_shop_lib.utils;

import android.content.Context;

/**
 * dp and px conversions of the photo editor.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * dp to px, rounded: 20dp at density 2.0 gives 40px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px to dp, rounded.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
