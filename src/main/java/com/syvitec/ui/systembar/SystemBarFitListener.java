/*
 * Callback that the API 19+ helpers invoke from apply() with their configuration.
 */
package com.syvitec.ui.systembar;

import android.support.annotation.NonNull;

public interface SystemBarFitListener {

    /**
     * 实现状态栏高度适配机制
     */
    void fitContentViewInSystemBar(@NonNull SystemBarConfig config);
}
