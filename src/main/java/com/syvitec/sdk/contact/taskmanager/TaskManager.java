package com.syvitec.sdk.contact.taskmanager;

import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the {@link TaskQueue} on one background thread: takes a batch of tasks (high level first),
 * hands it to the installed {@link ExecutorTask} and, when that fails, lets it re-queue the tasks
 * and waits a little before the next batch.
 */
public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();
    private static final long RETRY_DELAY_MS = 5000;

    private static TaskManager sInstance;

    private volatile ExecutorTask mExecutorTask;
    private Thread mWorker;

    private TaskManager(ExecutorTask executorTask) {
        mExecutorTask = executorTask;
    }

    /**
     * Installs the executor; the first call starts the worker thread, later calls (a new login)
     * only replace the executor.
     */
    public static synchronized void initInstance(ExecutorTask executorTask) {
        if (sInstance == null) {
            sInstance = new TaskManager(executorTask);
            sInstance.start();
        } else {
            sInstance.mExecutorTask = executorTask;
        }
    }

    public static synchronized TaskManager getInstance() {
        return sInstance;
    }

    private void start() {
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "TaskManager");
        mWorker.setDaemon(true);
        mWorker.start();
    }

    @SuppressWarnings("unchecked")
    private void loop() {
        TaskQueue queue = TaskQueue.getInstance();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ExecutorTask executor = mExecutorTask;
                boolean lowAllowed = executor.isLowTaskAvailable();
                Task first = queue.take(lowAllowed, RETRY_DELAY_MS);
                if (first == null) {
                    continue;
                }
                List<Task> batch = new ArrayList<>();
                batch.add(first);
                int total = first.getCount();
                int max = executor.getDefaultMax();
                while (true) {
                    int next = queue.peekCount(lowAllowed);
                    if (next < 0 || total + next > max) {
                        break;
                    }
                    batch.add(queue.poll(lowAllowed));
                    total += next;
                }
                executor.setTasks(batch);
                boolean ok;
                try {
                    ok = executor.run();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "batch failed: " + e);
                    ok = false;
                }
                if (!ok) {
                    executor.onFailed();
                    Thread.sleep(RETRY_DELAY_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
