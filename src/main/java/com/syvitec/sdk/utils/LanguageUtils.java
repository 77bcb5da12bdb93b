/*
 * Picks one of three caller-supplied texts (Simplified Chinese, Traditional Chinese, US English)
 * for the device locale, and reads string resources under a chosen locale. getMatchedLanguageText
 * narrows the device locale with getSuitableLocale and maps its toString form through getLanguage.
 * It then falls back to the general-config default language, and finally to the Simplified Chinese
 * text. getStringByLocale gets the package Resources, sets its locale in updateResource, then
 * reads the string; any lookup failure yields an empty string.
 */
package com.syvitec.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Locale;

public class LanguageUtils {


    /**
     * Only the exact strings zh_CN, zh_TW and en_US select a text; empty, null or any other value,
     * including hyphenated zh-CN, gives an empty string.
     */
    public static String getLanguage(String localeStr, String localeCN, String localeUS, String localeTW) {

        String returnString = "";
        if (TextUtils.isEmpty(localeStr)) {
            returnString = "";
        } else if (localeStr.equals("zh_CN")) {
            returnString = localeCN;
        } else if (localeStr.equals("zh_TW")) {
            returnString = localeTW;
        } else if (localeStr.equals("en_US")) {
            returnString = localeUS;
        } else {
            returnString = "";
        }
        return returnString;
    }

    public static String getMatchedLanguageText(Context ctx, String localeCN, String localeUS, String localeTW) {
        String returnString = "";
        // getSuitableLocale only returns locales whose toString is zh_CN, zh_TW or en_US, so the
        // first lookup is empty only when the matching argument itself is empty.
        Locale locale = getSuitableLocale(ctx);
        String localeStr = locale.toString();

        returnString = getLanguage(localeStr, localeCN, localeUS, localeTW);
        if (TextUtils.isEmpty(returnString)) {
            // fall back to the platform default language
            String defaultLocale = SharePreHelper.getGeneralConfig(ctx, "platform.default.lang", "zh-CN");
            // The default value uses a hyphen (zh-CN) while getLanguage compares underscore forms,
            // so hyphens are converted first.
            defaultLocale = defaultLocale.replace("-","_");
            returnString = getLanguage(defaultLocale, localeCN, localeUS, localeTW);
        }
        if (TextUtils.isEmpty(returnString)) {
            returnString = localeCN;
        }
        return returnString;
    }

    /**
     * return zh-CN zh-TW en-US
     */
    public static Locale getSuitableLocale(Context ctx) {
        Locale locale = ctx.getApplicationContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        if (language.equals("zh")) {
            // Chinese with a tw, mo or hk region maps to Traditional, e.g. zh_HK gives zh_TW;
            // zh_SG or bare zh gives zh_CN.
            if (country.equals("tw") || country.equals("mo") || country.equals("hk")) {
                return Locale.TRADITIONAL_CHINESE;
            } else {
                return Locale.SIMPLIFIED_CHINESE;
            }
        } else if (language.equals("en")) {
            return Locale.US;
        } else {
            // Other languages, e.g. ja_JP, fall back to Simplified Chinese.
            return Locale.SIMPLIFIED_CHINESE;
        }
    }


    /**
     * 获取指定语言环境string
     * @param context
     * @param resId
     * @param language zh en
     * @param country TW US CN
     * @return
     */
    public static String getStringByLocale(final Context context, final int resId, String language, String country) {
        // The resources come from this context's own package, read under the requested locale
        // rather than the device one.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        Resources resources = getApplicationResource(packageManager, context.getPackageName(),
                new Locale(language, country));
        String value = "";
        if (resources == null) {
            value = "";
        } else {
            try {
                value = resources.getString(resId);
            } catch (Exception e) {

            }
        }
        return value;
    }


    private static Resources getApplicationResource(PackageManager manager, String pkg, Locale locale) {
        Resources resources = null;
        try {
            resources = manager.getResourcesForApplication(pkg);
            updateResource(resources, locale);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return resources;
    }

    private static void updateResource(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, null);
    }

}
