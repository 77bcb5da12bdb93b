/*
 * Exposes the Tray library's content provider; onCreate only defers to the superclass.
 */
package com.syvitec.sdk.preference;

import net.grandcentrix.tray.provider.TrayContentProvider;

public class GzbPreferenceProvider extends TrayContentProvider {
    private static final String TAG = "GzbPreferenceProvider";
    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
}
