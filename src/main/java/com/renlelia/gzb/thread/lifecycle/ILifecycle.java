package com.renlelia.gzb.thread.lifecycle;

/**
 * Lifecycle 接口定义及相应方法
 */
public interface ILifecycle {
    /**
     * Adds a new {@link ILifecycleListener}
     *
     * @param listener The listener
     */
    void addListener(ILifecycleListener listener);

    /**
     * Removes an existing {@link ILifecycleListener}
     *
     * @param listener The listener
     */
    void removeListener(ILifecycleListener listener);
}
