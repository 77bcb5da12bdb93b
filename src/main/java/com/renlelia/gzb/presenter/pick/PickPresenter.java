/*
 * Base for pick-list presenters: reload runs the subclass's loadItems on a worker thread and posts
 * the items as a PickResult on the attached EventBus. At most one load task is tracked, and each
 * reload cancels the previous one.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.adapter.pick.PickItem;
import com.renlelia.gzb.presenter.BasePresenter;

import java.util.List;

public abstract class PickPresenter extends BasePresenter<Fragment> {
    private ItemsLoadTask loadTask = null;

    protected PickPresenter(Context context, String logTag) {
        super(context, logTag);
    }

    /**
     * Cancels any tracked task before starting a new one, so only the most recent reload is
     * tracked.
     */
    public void reload() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        loadTask = new ItemsLoadTask();
        runOnWorkerThread(loadTask);
    }

    /**
     * Called off the main thread; the returned list must not be null, because it is passed
     * directly to addAll.
     */
    @WorkerThread
    abstract List<PickItem> loadItems();

    private class ItemsLoadTask extends TaskRunnable {

        @Override
        protected void doRun() {
            PickResult result = new PickResult();

            // Items are copied into a new PickResult, so the subclass's list is not the one
            // posted.
            result.items.addAll(loadItems());

            getAttachedEventBus().post(result);
        }
    }
}
