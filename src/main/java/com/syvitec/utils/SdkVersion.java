package com.syvitec.utils;

import android.os.Build;

/**
 * util to get android platform version.
 */
public class SdkVersion {

    /**
     * Parsed once at class load; all checks read this value.
     */
    private static final int apiLevel;

    public static boolean isAtLeastApi11() {
        return apiLevel >= 11;
    }
    public static boolean isAtLeastApi13() {
        return apiLevel >= 13;
    }
    public static boolean isAtLeastApi15() {
        return apiLevel >= 15;
    }
    public static boolean isAtLeastApi16() {
        return apiLevel >= 16;
    }
    public static boolean isAtLeastApi17() {
        return apiLevel >= 17;
    }
    public static boolean isAtLeastApi19() {
        return apiLevel >= 19;
    }
    public static boolean isAtLeastApi21() {
        return apiLevel >= 21;
    }
    public static boolean isBelowApi11() {
        return apiLevel < 11;
    }
    /**
     * View.callOnClick exists from API 15 (ICE_CREAM_SANDWICH_MR1).
     */
    public static boolean hasIceCreamSandwichMr1() {
        return apiLevel >= 15;
    }
    /**
     * Video recording (RecordVideoActivity) records through the camera2 API, which exists from
     * API 21.
     */
    public static boolean isVideoRecordSupported() {
        return isAtLeastApi21();
    }

    static {
        // If SDK cannot be parsed, every isAtLeast check returns true and isBelowApi11 returns
        // false.
        int version = Integer.MAX_VALUE;
        try {
            // Reads the string SDK field and parses it, so a non-numeric value falls back to the
            // default.
            version = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            // unparsable version: keep the default
        }
        apiLevel = version;
    }
}
