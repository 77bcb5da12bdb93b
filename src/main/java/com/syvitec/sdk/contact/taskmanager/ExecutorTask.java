package com.syvitec.sdk.contact.taskmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes one batch of {@link Task}s taken from the {@link TaskQueue} by {@link TaskManager}.
 * A batch holds at least one task and otherwise as many tasks as fit within
 * {@link #getDefaultMax()} (the sum of {@link Task#getCount()}).
 */
public abstract class ExecutorTask<T> {

    private int mDefaultMax = 100;
    private final List<Task<T>> mTasks = new ArrayList<>();

    public ExecutorTask() {
    }

    public int getDefaultMax() {
        return mDefaultMax;
    }

    public void setDefaultMax(int defaultMax) {
        mDefaultMax = defaultMax;
    }

    /**
     * @return the tasks of the batch being executed
     */
    public List<Task<T>> getTasks() {
        return mTasks;
    }

    void setTasks(List<Task<T>> tasks) {
        mTasks.clear();
        mTasks.addAll(tasks);
    }

    /**
     * Whether low-level (background) tasks may be executed now; high-level tasks always are.
     */
    public abstract boolean isLowTaskAvailable();

    /**
     * Executes the batch in {@link #getTasks()}.
     *
     * @return true on success; on false {@link #onFailed()} is called with the same batch
     */
    public abstract boolean run();

    public abstract void onFailed();
}
