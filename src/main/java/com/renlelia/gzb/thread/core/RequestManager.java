package com.renlelia.gzb.thread.core;

import android.support.annotation.Nullable;

import com.renlelia.gzb.thread.lifecycle.ILifecycle;
import com.renlelia.gzb.thread.lifecycle.ILifecycleListener;
import com.renlelia.gzb.thread.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the {@link Request2}s of one Activity and follows its lifecycle: the targets of running
 * requests hear onStart/onStop/onDestroy, and on destroy every running request is cancelled and no
 * further result is delivered.
 */
public class RequestManager implements ILifecycleListener {

    private final Set<Request2<?>> requests = Collections.synchronizedSet(new LinkedHashSet<Request2<?>>());
    private volatile boolean destroyed;

    /**
     * @param lifecycle The lifecycle to follow, or null for one that never ends (application).
     */
    public RequestManager(@Nullable ILifecycle lifecycle) {
        if (lifecycle != null) {
            lifecycle.addListener(this);
        }
    }

    /**
     * A request that starts when {@link Request2#into(Target)} gives it its target.
     */
    public <RESOURCE> Request2<RESOURCE> load(String name, Task<RESOURCE> task) {
        return new Request2<>(name, task, this);
    }

    /**
     * A request that starts at once; its result waits for the target given by
     * {@link Request2#into(Target)}.
     */
    public <RESOURCE> Request2<RESOURCE> submit(String name, Task<RESOURCE> task) {
        Request2<RESOURCE> request = new Request2<>(name, task, this);
        if (!destroyed) {
            request.begin();
        }
        return request;
    }

    /**
     * Runs a task whose result nobody needs (it is cancelled with the others on destroy).
     */
    public <RESOURCE> Request2<RESOURCE> execute(String name, Task<RESOURCE> task) {
        return submit(name, task);
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void track(Request2<?> request) {
        requests.add(request);
    }

    void untrack(Request2<?> request) {
        requests.remove(request);
    }

    private List<Target<?>> targets() {
        List<Target<?>> targets = new ArrayList<>();
        synchronized (requests) {
            for (Request2<?> request : requests) {
                if (request.getTarget() != null) {
                    targets.add(request.getTarget());
                }
            }
        }
        return targets;
    }

    @Override
    public void onStart() {
        for (Target<?> target : targets()) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        for (Target<?> target : targets()) {
            target.onStop();
        }
    }

    @Override
    public void onDestroy() {
        List<Target<?>> targets = targets();
        List<Request2<?>> running;
        synchronized (requests) {
            running = new ArrayList<>(requests);
        }
        for (Request2<?> request : running) {
            request.cancel();
        }
        destroyed = true;
        for (Target<?> target : targets) {
            target.onDestroy();
        }
    }
}
