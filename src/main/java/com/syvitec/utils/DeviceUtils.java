package com.syvitec.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Facts about the device and its Android build.
 */
public class DeviceUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemVersion() {
        return getOsVersion();
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return getModel();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    /**
     * One-line summary for the log: manufacturer, model, Android version, API level and screen.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: ").append(getManufacturer())
                .append(", Model: ").append(getModel())
                .append(", Product: ").append(getProduct())
                .append(", OSVersion: ").append(getOsVersion())
                .append(", APILevel: ").append(getApiLevel());
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            sb.append(", Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append(" @").append(metrics.densityDpi).append("dpi");
        }
        return sb.toString();
    }
}
