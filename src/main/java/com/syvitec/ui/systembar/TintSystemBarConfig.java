/*
 * Configuration used on API 19 and 20, and on API 21+ for one device brand, that colors the status
 * bar through a SystemBarTintManager instead of the window. The constructor sets the translucency
 * flags before creating the manager and enables tinting of both bars; the factory always passes
 * status on and navigation off.
 */
package com.syvitec.ui.systembar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * System bar configuration that tints the bars through {@link SystemBarTintManager}.
 */
class TintSystemBarConfig extends BaseSystemBarConfig {

    /**
     * Stays null when the context is not an Activity.
     */
    private SystemBarTintManager tintManager;

    TintSystemBarConfig(Context context, Window window, boolean statusBarTint, boolean navigationBarTint) {
        super(context, window);

        if (context instanceof Activity) {
            // The flags go on first because the tint manager reads the window's translucent status
            // flag when it is constructed.
            setTranslucentStatus(statusBarTint);
            setTranslucentNavigation(navigationBarTint);
            tintManager = new SystemBarTintManager((Activity) context);
            tintManager.setStatusBarTintEnabled(true); // 设置状态栏颜色
            tintManager.setNavigationBarTintEnabled(true); // 设置导航栏颜色
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        if (on) {
            // FLAG_TRANSLUCENT_STATUS lets content draw under the status bar, where the tint
            // manager's view sits.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置透明导航栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentNavigation(boolean on) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void setTintColor(@ColorInt int color) {
        // Only the status bar gets a color; the navigation bar tint is enabled but never colored
        // here.
        tintManager.setStatusBarTintColor(color);
    }
}
