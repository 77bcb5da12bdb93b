/*
 * Tracks download progress of a video fetched in several pieces and reports it to subclasses
 * through abstract callbacks. Callers set the overall length with setTotalContentLength and record
 * each completed piece with the three-argument setFinishtransferSize. Before a piece streams, they
 * set the starting offset with setTransferSize. update then adds the bytes read in the current
 * piece to that offset to get a fraction of the whole. Progress reports are limited to one per 300
 * ms, except at completion, and onFinish receives the collected cache files and responses once the
 * offset reaches the overall length.
 */
package com.syvitec.sdk.http.progress.listener.impl;

import android.support.annotation.WorkerThread;

import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public abstract class VideoProgressListener implements IProgressListener {
    public static final String TAG = "VideoProgressListener";


    /**
     * Length of the whole video across all pieces; while it is zero or less, update divides by the
     * current piece's contentLength instead.
     */
    private long totalContentLength = 0;
    /**
     * Bytes counted before the current piece; set only by setTransferSize, as finishtransferSize
     * plus the size passed in.
     */
    private long mOldOffset = 0;
    /**
     * Time of the last onProgress call, used for the 300 ms limit.
     */
    private long mLastRefreshUiTime;


    /**
     * Running sum of the sizes passed to the three-argument setFinishtransferSize, unless
     * overwritten by the one-argument form.
     */
    private long finishtransferSize = 0;

    /**
     * Grows by one entry per finished piece, in the same order as mResponses; both lists are
     * handed to onFinish as they are.
     */
    private List<HttpCacheFile> mCacheFiles = new ArrayList<>();
    private List<Response> mResponses = new ArrayList<>();

    @Override
    public void update(
            final long bytesRead, final long contentLength, boolean done,
            Request request, Request networkRequest, Response cacheResponse, Response networkResponse) {
        // A contentLength of zero or less skips both the progress report and the finish check.
        if (contentLength > 0) {
            long curTime = System.currentTimeMillis();
            double progress;
            if (totalContentLength<=0) {
                progress = (double) (mOldOffset + bytesRead) / contentLength;
            } else {
                // Example: total 1000, mOldOffset 400, bytesRead 100 gives (400 + 100) / 1000 =
                // 0.5.
                progress = (double)(mOldOffset + bytesRead) / totalContentLength;
            }

            // Reports at most once per 300 ms, but a fraction of exactly 1 is always reported so
            // the final state is not dropped.
            if (curTime - mLastRefreshUiTime >= 300 || progress == 1) {
                onProgress(progress);
                mLastRefreshUiTime = System.currentTimeMillis();
            }
            Logger.d(TAG,"------update mOldOffset: " + mOldOffset + ", totalContentLength: " + totalContentLength);
            if (totalContentLength > 0 && mOldOffset == totalContentLength) {
                onFinish(mCacheFiles, mResponses);
            }
        }
    }

    public void setTotalContentLength(long totalContentLength) {
        this.totalContentLength = totalContentLength;
    }

    public void setTransferSize(long transferSize) {
        mOldOffset = finishtransferSize + transferSize;
        Logger.d(TAG,"------setTransferSize mOldOffset: " + mOldOffset + ", totalContentLength: " + totalContentLength + ", finishtransferSize: " + finishtransferSize);
    }

    public void setFinishtransferSize(long finishtransferSize) {
        this.finishtransferSize = finishtransferSize;
    }

    public void setFinishtransferSize(long finishtransferSize, HttpCacheFile cacheFile, Response response) {
        Logger.d(TAG,"------setFinishtransferSize: " + finishtransferSize + ", this.finishtransferSize" + this.finishtransferSize);
        this.finishtransferSize += finishtransferSize;
        mCacheFiles.add(cacheFile);
        mResponses.add(response);
        Logger.d(TAG,"------setFinishtransferSize mOldOffset: " + mOldOffset + ", totalContentLength: " + totalContentLength + ", finishtransferSize: " + finishtransferSize);
        // Adds the size passed in this call, not the accumulated field, to the current offset
        // before comparing with the overall length.
        if (mOldOffset + finishtransferSize == totalContentLength) {
            onFinish(mCacheFiles, mResponses);
        }
    }


    @WorkerThread
    public abstract void onStart(HttpCacheFile cacheFile);

    @WorkerThread
    public abstract void onProgress(double progress);

    @WorkerThread
    public abstract void onFinish(List<HttpCacheFile> cacheFiles, List<Response> responses);

    @WorkerThread
    public abstract void onCancel(HttpCacheFile cacheFile);

    @WorkerThread
    public abstract void onError(HttpCacheFile cacheFile, int errorCode);
}
