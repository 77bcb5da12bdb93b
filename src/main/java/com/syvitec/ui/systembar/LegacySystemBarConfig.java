/*
 * Configuration used below API 19, where the window offers no status bar color: setting a tint
 * only logs an error, while the theme tint color still comes from the base class.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.Log;
import android.view.Window;

/**
 * System bar configuration for devices below Api-19.
 */
class LegacySystemBarConfig extends BaseSystemBarConfig {
    public static final String TAG2 = LegacySystemBarConfig.class.getSimpleName();

    LegacySystemBarConfig(Context context, Window window) {
        super(context, window);
    }


    @Override
    public void setTintColor(@ColorInt int color) {
        Log.e(TAG2, "below Api-19 is not support setStatusBarColor.");
    }
}
