/*
 * Answers API level questions from a level parsed once, in the static initializer, from
 * Build.VERSION.SDK; each method compares that cached value against a Build.VERSION_CODES
 * constant.
 */
package com.syvitec.utils;

import android.os.Build;

/**
 * util to get android platform version.
 */
public class SdkVersion {

    /**
     * Written only by the static block at the end, which class initialization runs before any of
     * these methods can be called.
     */
    private static final int apiLevel;

    public static boolean isAtLeastApi11() {
        return apiLevel >= Build.VERSION_CODES.HONEYCOMB;
    }
    public static boolean isAtLeastApi13() {
        return apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }
    public static boolean isAtLeastApi15() {
        return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }
    public static boolean isAtLeastApi16() {
        return apiLevel >= Build.VERSION_CODES.JELLY_BEAN;
    }
    public static boolean isAtLeastApi17() {
        return apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    public static boolean isAtLeastApi19() {
        return apiLevel >= Build.VERSION_CODES.KITKAT;
    }
    public static boolean isAtLeastApi21() {
        return apiLevel >= Build.VERSION_CODES.LOLLIPOP;
    }
    /**
     * The exact complement of isAtLeastApi11.
     */
    public static boolean isBelowApi11() {
        return apiLevel < Build.VERSION_CODES.HONEYCOMB;
    }
    /**
     * View.callOnClick exists from API 15 (ICE_CREAM_SANDWICH_MR1).
     */
    public static boolean hasIceCreamSandwichMr1() {
        // Same test as isAtLeastApi15.
        return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }
    /**
     * Video recording (RecordVideoActivity) records through the camera2 API, which exists from
     * API 21.
     */
    public static boolean isVideoRecordSupported() {
        return isAtLeastApi21();
    }

    static {
        // With Integer.MAX_VALUE as the fallback, a failed parse makes every isAtLeast check and
        // isVideoRecordSupported true, and isBelowApi11 false.
        int version = Integer.MAX_VALUE;
        try {
            // Build.VERSION.SDK is the level as a string, e.g. "21" parses to 21.
            version = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            // unparsable version: keep the default
        }
        apiLevel = version;
    }
}
