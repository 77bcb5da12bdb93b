/*
 * Bridges a host fragment's lifecycle to a LifecycleRegistry. onStart, onStop and onDestroy each
 * call the superclass first and then pass the event to every listener in the registry. The
 * fragment keeps its instance across configuration changes, so the registry and any RequestManager
 * stored through setRequest survive an Activity recreation together.
 */
package com.renlelia.gzb.thread.lifecycle;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.syvitec.utils.Preconditions;
import com.renlelia.gzb.thread.core.RequestManager;

/**
 * A retained {@link Fragment} that forwards its lifecycle callbacks to a {@link LifecycleRegistry},
 * so that objects which cannot attach to an Activity/Fragment directly can observe its lifecycle.
 */
public class LifecycleFragment extends Fragment {

    /**
     * Set only from outside through setRequest and null until then, which is why the getter is
     * marked nullable.
     */
    @Nullable
    private RequestManager request;
    private final LifecycleRegistry lifecycle;

    public LifecycleFragment() {
        this(new LifecycleRegistry());
    }

    @SuppressLint("ValidFragment")
    public LifecycleFragment(LifecycleRegistry lifecycle) {
        // A null registry is rejected here, since every lifecycle callback dereferences it.
        Preconditions.checkNotNull(lifecycle);
        this.lifecycle = lifecycle;
    }

    /**
     * @return The internal {@link ILifecycle}.
     */
    public LifecycleRegistry getRequestLifecycle() {
        return lifecycle;
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycle.dispatchStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycle.dispatchStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycle.dispatchDestroy();
    }

    /**
     * Sets the {@link RequestManager}.
     *
     * @param requestReq The {@link RequestManager}.
     */
    public void setRequest(RequestManager requestReq) {
        request = requestReq;
    }

    @Nullable
    public RequestManager getRequest() {
        return request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same registry, listeners and request when the Activity
        // is recreated, instead of starting again with an empty registry from the no-arg
        // constructor.
        setRetainInstance(true);
    }
}
