package com.syvitec;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvitec.utils.SdkVersion;

/**
 * Root of the app's activities (BaseActivity and SplashActivity). It gives the small helpers that
 * every screen uses: typed view lookup, the content root and the status bar colour.
 */
public abstract class GzbBaseActivity extends AppCompatActivity {

    /**
     * Finds a view of the content by id, typed by the caller; null when it is not there.
     */
    @SuppressWarnings("unchecked")
    public final <E extends View> E getViewById(int id) {
        return (E) findViewById(id);
    }

    /**
     * Finds a view below the given parent by id, typed by the caller; null when the parent is null
     * or holds no such view.
     */
    @SuppressWarnings("unchecked")
    public final <E extends View> E getViewById(View parent, int id) {
        if (parent == null) {
            return null;
        }
        return (E) parent.findViewById(id);
    }

    /**
     * The root that setContentView fills (android.R.id.content).
     */
    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Colours the status bar where the platform allows it (API 21 and above); older levels keep
     * the theme's bar.
     */
    public void setStatusBarColor(@ColorInt int color) {
        if (SdkVersion.isAtLeastApi21()) {
            setStatusBarColorApi21(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColorApi21(int color) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
