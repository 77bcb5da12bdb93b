/*
 * Batches queued department tasks into one request for main vcards, and on failure puts every task
 * back into the shared task queue. run maps each task id to its department's version and hands the
 * whole map to the contact module. The result of that call is the batch outcome.
 */
package com.syvitec.sdk.contact;

import android.content.Context;

import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.taskmanager.ExecutorTask;
import com.syvitec.sdk.contact.taskmanager.Task;
import com.syvitec.sdk.contact.taskmanager.TaskQueue;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainVcardDownLoadTask extends ExecutorTask<Department> {

    private static final String TAG = MainVcardDownLoadTask.class.getSimpleName();

    private Context mContext;

    public MainVcardDownLoadTask(Context context) {
        super();
        mContext = context;
        setDefaultMax(1000);
    }

    @Override
    public boolean isLowTaskAvailable() {
        return true;
    }

    @Override
    public boolean run() {

        // A repeated task id keeps the version of the last such task.
        Map<String, String> jidMap = new HashMap<>();

        for (Iterator iter = getTasks().iterator(); iter.hasNext();) {
            Task<Department> task = (Task<Department>) iter.next();
            Department department = task.getT();
            jidMap.put(task.getId(), department.getVersion());
        }

        return GzbIMClient.getInstance().contactModule().getMainVcards(jidMap, false);
    }

    @Override
    public void onFailed() {
        Logger.e(TAG, "MainVcardDownloadTask onFailed");
        for (Iterator iter = getTasks().iterator(); iter.hasNext();) {
            Task<Department> task = (Task<Department>) iter.next();
            Logger.i(TAG, "re-push task [" + task.getId() + "] into TaskQueue");
            // Every re-queued task is pushed with level 1, whatever level it had before.
            task.setLevel(1);
            TaskQueue.getInstance().push(task);
        }

    }

}
