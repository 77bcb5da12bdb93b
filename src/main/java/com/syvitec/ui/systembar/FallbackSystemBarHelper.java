/*
 * Helper chosen below API 19: it only hands back the configuration it was given, and apply()
 * neither touches the window nor calls the fit listener.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.view.Window;

/**
 * System bar helper for devices below Api-19; does nothing.
 */
class FallbackSystemBarHelper extends BaseSystemBarHelper {

    private SystemBarConfig mConfig;

    FallbackSystemBarHelper(Context context, Window window, SystemBarFitListener listener, SystemBarConfig config) {
        super(context, window, listener);
        mConfig = config;
    }

    @Override
    public SystemBarConfig getConfig() {
        return mConfig;
    }

    @Override
    public void apply() {

    }

}
