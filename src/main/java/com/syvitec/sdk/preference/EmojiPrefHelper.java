/*
 * Static helpers that read and write emoji settings in the private SharedPreferences file
 * "global_emoji". These settings are pull flags, package and favorites versions, and package
 * download URLs. Global entries use fixed keys, and per-package entries use keys of the form
 * pkgName_category_suffix. Every write goes through apply(), so it is visible in memory at once
 * and saved to disk asynchronously. clear() wipes the whole file, including per-package keys.
 */
package com.syvitec.sdk.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *  表情相关的偏好设置
 */
public class EmojiPrefHelper {

    /**
     * Every method opens this same preferences file, so all keys share one namespace.
     */
    private static final String GLOBAL_CONFIG = "global_emoji";

    /***************************************************************************
     *  @解析在线表情
     **************************************************************************/

    /**
     * 保存是否需要更新默认的表情包
     */
    public static void saveNeedToPullPkg(Context context, boolean isNeed) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // apply() returns without waiting for the disk write. A getNeedToPullPkg call afterwards
        // in the same process still sees the new value.
        sp.edit().putBoolean("global_pkg_pull", isNeed).apply();
    }

    /**
     * 获取是否需要更新默认的表情包
     */
    public static boolean getNeedToPullPkg(Context context) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Returns false when nothing was saved or after clear().
        return sp.getBoolean("global_pkg_pull", false);
    }

    /**
     * 保存是否需要更新默认的Favorites
     */
    public static void saveNeedToPullFavorites(Context context, boolean isNeed) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        sp.edit().putBoolean("global_favorites_pull", isNeed).apply();
    }

    /**
     * 获取是否需要更新默认的Favorites
     */
    public static boolean getNeedToPullFavorites(Context context) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        return sp.getBoolean("global_favorites_pull", false);
    }

    /**
     * 保存默认表情包的version
     */
    public static void saveGlobalPkgVersion(Context context, long value) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        sp.edit().putLong("global_pkg_version", value).apply();
    }

    /**
     * 获取默认表情包的version
     */
    public static long getGlobalPkgVersion(Context context) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Returns 0 when no global package version has been saved.
        return sp.getLong("global_pkg_version", 0L);
    }

    /**
     * 保存表情包的version
     */
    public static void savePkgVersion(Context context, String pkgName, String category, long value) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Key example: pkgName "smile" and category "emoji" give "smile_emoji_version". A null
        // pkgName or category becomes the text "null" inside the key.
        sp.edit().putLong(pkgName + '_' + category + '_' + "version", value).apply();
    }

    /**
     * 删除表情包的version
     */
    public static void removePkgVersion(Context context, String pkgName, String category) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Removes only the version entry. The download URL saved under the same prefix stays.
        sp.edit().remove(pkgName + '_' + category + '_' + "version").apply();
    }

    /**
     * 获取表情包的version
     */
    public static long getPkgVersion(Context context, String pkgName, String category) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Long.MIN_VALUE marks "never saved", which keeps it apart from a stored version of 0. Any
        // real saved version compares as larger.
        return sp.getLong(pkgName + '_' + category + '_' + "version", Long.MIN_VALUE);
    }

    /**
     * 保存表情包的下载地址
     */
    public static void savePkgDownloadUrl(Context context, String pkgName, String category, String downloadUrl) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        sp.edit().putString(pkgName + '_' + category + '_' + "download_url", downloadUrl).apply();
    }

    /**
     * 获取表情包的下载地址
     */
    public static String getPkgDownloadUrl(Context context,String pkgName,String category) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Returns an empty string when no URL has been saved for this package and category.
        return sp.getString(pkgName + '_' + category + '_' + "download_url", "");
    }

    /**
     * 保存默认的Favorites的version
     */
    public static void saveGlobalFavoritesVersion(Context context, int value) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Stored as an int, unlike the long package versions. Reading this key with getLong would
        // throw ClassCastException.
        sp.edit().putInt("global_favorites_version", value).apply();
    }

    /**
     * 获取默认Favorites的version
     */
    public static int getGlobalFavoritesVersion(Context context) {

        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Returns 0 when no favorites version has been saved.
        return sp.getInt("global_favorites_version", 0);
    }

    /***************************************************************************
     *  @解析在线表情
     **************************************************************************/
    public static void clear(Context context){
        SharedPreferences sp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        // Clears every entry in "global_emoji", both global and per-package.
        sp.edit().clear().apply();
    }
}
