/*
 * Debounces work on one background HandlerThread. Each call posts the runnable after a delay,
 * first removing any pending message with the same tag, so only the last call in a burst runs.
 * destroy quits the looper and clears the lazily built singleton, so the next getInstance starts a
 * new thread.
 */
package com.syvitec.sdk.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

/**
 * class <code>ReduceFrequencyWorkHandler</code>
 * <p/>
 *  ReduceFrequencyWorkHandler 利用Handler 机制来方便降低高频任务
 */

public class ReduceFrequencyWorkHandler {

    private static ReduceFrequencyWorkHandler mRFWHandler = null;
    private Handler mWorkHandler;

    private ReduceFrequencyWorkHandler() {
        HandlerThread mWorkThread = new HandlerThread("ReduceFrequencyWorkHandler Work Handler");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    public static ReduceFrequencyWorkHandler getInstance() {
        if (mRFWHandler == null)
            mRFWHandler = new ReduceFrequencyWorkHandler();
        return mRFWHandler;
    }

    // 同一 tag 的未执行消息会被移除，只保留最后一次，延迟 delayMS 毫秒后执行
    public void avoidRunHighFrequency(@NonNull Runnable runnable, @NonNull Object tag, long delayMS) {
        Message msg = Message.obtain(mWorkHandler, runnable);
        msg.what = 1;
        msg.obj = tag;
        Handler handler = msg.getTarget();
        // The Handler matches obj by reference, so a tag must be the same object across calls.
        // E.g. three calls 100 ms apart with delayMS 500 leave only the third, which runs 500 ms
        // after it.
        if (handler.hasMessages(msg.what, tag)) {
            handler.removeMessages(msg.what, tag);
            handler.sendMessageDelayed(msg, delayMS);
        } else {
            handler.sendMessageDelayed(msg, delayMS);
        }
    }

    public void destroy() {
        if (mWorkHandler != null) {
            mWorkHandler.removeMessages(1);
            mWorkHandler.getLooper().quitSafely();
            mWorkHandler = null;
        }
        mRFWHandler = null;
    }
}
