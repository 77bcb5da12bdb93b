package com.renlelia.gzb.utils.operation;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * One step of an automated settings walk (the one-key keep-alive setup): steps are chained with
 * {@link #setNext}, and running a step runs the first unfinished step from there on, so each tick
 * advances the chain by at most one piece of work. A step may have a time limit; after it has
 * passed since the step first ran, the step reports {@link #isTimeOut()}. Steps share the
 * accessibility service and the current window's root node, handed on along the chain.
 */
public abstract class Action implements Runnable {

    protected static final String TAG = "OperationAction";

    private Action next;
    private Action pre;
    private volatile boolean finish = false;
    private long delayTime = 0;
    private long duration = 0;
    private long firstRunTime = 0;
    private AccessibilityService accessibilityService;
    private AccessibilityNodeInfo rootNodeInfo;

    /**
     * Runs this step if it is not finished yet, otherwise hands over to the next step.
     */
    @Override
    public void run() {
        if (!finish) {
            if (firstRunTime == 0) {
                firstRunTime = System.currentTimeMillis();
            }
            doRun();
        } else if (next != null) {
            if (accessibilityService != null) {
                next.setAccessibilityService(accessibilityService);
            }
            if (rootNodeInfo != null) {
                next.setRootNodeInfo(rootNodeInfo);
            }
            next.run();
        }
    }

    /**
     * The step's own work; it calls setFinish(true) when done.
     */
    protected abstract void doRun();

    /**
     * Appends a step after this one and returns it, so chains can be written a.setNext(b).setNext(c).
     */
    public Action setNext(Action next) {
        this.next = next;
        if (next != null) {
            next.setPre(this);
        }
        return next;
    }

    public Action getNext() {
        return next;
    }

    public void setPre(Action pre) {
        this.pre = pre;
    }

    public Action getPre() {
        return pre;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * Extra wait before the next tick while this step is the current one, in milliseconds.
     */
    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * Time limit of the step in milliseconds from its first run; 0 means no limit.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isTimeOut() {
        return duration > 0 && firstRunTime > 0
                && System.currentTimeMillis() - firstRunTime > duration;
    }

    public AccessibilityService getAccessibilityService() {
        return accessibilityService;
    }

    public void setAccessibilityService(AccessibilityService accessibilityService) {
        this.accessibilityService = accessibilityService;
    }

    public AccessibilityNodeInfo getRootNodeInfo() {
        return rootNodeInfo;
    }

    public void setRootNodeInfo(AccessibilityNodeInfo rootNodeInfo) {
        this.rootNodeInfo = rootNodeInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{finish=" + finish + ", timeOut=" + isTimeOut() + "}";
    }
}
