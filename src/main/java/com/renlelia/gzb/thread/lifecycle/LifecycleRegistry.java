/*
 * Tracks the current lifecycle state in two flags and replays it to listeners. dispatchStart,
 * dispatchStop and dispatchDestroy first update the flags and then notify every registered
 * listener. addListener immediately tells a new listener the current state. Listeners are held in
 * a weak-keyed set, so one that is no longer referenced anywhere else drops out without
 * removeListener being called.
 */
package com.renlelia.gzb.thread.lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A basic implementation Lifecycle that can be used to implement {@link ILifecycle}.
 *
 * <p>This class dispatches Lifecycle callbacks to all added {@link ILifecycleListener} listeners,
 * which are held weakly.
 */
public class LifecycleRegistry implements ILifecycle {

    /**
     * Set by dispatchStart and cleared by dispatchStop; addListener reads it to choose which
     * callback to replay.
     */
    private boolean started;
    /**
     * Never reset once true, so after a destroy every later addListener replays onDestroy,
     * whatever started says.
     */
    private boolean destroyed;
    private final Set<ILifecycleListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<ILifecycleListener, Boolean>());

    /**
     * Adds a new {@link ILifecycleListener}
     *
     * @param listener The listener
     */
    @Override
    public void addListener(ILifecycleListener listener) {
        listeners.add(listener);

        // Replays the current state so a late listener starts in sync. Destroyed takes priority
        // over started, and a registry that never started, or has stopped, reports onStop. For
        // example, adding a listener after dispatchStart and then dispatchStop calls its onStop.
        if (destroyed) {
            listener.onDestroy();
        } else if (started) {
            listener.onStart();
        } else {
            listener.onStop();
        }
    }

    /**
     * Removes an existing {@link ILifecycleListener}
     *
     * @param listener The listener
     */
    @Override
    public void removeListener(ILifecycleListener listener) {
        listeners.remove(listener);
    }

    void dispatchStart() {
        started = true;

        for (ILifecycleListener lifecycleListener : listeners) {
            lifecycleListener.onStart();
        }
    }

    void dispatchStop() {
        started = false;

        for (ILifecycleListener lifecycleListener : listeners) {
            lifecycleListener.onStop();
        }
    }

    void dispatchDestroy() {
        destroyed = true;

        for (ILifecycleListener lifecycleListener : listeners) {
            lifecycleListener.onDestroy();
        }
    }
}
