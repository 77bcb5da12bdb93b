package com.renlelia.gzb.thread.lifecycle;

/**
 * The interface to represent Lifecycle.
 */
public interface ILifecycleListener {

    /**
     * Callback for when the observed {@link ILifecycle} has started,
     * see {@link ILifecycle#addListener(ILifecycleListener)}.
     *
     */
    void onStart();

    /**
     * In contrast to the {@link #onStart()} method this method indicates that the
     * <tt>Lifecycle</tt> has been stopped.
     *
     */
    void onStop();

    /**
     * Callback for when {@link ILifecycle} onDestroy
     *
     */
    void onDestroy();
}
