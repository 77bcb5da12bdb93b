package com.syvitec.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks for collections, maps, arrays and text, plus the manifest check that tells whether
 * a service is declared.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when the app's manifest declares the given service class, enabled or not.
     */
    public static boolean isServiceDeclared(Context context, Class<? extends Service> serviceClass) {
        if (context == null || serviceClass == null) {
            return false;
        }
        try {
            ComponentName component = new ComponentName(context, serviceClass);
            context.getPackageManager().getServiceInfo(component,
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
