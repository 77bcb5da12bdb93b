package com.syvitec.sdk.contact.taskmanager;

/**
 * A unit of background work queued in {@link TaskQueue}: an id (for example a department id),
 * the object it is about and a level. Level {@link #LEVEL_HIGH} is work the user is waiting for
 * (an opened department), {@link #LEVEL_LOW} background refreshes.
 */
public class Task<T> {
    public static final int LEVEL_HIGH = 0;
    public static final int LEVEL_LOW = 1;

    private final String mId;
    private final T mT;
    private int mLevel;

    public Task(String id, T t, int level) {
        mId = id;
        mT = t;
        mLevel = level;
    }

    public String getId() {
        return mId;
    }

    public T getT() {
        return mT;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * How much of a batch this task takes (e.g. the member count of a department); 1 by default.
     */
    public int getCount() {
        return 1;
    }

    @Override
    public String toString() {
        return "Task{id=" + mId + ", level=" + mLevel + ", count=" + getCount() + '}';
    }
}
