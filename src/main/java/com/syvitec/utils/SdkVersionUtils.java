package com.syvitec.utils;

import android.os.Build;

/**
 * Checks on the Android version the app runs on.
 */
public class SdkVersionUtils {

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
