package com.syvitec.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's &lt;meta-data&gt; entries from the manifest.
 */
public class ManifestUtils {

    /**
     * The value of a meta-data entry as text, or null when the entry is absent. Numbers and
     * booleans given with android:value are returned in their text form.
     */
    public static String getMetaString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || !metaData.containsKey(key)) {
            return null;
        }
        Object value = metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The resource id of a meta-data entry declared with android:resource, or -1 when the entry
     * is absent.
     */
    public static int getResourceId(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || !metaData.containsKey(key)) {
            return -1;
        }
        Object value = metaData.get(key);
        return value instanceof Integer ? (Integer) value : -1;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
