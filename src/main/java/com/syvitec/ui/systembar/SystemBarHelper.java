/*
 * Entry point for status bar tinting: create() picks a helper by API level, each built with a
 * matching configuration from SystemBarConfig.create, and callers use getConfig() for the tint
 * color and apply() to set up the window.
 */
package com.syvitec.ui.systembar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;

/**
 * 沉浸式状态栏
 */
public abstract class SystemBarHelper {
    public static final String TAG = SystemBarHelper.class.getSimpleName();

    /**
     * 工厂方法。
     */
    public static SystemBarHelper create(Activity activity, SystemBarFitListener listener) {
        // Uses the activity as context, so a TintSystemBarConfig built from it can create its tint
        // manager.
        return createHelper(activity, activity.getWindow(), listener);
    }

    /**
     * 根据当前Api，创建对应的BarHelper。
     */
    private static SystemBarHelper createHelper(Context context, Window window, SystemBarFitListener listener) {
        // API 21+ pairs the Lollipop helper with the Lollipop config, or the tint config for one
        // device brand; API 19–20 gets the tint config; older devices get the legacy one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopSystemBarHelper(context, window, listener, SystemBarConfig.create(context, window));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new KitKatSystemBarHelper(context, window, listener, SystemBarConfig.create(context, window));
        } else {
            return new FallbackSystemBarHelper(context, window, listener, SystemBarConfig.create(context, window));
        }
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    SystemBarHelper() {
    }

    /**
     * Returns the system bar configuration.
     *
     * @return the system bar configuration
     */
    public abstract SystemBarConfig getConfig();

    /**
     * Applies the system bar settings to the window.
     */
    public abstract void apply();
}
