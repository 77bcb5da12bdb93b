package com.syvitec.utils;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the app's live activities in creation order and the one resumed last. Activities report
 * themselves from their lifecycle methods; only weak references are held.
 */
public class ActivityLifecycleManager {

    private static ActivityLifecycleManager sInstance;

    private final LinkedList<WeakReference<Activity>> mActivities = new LinkedList<>();
    private WeakReference<Activity> mResumed;

    private ActivityLifecycleManager() {
    }

    public static synchronized ActivityLifecycleManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActivityLifecycleManager();
        }
        return sInstance;
    }

    public synchronized void onActivityCreated(Activity activity) {
        remove(activity);
        mActivities.add(new WeakReference<>(activity));
    }

    public synchronized void onActivityResumed(Activity activity) {
        mResumed = new WeakReference<>(activity);
    }

    public synchronized void onActivityDestroyed(Activity activity) {
        remove(activity);
        if (mResumed != null && mResumed.get() == activity) {
            mResumed = null;
        }
    }

    /**
     * The activity resumed last, or null when it has been destroyed.
     */
    public synchronized Activity getCurrentActivity() {
        return mResumed == null ? null : mResumed.get();
    }

    private void remove(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = mActivities.iterator(); it.hasNext(); ) {
            Activity item = it.next().get();
            if (item == null || item == activity) {
                it.remove();
            }
        }
    }
}
