/*
 * Combines the per-file callbacks of a batch of uploads into callbacks for the whole batch. Each
 * UploadInfo adds itself to its listener's mAll when it is created and forwards its lifecycle
 * calls to that listener. onStart fires only for the first item to start, while mStarted records
 * every start. onEachFinish fires for every finish, but onFinish fires only when the finishing
 * item is the last one added to mAll. That depends on creation order, not completion order.
 * Progress, cancel and error calls pass straight through.
 */
package com.syvitec.sdk.http.progress.listener.impl;

import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * 多文件总传输的进度显示
 */
public abstract class TotalFileProgressListener<T> {

    /**
     * Kept in creation order; the last entry decides which finish triggers the batch-level
     * onFinish.
     */
    protected List<UploadInfo<T>> mAll = new LinkedList<>();
    protected List<UploadInfo<T>> mStarted = new LinkedList<>();//开始或已经发送的上传

    private void onEachError(UploadInfo<T> uploadInfo, int errorCode) {
        onError(uploadInfo, errorCode);
    }

    private void onEachProgress(UploadInfo<T> uploadInfo) {

        onProgress(uploadInfo);
    }

    private void onEachCancel(UploadInfo<T> uploadInfo) {
        onCancel(uploadInfo);
    }

    private void onEachStart(UploadInfo<T> t) {

        // Within this class nothing removes entries from mStarted, so onStart fires once per
        // listener instance.
        if (mStarted.isEmpty()) {
            mStarted.add(t);
            onStart(t);
        } else {
            mStarted.add(t);
        }

    }

    /**
     * 第一个上传开始时回调
     *
     * @param uploadInfo uploadInfo
     */
    protected abstract void onStart(UploadInfo<T> uploadInfo);

    protected abstract void onProgress(UploadInfo<T> uploadInfo);

    protected abstract void onCancel(UploadInfo<T> uploadInfo);

    protected abstract void onError(UploadInfo<T> uploadInfo, int errorCode);

    protected abstract void onEachFinish(UploadInfo<T> uploadInfo, Response
            response);

    protected abstract void onFinish(UploadInfo<T> uploadInfo, Response
            response);


    public static class UploadInfo<T> {
        /**
         * 请求
         */
        public ApplyFileUpload mIqRequest;

        /**
         * 响应
         */
        public ApplyFileUpload mIqResponse;

        /**
         * 上传其他信息,不同的应用添加不同的element值
         */
        public T mImageMessage;

        /**
         * ProgressListener  返回的httpCachefile
         */
        public HttpCacheFile mHttpCacheFile;

        /**
         * 信息的附加属性
         */
        public Map<String, Object> mExtra = new HashMap<>();

        public boolean mIsUploadedSuccess = false;

        private final TotalFileProgressListener mProgressListener;

        public UploadInfo(ApplyFileUpload iqRequest, T
                imageMessage, final TotalFileProgressListener
                progressListener) {
            this.mIqRequest = iqRequest;
            this.mImageMessage = imageMessage;
            this.mProgressListener = progressListener;
            // Creating an UploadInfo is enough to register it; it is never added to mAll anywhere
            // else.
            progressListener.mAll.add(this);
        }

        public void onStart() {
            mProgressListener.onEachStart(this);
        }

        public void onCancel() {
            mProgressListener.onEachCancel(this);
        }

        public void onProgress() {
            mProgressListener.onEachProgress(this);
        }

        public void onError(int errorCode) {
            mProgressListener.onEachError(this, errorCode);
        }

        public void onFinish(Response response) {
            mProgressListener.onEachFinish(this, response);
            // UploadInfo does not override equals, so this is an identity check. Example: with A,
            // B and C created in that order, only C's finish calls onFinish, even if A or B has
            // not finished yet.
            if (mProgressListener.mAll.get(mProgressListener.mAll.size()-1).equals(this)) {
                mProgressListener.onFinish(this, response);
            }
            // Set after both callbacks, so code inside onEachFinish or onFinish still sees false
            // for this item.
            mIsUploadedSuccess = true;
        }

        @Override
        public String toString() {

            // Leaves out the request and response fields but includes the listener's own string
            // form.
            final StringBuffer sb = new StringBuffer("UploadInfo{");
            sb.append("mProgressListener=").append(mProgressListener);
            sb.append(", mImageMessage=").append(mImageMessage);
            sb.append(", mHttpCacheFile=").append(mHttpCacheFile);
            sb.append(", mExtra=").append(mExtra);
            sb.append(", mIsUploadedSuccess=").append(mIsUploadedSuccess);
            sb.append('}');
            return sb.toString();
        }
    }
}
