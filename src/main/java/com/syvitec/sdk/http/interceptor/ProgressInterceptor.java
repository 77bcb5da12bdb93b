/*
 * Base for interceptors that report transfer progress to an IProgressListener. It stores the
 * listener and bases equality and hashing on it alone, so interceptors holding equal listeners
 * count as the same in collections. Subclasses read the listener through getProgressListener when
 * they wrap bodies.
 */
package com.syvitec.sdk.http.interceptor;

import com.syvitec.sdk.http.progress.listener.IProgressListener;

import okhttp3.Interceptor;

/**
 * 进度拦截器基类,{@link ProgressRequestInterceptor}和{@link ProgressResponseInterceptor}的基类
 */
public abstract class ProgressInterceptor implements Interceptor {

    private IProgressListener mProgressListener;

    public ProgressInterceptor(IProgressListener progressListener) {
        this.mProgressListener = progressListener;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProgressInterceptor)) return false;

        ProgressInterceptor that = (ProgressInterceptor) other;
        // Any ProgressInterceptor subtype can match, so a request and a response interceptor
        // sharing one listener are equal. The listener must be non-null, because it is
        // dereferenced here and in hashCode.
        return mProgressListener.equals(that.mProgressListener);
    }

    @Override
    public int hashCode() {
        return mProgressListener.hashCode();
    }

    public IProgressListener getProgressListener() {
        return mProgressListener;
    }

}
