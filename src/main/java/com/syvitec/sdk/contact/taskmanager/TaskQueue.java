package com.syvitec.sdk.contact.taskmanager;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Process-wide queue of pending {@link Task}s, one FIFO per level. A task id is queued at most
 * once: pushing an id that is already waiting replaces the waiting task, and the higher of the
 * two levels wins. {@link TaskManager}'s worker takes the tasks out.
 */
public class TaskQueue {

    private static final TaskQueue sInstance = new TaskQueue();

    private final LinkedList<Task> mHighTasks = new LinkedList<>();
    private final LinkedList<Task> mLowTasks = new LinkedList<>();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        return sInstance;
    }

    public synchronized void push(Task task) {
        if (task == null) {
            return;
        }
        Task old = remove(mHighTasks, task.getId());
        if (old == null) {
            old = remove(mLowTasks, task.getId());
        }
        if (old != null && old.getLevel() < task.getLevel()) {
            task.setLevel(old.getLevel());
        }
        if (task.getLevel() <= Task.LEVEL_HIGH) {
            mHighTasks.addLast(task);
        } else {
            mLowTasks.addLast(task);
        }
        notifyAll();
    }

    private static Task remove(LinkedList<Task> list, String id) {
        for (Iterator<Task> it = list.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.getId() == null ? id == null : t.getId().equals(id)) {
                it.remove();
                return t;
            }
        }
        return null;
    }

    /**
     * Waits until a task is available and removes it, high level first. Low tasks are only
     * handed out when lowAllowed is true; while they are not, the wait ends after recheckMs (null
     * when no high task came), so the caller can ask again whether they are allowed.
     */
    synchronized Task take(boolean lowAllowed, long recheckMs) throws InterruptedException {
        while (true) {
            Task task = poll(lowAllowed);
            if (task != null) {
                return task;
            }
            if (lowAllowed) {
                wait();
            } else {
                wait(recheckMs);
                return poll(false);
            }
        }
    }

    /**
     * Removes the next task without waiting, high level first; null when none is available.
     */
    synchronized Task poll(boolean lowAllowed) {
        if (!mHighTasks.isEmpty()) {
            return mHighTasks.removeFirst();
        }
        if (lowAllowed && !mLowTasks.isEmpty()) {
            return mLowTasks.removeFirst();
        }
        return null;
    }

    /**
     * The next task's count without removing it, or -1 when none is available.
     */
    synchronized int peekCount(boolean lowAllowed) {
        if (!mHighTasks.isEmpty()) {
            return mHighTasks.getFirst().getCount();
        }
        if (lowAllowed && !mLowTasks.isEmpty()) {
            return mLowTasks.getFirst().getCount();
        }
        return -1;
    }

    public synchronized int size() {
        return mHighTasks.size() + mLowTasks.size();
    }

    public synchronized void clear() {
        mHighTasks.clear();
        mLowTasks.clear();
    }
}
