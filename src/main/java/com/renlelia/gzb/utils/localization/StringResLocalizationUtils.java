package com.renlelia.gzb.utils.localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Locale;

/**
 * Applies the language the user picked in the app (kept by SharePreHelper) to the app's string
 * resources, whatever the system language is.
 */
public final class StringResLocalizationUtils {

    private StringResLocalizationUtils() {
    }

    /**
     * The language chosen in the app (Chinese, China when none was chosen).
     */
    public static Locale getCurrentLocale(Context context) {
        return SharePreHelper.getLanguageFromPreference(context);
    }

    /**
     * The context an activity should be based on, so that its resources use the chosen language.
     */
    public static Context attachBaseContext(Context base) {
        if (base == null) {
            return null;
        }
        Locale locale = getCurrentLocale(base);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return createLocalizedContext(base, locale);
        }
        updateResources(base.getResources(), locale);
        return base;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Context createLocalizedContext(Context base, Locale locale) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Sets the chosen language on the context's resources and on the application's.
     */
    public static void loadLanguage(Context context) {
        if (context == null) {
            return;
        }
        Locale locale = getCurrentLocale(context);
        updateResources(context.getResources(), locale);
        Context app = context.getApplicationContext();
        if (app != null && app != context) {
            updateResources(app.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        if (locale.equals(configuration.locale)) {
            return;
        }
        configuration.locale = locale;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, metrics);
    }
}
