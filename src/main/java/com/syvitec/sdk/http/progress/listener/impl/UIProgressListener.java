package com.syvitec.sdk.http.progress.listener.impl;

import android.os.Handler;
import android.os.Looper;

import com.syvitec.sdk.http.progress.listener.IProgressListener;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Progress listener whose callbacks run on the main thread, so they may touch views.
 * onStart comes with the first report, onProgress at most every 100 ms and with the last
 * report, and onFinish once the transfer reports done.
 */
public abstract class UIProgressListener implements IProgressListener {

    private static final long MIN_INTERVAL_MS = 100L;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;
    private long mLastProgressTime;

    @Override
    public final void update(final long byteCount, final long contentLength, final boolean done,
                             Request networkRequest, Request request, Response networkResponse,
                             Response response) {
        final boolean first;
        final boolean report;
        synchronized (this) {
            first = !mStarted;
            mStarted = true;
            long now = System.nanoTime() / 1000000L;
            report = first || done || now - mLastProgressTime >= MIN_INTERVAL_MS;
            if (report) {
                mLastProgressTime = now;
            }
        }
        if (!report) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (first) {
                    onStart(byteCount, contentLength, done);
                }
                onProgress(byteCount, contentLength, done);
                if (done) {
                    onFinish(byteCount, contentLength, done);
                }
            }
        });
    }

    /**
     * First report of the transfer.
     */
    public abstract void onStart(long currentBytes, long contentLength, boolean done);

    public abstract void onProgress(long currentBytes, long contentLength, boolean done);

    /**
     * The transfer reported its end.
     */
    public abstract void onFinish(long currentBytes, long contentLength, boolean done);
}
