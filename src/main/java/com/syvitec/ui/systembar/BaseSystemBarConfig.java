/*
 * Shared base for status bar configurations: it holds the context and window that subclasses act
 * on, reads the action bar and status bar heights once when built, and takes the tint color from
 * the theme.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.view.Window;

import com.syvitec.ui.R;
import com.syvitec.utils.ThemeUtils;

abstract class BaseSystemBarConfig extends SystemBarConfig {

    final Context context;
    final Window window;

    private final int actionBarHeight;
    private final int statusBarHeight;

    BaseSystemBarConfig(Context context, Window window) {
        this.context = context;
        this.window = window;
        this.actionBarHeight = getActionBarHeight(context);
        this.statusBarHeight = getStatusBarHeight(context);
    }

    @Override
    public final int getTintColor() {
        int defTintColor = context.getResources().getColor(R.color.colorPrimaryDark);
        // The resource color is passed to the theme lookup as its default.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimaryDark, defTintColor);
    }
}
