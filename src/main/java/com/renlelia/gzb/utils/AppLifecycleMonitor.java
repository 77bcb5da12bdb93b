/*
 * Tracks whether any of the application's activities is started and reports foreground or
 * background to a listener. The constructor stores the application in a static field and registers
 * this object for activity lifecycle callbacks. onActivityStarted and onActivityStopped move a
 * counter of started activities, and after each change triggerEvents calls the listener. Because
 * it calls the listener on every start and stop, not only on transitions, onForeground can arrive
 * several times in a row.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renlelia.gzb.listener.IAppLifecycleEventListener;

public class AppLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    private static String TAG = AppLifecycleMonitor.class.getSimpleName();

    private static Application app;

    private IAppLifecycleEventListener listener;

    /**
     * Activities between onStart and onStop; any value below 1 counts as background.
     */
    private int appCount = 0;

    public AppLifecycleMonitor(Application application, IAppLifecycleEventListener listener) {
        app = application;
        this.listener = listener;
        registerAppLifecycleCallbacks();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        appCount++;
        triggerEvents();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        appCount--;
        triggerEvents();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void triggerEvents() {
        // Example: A starts (1, foreground); opening B starts B (2, foreground) and stops A (1,
        // foreground again); stopping B leaves 0 and gives onBackground.
        if (appCount < 1) {
            listener.onBackground();
        } else {
            listener.onForeground();
        }
    }

    private void registerAppLifecycleCallbacks() {
        if (null != app) {
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    private void unRegisterAppLifecycleCallbacks() {
        if (null != app) {
            app.unregisterActivityLifecycleCallbacks(this);
        }

    }
}
