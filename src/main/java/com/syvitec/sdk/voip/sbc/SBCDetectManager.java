/*
 * Runs SBC detection one task at a time through a lazily created shared instance. Each detect()
 * call builds an SBCServerDetect and wraps the caller's IDetectResult in a listener. That
 * listener's next() frees the slot and starts whatever is queued, and its onSuccess() empties the
 * queue and forwards the server. mCurrentTask marks a running task, so a new request starts at
 * once only when nothing is running.
 */
package com.syvitec.sdk.voip.sbc;

import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayDeque;

public class SBCDetectManager {

    private static final String TAG = SBCDetectManager.class.getSimpleName();

    private static SBCDetectManager sDetectManager;

    private ArrayDeque<SBCServerDetect> mTaskQueue = new ArrayDeque<>();

    private SBCServerDetect mCurrentTask = null;

    public static SBCDetectManager getInstance() {
        if(sDetectManager == null) {
            sDetectManager = new SBCDetectManager();
        }
        return sDetectManager;
    }

    public void detect(String sbcServerString, SBCServer successSBCServer, int retryTimes, final IDetectResult callback){
        Logger.i(TAG, "detect --- " + sbcServerString);

        SBCServerDetect task = new SBCServerDetect(sbcServerString, successSBCServer, retryTimes);
        task.setResultCallback(new IDetectManagerListener() {

            @Override
            public void next() {
                Logger.i(TAG, "detect --- scheduleNext");
                mCurrentTask = null;
                scheduleNext();
            }

            @Override
            public void onSuccess(SBCServer sbcServer) {
                Logger.i(TAG, "detect --- onSuccess");
                mCurrentTask = null;
                mTaskQueue.clear();
                callback.onSuccess(sbcServer);
            }
        });

        // Clearing first keeps only the newest request pending; e.g. detect A starts A, then
        // detect B while A runs queues B, and A failing starts B while A succeeding discards B.
        mTaskQueue.clear();
        mTaskQueue.offer(task);

        if(mCurrentTask == null) {
            scheduleNext();
        }
    }

    public void scheduleNext() {
        mCurrentTask = mTaskQueue.poll();
        if(mCurrentTask != null){
            mCurrentTask.detect();
        }
    }
}
