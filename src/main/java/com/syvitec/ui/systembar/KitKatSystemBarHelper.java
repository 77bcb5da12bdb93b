/*
 * Helper chosen on API 19 and 20: apply() writes the configuration's theme tint color back through
 * setTintColor, then asks the listener to fit the content view.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.view.Window;

/**
 * Android-4.4设置状态栏颜色
 */
class KitKatSystemBarHelper extends BaseSystemBarHelper {

    private SystemBarConfig mConfig;

    KitKatSystemBarHelper(Context context, Window window, SystemBarFitListener listener, SystemBarConfig config) {
        super(context, window, listener);
        mConfig = config;
    }

    @Override
    public SystemBarConfig getConfig() {
        return mConfig;
    }

    @Override
    public void apply() {
        SystemBarConfig config = getConfig();
        config.setTintColor(config.getTintColor());
        if (mListener != null && config != null) {
            mListener.fitContentViewInSystemBar(config);
        }
    }
}
