package com.renlelia.gzb.thread;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.renlelia.gzb.thread.core.Request2;
import com.renlelia.gzb.thread.core.RequestManager;
import com.renlelia.gzb.thread.lifecycle.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point for background work bound to an Activity:
 * {@code RequestHelper.with(activity).load(name, task).into(target)}.
 *
 * <p>Each Activity gets one {@link RequestManager}, kept in a retained {@link LifecycleFragment}
 * so that its requests end with the Activity.
 */
public final class RequestHelper {
    private static final String FRAGMENT_TAG = "com.renlelia.gzb.thread.RequestHelper";

    /** Fragments added but not yet found by tag (the transaction runs later). */
    private static final Map<FragmentManager, LifecycleFragment> PENDING = new HashMap<>();
    /** The request currently showing in each view. */
    private static final Map<View, WeakReference<Request2<?>>> VIEW_REQUESTS = new WeakHashMap<>();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static RequestManager applicationManager;

    private RequestHelper() {
    }

    /**
     * @return The {@link RequestManager} of the activity. Off the main thread, and for an
     * activity already destroyed, requests follow no lifecycle (the application's manager).
     */
    public static RequestManager with(FragmentActivity activity) {
        if (Looper.myLooper() != Looper.getMainLooper() || activity.isDestroyed()) {
            return applicationManager();
        }
        LifecycleFragment fragment = lifecycleFragment(activity.getSupportFragmentManager());
        RequestManager manager = fragment.getRequest();
        if (manager == null) {
            manager = new RequestManager(fragment.getRequestLifecycle());
            fragment.setRequest(manager);
        }
        return manager;
    }

    private static synchronized RequestManager applicationManager() {
        if (applicationManager == null) {
            applicationManager = new RequestManager(null);
        }
        return applicationManager;
    }

    private static LifecycleFragment lifecycleFragment(final FragmentManager fm) {
        LifecycleFragment fragment = (LifecycleFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PENDING.get(fm);
            if (fragment == null) {
                fragment = new LifecycleFragment();
                PENDING.put(fm, fragment);
                fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        PENDING.remove(fm);
                    }
                });
            }
        }
        return fragment;
    }

    /**
     * Makes {@code request} the one request of {@code view}; an earlier, different request of the
     * view is cleared.
     */
    public static void bindView(View view, Request2<?> request) {
        Request2<?> previous;
        synchronized (VIEW_REQUESTS) {
            previous = deref(VIEW_REQUESTS.put(view, new WeakReference<Request2<?>>(request)));
        }
        if (previous != null && previous != request) {
            previous.clear();
        }
    }

    /**
     * Clears the request of the view, if any: a running task no longer reaches the view.
     */
    public static void clearView(View view) {
        Request2<?> request;
        synchronized (VIEW_REQUESTS) {
            request = deref(VIEW_REQUESTS.remove(view));
        }
        if (request != null) {
            request.clear();
        }
    }

    private static Request2<?> deref(WeakReference<Request2<?>> ref) {
        return ref == null ? null : ref.get();
    }
}
