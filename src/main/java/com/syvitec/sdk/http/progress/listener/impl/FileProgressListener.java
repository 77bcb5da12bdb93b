/*
 * Turns the raw byte counts from a progress callback into a progress fraction stored on an
 * HttpCacheFile. It adds a base offset, read at construction or set through setTransferSize, so a
 * resumed transfer reports progress across the whole file. Updates are throttled to one every 300
 * ms, except when the fraction is exactly 1.0. Subclasses supply the lifecycle callbacks; within
 * this class, update only calls onProgress.
 */
package com.syvitec.sdk.http.progress.listener.impl;

import android.support.annotation.WorkerThread;

import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.IProgressListener;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件传输进度的监听 request 无用
 */
public abstract class FileProgressListener implements
        IProgressListener {
    public static final String TAG = "FileProgressListener";
    private long mLastRefreshUiTime = 0L;
    private HttpCacheFile mHttpCacheFile;
    /**
     * Bytes already transferred before this transfer began; update adds each new byteCount to this
     * base.
     */
    private long mOldOffset = 0L;//需要记录原来的值

    public FileProgressListener(final HttpCacheFile httpCacheFile) {
        mHttpCacheFile = httpCacheFile;
        mOldOffset = mHttpCacheFile.getTransferSize();
    }

    @Override
    public void update(long byteCount, long contentLength, boolean done, Request networkRequest, Request request, Response networkResponse, Response response) {

        //更新状态和刷新数据
        mHttpCacheFile.setContentLength(contentLength);
        // A length of zero or less means the size is unknown. In that case only the length is
        // recorded, and neither progress nor onProgress is updated.
        if (contentLength > 0) {
            long curTime = System.currentTimeMillis();
            double progress;
             /* 文件大小未知时按contentLength计算进度 */
            if (mHttpCacheFile.getFileSize() <= 0) {
                progress = (mOldOffset + byteCount) / (double) mHttpCacheFile.getContentLength();
            } else {
                progress = (mOldOffset + byteCount) / (double) mHttpCacheFile.getFileSize();
            }
             /*每隔300ms执行一次刷新,完成时也刷新*/
            if (((curTime - mLastRefreshUiTime) >= 300) || (progress == 1.0d)) {
                mHttpCacheFile.setProgress(progress);
                mHttpCacheFile.setTransferSize(mOldOffset + byteCount);
                onProgress(mHttpCacheFile);
                mLastRefreshUiTime = System.currentTimeMillis();//设置刷新UI时间
            }
        }
    }

    /**
     * Replaces the base offset; the transfer size the next update stores is this value plus that
     * update's byteCount.
     */
    public void setTransferSize(long transferSize) {
        this.mOldOffset = transferSize;
    }

    /**
     * 进度的开始
     *
     * @param httpCacheFile cache file
     */
    @WorkerThread
    public abstract void onStart(HttpCacheFile httpCacheFile);

    /**
     * 中断
     *
     * @param httpCacheFile cache file
     */
    @WorkerThread
    public abstract void onCancel(HttpCacheFile httpCacheFile);

    /**
     * 进度更新
     *
     * @param httpCacheFile cache file
     */
    @WorkerThread
    public abstract void onProgress(HttpCacheFile httpCacheFile);

    /**
     * 错误的停止
     *
     * @param httpCacheFile cache file
     * @param code          code错误码
     */
    @WorkerThread
    public abstract void onError(HttpCacheFile httpCacheFile, int code);

    /**
     * 文件传输完成
     *
     * @param httpCacheFile cache file
     * @param response      response
     */
    @WorkerThread
    public abstract void onFinish(HttpCacheFile httpCacheFile, Response response);

}
