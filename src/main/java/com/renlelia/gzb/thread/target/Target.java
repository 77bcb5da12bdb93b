package com.renlelia.gzb.thread.target;

import android.support.annotation.Nullable;

import com.renlelia.gzb.thread.core.Request2;
import com.renlelia.gzb.thread.lifecycle.ILifecycleListener;

/**
 * A lifecycle interface for represent lifecycle callbacks for the inherited target.
 *
 * @param <RESOURCE> The type of the resource that will be delivered to the target.
 */
public interface Target<RESOURCE> extends ILifecycleListener {

    /**
     * Set the name.
     *
     * @param name The name (or tag).
     */
    void setName(@Nullable String name);

    /**
     * Get the name.
     *
     * @return The name (or tag).
     */
    @Nullable
    String getName();

    /**
     * Set or update the request.
     *
     * @param request The request to track
     */
    void setRequest(@Nullable Request2 request);

    /**
     * Get the current {@link Request2} associated with this target.
     *
     * @return A request.
     */
    @Nullable
    Request2 getRequest();

    /**
     * Called with the result when the work has finished.
     */
    void onFinished(RESOURCE resource);

    /**
     * Called when the work has been canceled.
     */
    void onCanceled();

    /**
     * Called when the target has been cleared.
     */
    void onCleared();
}
