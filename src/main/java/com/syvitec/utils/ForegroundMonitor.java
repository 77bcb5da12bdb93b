package com.syvitec.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app as a whole moves between foreground and background, counting the
 * started activities of the process: the first start means foreground, the last stop means
 * background. Must be used from the main thread.
 */
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Handle returned by addListener; unsubscribe() removes the listener again.
     */
    public interface Subscription {
        void unsubscribe();
    }

    private static ForegroundMonitor sInstance;

    private final List<ForegroundListener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedCount = 0;
    private boolean mChangingConfigurations = false;

    private ForegroundMonitor() {
    }

    public static synchronized ForegroundMonitor getInstance(Application application) {
        if (sInstance == null) {
            sInstance = new ForegroundMonitor();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public Subscription addListener(final ForegroundListener listener) {
        mListeners.add(listener);
        return new Subscription() {
            @Override
            public void unsubscribe() {
                mListeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        boolean wasChangingConfigurations = mChangingConfigurations;
        mChangingConfigurations = false;
        if (mStartedCount == 1 && !wasChangingConfigurations) {
            for (ForegroundListener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedCount == 0) {
            return;
        }
        mStartedCount--;
        mChangingConfigurations = activity.isChangingConfigurations();
        // A configuration change stops and restarts the activity; it is not a move to background.
        if (mStartedCount == 0 && !mChangingConfigurations) {
            for (ForegroundListener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
