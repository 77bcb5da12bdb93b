/*
 * Declares what a page-facing script bridge may ask of its host: show or hide title-bar buttons
 * and menu items, set the title and bar colour, close the web app, and reach the host Activity or
 * Fragment, either of which may be null.
 */
package com.renlelia.gzb.browser;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public interface IJsApiHandler {

    void setBackButtonVisible(int visible);
    void setCloseButtonVisible(int visible);
    void setWebTitle(String title);
    void onCountOfMenuItemChange();
    void exitWebApp();
    void setMoreButtonVisible(int visible);
    void setBarColor(int color);
    void showBar(int show);
    void showCopyUrlMenuItem(boolean show);
    void showRefreshMenuItem(boolean show);
    void showShareMenuItem(boolean show);
    void showOpenWidthBrowserMenuItem(boolean show);
    @Nullable
    Activity activity();
    @Nullable
    Fragment fragment();
}
