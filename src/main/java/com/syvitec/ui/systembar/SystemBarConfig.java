package com.syvitec.ui.systembar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;

import com.syvitec.utils.ThemeUtils;

import java.lang.reflect.Method;

/**
 * System bar configuration: bar dimensions and status bar tint color.
 */
public abstract class SystemBarConfig {
    public static final String TAG = SystemBarConfig.class.getSimpleName();

    /**
     * Stays null below API 19 or when the reflective read fails.
     */
    private static String mainKeysFlag;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // SystemProperties is hidden API, so it is reached by reflection; any failure is
                // swallowed and leaves the flag null.
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method systemPropertiesGet = systemProperties.getDeclaredMethod("get", String.class);
                systemPropertiesGet.setAccessible(true);
                mainKeysFlag = (String) systemPropertiesGet.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable ignored) {
                mainKeysFlag = null;
            }
        }
    }

    /**
     * Constructing a TintSystemBarConfig immediately changes window flags, so calling this has
     * side effects on the window.
     */
    static SystemBarConfig create(Context context, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Meizu devices on API 21+ get the KitKat-style tint config instead of
            // window.setStatusBarColor.
            if (Build.BRAND.equalsIgnoreCase("meizu")) {
                return new TintSystemBarConfig(context, window, true, false);
            } else {
                return new LollipopSystemBarConfig(context, window);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new TintSystemBarConfig(context, window, true, false);
        } else {
            return new LegacySystemBarConfig(context, window);
        }
    }
    /**
     * Return pixel-size of status bar (given window is not in fullscreen
     * mode).
     *
     * @return pixel-size of the status bar
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final int getStatusBarHeight(Context context) {
        // Looked up by framework resource name; the result depends on ThemeUtils when the name is
        // absent.
        return ThemeUtils.getDimensionByName(context, "status_bar_height");
    }

    /**
     * Return pixel-size of the Action Bar.
     *
     * @return pixel-size of the Action Bar
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final int getActionBarHeight(Context context) {
        return ThemeUtils.getAttrDimension(context, android.R.attr.actionBarSize);
    }

    /**
     * Return pixel-size of navigation bar, according to orientation.
     *
     * @return pixel-size of navigation bar, according to orientation
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final int getNavigationBarHeight(Context context) {
        // Returns the bar size even on devices with hardware keys; use getSoftNavigationBarHeight
        // for 0 in that case.
        Resources res = context.getResources();
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Any non-portrait orientation, including undefined or square, uses the landscape
            // dimension.
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                result = ThemeUtils.getDimensionByName(context, "navigation_bar_height");
            } else {
                result = ThemeUtils.getDimensionByName(context, "navigation_bar_height_landscape");
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final boolean hasSoftNavigationKeys(Context context) {
        boolean hasSoftwareKeys = true;
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Soft keys are assumed only when neither a permanent menu key nor a hardware back key
        // exists; either one means hardware keys.
        if (hasMenuKey == false && hasBackKey == false) {
            hasSoftwareKeys = true;
        } else {
            hasSoftwareKeys = false;
        }
        return hasSoftwareKeys;
    }

    /**
     * Return pixel-size of the soft navigation bar, or 0 if the device has hardware keys.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final int getSoftNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean hasSoftwareKeys = hasSoftNavigationKeys(context);
            // Result stays 0 when hardware keys are present or below API 14.
            if (hasSoftwareKeys == true) {
                if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    result = ThemeUtils.getDimensionByName(context, "navigation_bar_height");
                } else {
                    result = ThemeUtils.getDimensionByName(context, "navigation_bar_height_landscape");
                }
            }
        }
        return result;
    }



    SystemBarConfig() {
    }

    /**
     * Return color that will be used for a tint of the status bar.
     *
     * @return The color of tint applied to the status bar.
     */
    public abstract int getTintColor();

    public abstract void setTintColor(@ColorInt int color);

}
