/*
 * Configuration for API 21 and above that colors the status bar by setting the window's status bar
 * color directly.
 */
package com.syvitec.ui.systembar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.Window;

/**
 * System bar configuration for devices with Api-21 and above.
 */
class LollipopSystemBarConfig extends BaseSystemBarConfig {

    LollipopSystemBarConfig(Context context, Window window) {
        super(context, window);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTintColor(@ColorInt int color) {
        // The color shows only while the window draws system bar backgrounds, which the Lollipop
        // helper enables.
        window.setStatusBarColor(color);
    }

}
