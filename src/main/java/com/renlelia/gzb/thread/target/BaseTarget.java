/*
 * Gives Target implementations storage for a name and the current Request2, plus empty result and
 * lifecycle callbacks, so a subclass overrides only the events it needs. Target extends
 * ILifecycleListener, so an instance can be added to a LifecycleRegistry; it receives onStart,
 * onStop and onDestroy, which do nothing unless overridden.
 */
package com.renlelia.gzb.thread.target;

import android.support.annotation.Nullable;

import com.renlelia.gzb.thread.core.Request2;

/**
 * Base implementation for target.
 *
 */
public abstract class BaseTarget<RESOURCE> implements Target<RESOURCE> {
    private String mName;
    private Request2 mRequest;

    @Override
    public void setName(@Nullable String name) {
        mName = name;
    }

    @Override
    @Nullable
    public String getName() {
        return mName;
    }

    @Override
    public void setRequest(Request2 request) {
        mRequest = request;
    }

    @Override
    @Nullable
    public Request2 getRequest() {
        return mRequest;
    }

    @Override
    public void onFinished(RESOURCE resource) {

    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onCleared() {

    }

    /**
     * Called when the observed lifecycle has started.
     */
    @Override
    public void onStart() {

    }

    /**
     * Called when the observed lifecycle has stopped.
     */
    @Override
    public void onStop() {

    }

    /**
     * Called when the observed lifecycle has been destroyed.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public String toString() {
        // Only the name is printed and the request is left out; a null name appears as the text
        // null.
        return "BaseTarget{" +
                "name='" + mName + '\'' +
                '}';
    }
}
