package com.renlelia.gzb.thread.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.renlelia.gzb.thread.RequestHelper;
import com.renlelia.gzb.thread.target.Target;
import com.renlelia.gzb.thread.target.ViewTarget;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;

/**
 * One background {@link Task} and the {@link Target} that receives its result on the main thread.
 *
 * <p>A request runs once. Cancelling (or clearing) it keeps a result that is still being computed
 * from reaching the target; a task that throws is reported to the target as cancelled.
 *
 * @param <RESOURCE> The type of the result.
 */
public class Request2<RESOURCE> {
    private static final String TAG = "Request2";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private enum Status {
        PENDING, RUNNING, COMPLETE, FAILED, CANCELLED, CLEARED
    }

    private final String name;
    private final Task<RESOURCE> task;
    private final RequestManager manager;
    private volatile Status status = Status.PENDING;
    @Nullable
    private Target<RESOURCE> target;
    private RESOURCE result;

    Request2(String name, Task<RESOURCE> task, RequestManager manager) {
        this.name = name;
        this.task = task;
        this.manager = manager;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Target<RESOURCE> getTarget() {
        return target;
    }

    /**
     * Sets the target of the result and starts the task if it has not started yet. A result that
     * is already there is delivered at once. A {@link ViewTarget} takes its view from any earlier
     * request, which is cleared.
     */
    public Request2<RESOURCE> into(Target<RESOURCE> target) {
        this.target = target;
        if (target != null) {
            target.setName(name);
            target.setRequest(this);
            if (target instanceof ViewTarget) {
                RequestHelper.bindView(((ViewTarget<?, ?>) target).getView(), this);
            }
        }
        if (status == Status.PENDING) {
            begin();
        } else if (status == Status.COMPLETE) {
            deliver();
        } else if ((status == Status.CANCELLED || status == Status.FAILED) && target != null) {
            target.onCanceled();
        }
        return this;
    }

    /** Starts the task on a worker thread (once). */
    void begin() {
        synchronized (this) {
            if (status != Status.PENDING) {
                return;
            }
            status = Status.RUNNING;
        }
        manager.track(this);
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (status != Status.RUNNING) {
                    return;
                }
                try {
                    final RESOURCE value = task.doInBackground();
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            onTaskDone(value);
                        }
                    });
                } catch (final RuntimeException e) {
                    Logger.e(TAG, "task " + name + " failed", e);
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            onTaskFailed();
                        }
                    });
                }
            }
        });
    }

    private void onTaskDone(RESOURCE value) {
        if (status != Status.RUNNING) {
            return;
        }
        result = value;
        status = Status.COMPLETE;
        manager.untrack(this);
        deliver();
    }

    private void onTaskFailed() {
        if (status != Status.RUNNING) {
            return;
        }
        status = Status.FAILED;
        manager.untrack(this);
        if (target != null) {
            target.onCanceled();
        }
    }

    private void deliver() {
        if (target != null && !manager.isDestroyed()) {
            target.onFinished(result);
        }
    }

    /** Stops the result from reaching the target; the target hears {@link Target#onCanceled()}. */
    public void cancel() {
        synchronized (this) {
            if (status != Status.PENDING && status != Status.RUNNING) {
                return;
            }
            status = Status.CANCELLED;
        }
        manager.untrack(this);
        if (target != null) {
            target.onCanceled();
        }
    }

    /** Cancels the request if it still runs and tells the target it has been cleared. */
    public void clear() {
        if (status == Status.CLEARED) {
            return;
        }
        cancel();
        status = Status.CLEARED;
        if (target != null) {
            target.onCleared();
        }
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isComplete() {
        return status == Status.COMPLETE;
    }

    public boolean isCancelled() {
        return status == Status.CANCELLED || status == Status.CLEARED;
    }

    @Override
    public String toString() {
        return "Request2{name='" + name + "', status=" + status + '}';
    }
}
