package com.renlelia.gzb.utils.operation;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocoAction extends Action {
    private Handler handler;

    private IActionCallBack iActionCallBack;

    private String tag;

    /**
     * One polling tick: runs the chain head, then reposts this action so that doRun picks the next
     * delay. The handler null check under the class lock stops ticks that are still queued after
     * releaseHandler has quit the Looper.
     */
    private Runnable jobRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (LocoAction.class) {
                if (handler != null) {
                    Action next = getNext();
                    next.run();
                    handler.post(LocoAction.this);
                }
            }
        }
    };

    public void setActionFinishCallBack(IActionCallBack iActionCallBack) {
        this.iActionCallBack = iActionCallBack;
    }

    /**
     * Starts a dedicated thread with its own Looper, so every step of the chain runs off the
     * calling thread. Posting this action is what starts the polling loop.
     */
    public void exec() {
        new Thread() {
            @Override
            public void run() {
                // Guards against preparing a Looper twice. A fresh Thread has none, so this always
                // prepares one here.
                if(Looper.myLooper()==null) {
                    Looper.prepare();
                }
                handler = new Handler();
                handler.post(LocoAction.this);
                Looper.loop();
            }
        }.start();
    }

    @Override
    protected void doRun() {

        // Once any step reports a timeout, every later step is skipped and the chain ends through
        // the timeOut callback instead of actionFinish.
        boolean timeOut = isTimeOut();

        if (getNext() != null) {

            int index = 0;
            Action action = getNext();
            // skip actions that are finished, or all remaining ones once a timeout was seen
            while (action != null) {

                if (action.isTimeOut()) {
                    timeOut = action.isTimeOut();
                }

                if (!action.isFinish() && !timeOut) {
                    break;
                }

                index++;
                action = action.getNext();
            }

            Log.d(TAG, "running action" + action);
            if (action != null) {
                // The tick delay is 50 ms plus the step's own delay. For example, a delay time of
                // 200 gives a tick after 250 ms.
                synchronized (LocoAction.class) {
                    if (handler != null) {
                        handler.postDelayed(jobRunnable, 50 + action.getDelayTime());
                    }
                }
            } else {
                setFinish(true);
            }
        } else {
            setFinish(true);
        }

        // Reached when no unfinished step remains, or when a timeout emptied the scan. Exactly one
        // callback fires, then the Looper thread is stopped.
        if (isFinish()) {
            Log.d(TAG, "timeOut-->" + timeOut);
            if (iActionCallBack != null) {
                if (!timeOut) {
                    iActionCallBack.actionFinish(this);
                } else {
                    iActionCallBack.timeOut(this);
                }
            }
            if (handler != null) {
                releaseHandler();
            }
        }
    }

    public interface IActionCallBack {

        void actionFinish(LocoAction action);

        void timeOut(LocoAction action);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @SuppressLint("ObsoleteSdkInt")
    private void releaseHandler() {
        // Takes the same lock as jobRunnable, so a tick cannot run while the handler is being torn
        // down. The handler is nulled even if quitting throws.
        synchronized (LocoAction.class) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    handler.getLooper().quitSafely();
                } else {
                    handler.getLooper().quit();
                }
            } catch (Exception e) {
                //ignore
            } finally {
                handler = null;
            }
        }
    }


    /**
     * Walks the chain from the first next step. Returns null when the chain is empty.
     */
    public Action getLastNode() {
        Action action = getNext();
        Action last = null;
        while (action != null) {
            Action next = action.getNext();
            last = action;
            action = next;
        }
        return last;
    }

    /**
     * Marks the chain finished and drops the pending tick before quitting the Looper, so no
     * further step runs.
     */
    public void shutdown() {
        setFinish(true);

        if (handler != null) {
            handler.removeCallbacks(jobRunnable);
            releaseHandler();
        }
    }
}
