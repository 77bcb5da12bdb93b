/*
 * Helper chosen on API 21 and above: apply() lets the window draw system bar backgrounds and then
 * asks the listener to fit the content view; it sets no color itself.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Android-5.0设置状态栏颜色
 */
class LollipopSystemBarHelper extends BaseSystemBarHelper {

    private SystemBarConfig mConfig;

    LollipopSystemBarHelper(Context context, Window window, SystemBarFitListener listener, SystemBarConfig config) {
        super(context, window, listener);
        mConfig = config;
    }

    @Override
    public SystemBarConfig getConfig() {
        return mConfig;
    }

    @Override
    public void apply() {
        // Needed before any setStatusBarColor call can take effect.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        SystemBarConfig config = getConfig();
        if (mListener != null && config != null) {
            mListener.fitContentViewInSystemBar(config);
        }
    }

}
