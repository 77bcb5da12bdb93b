/*
 * Builds an OkHttpClient derived from a base client supplied by OkHttpHelper, adding network
 * interceptors that report request and response byte progress. Calls must start with begin(),
 * which picks the HTTPS or plain base client and keeps a builder for it. Every other method throws
 * IllegalAccessError if begin() has not run. The listener setters only store their listener; end()
 * turns each non-null one into a network interceptor and builds the client, so a listener set
 * after end() does not reach that client.
 */
package com.syvitec.sdk.http.progress.builder;

import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.interceptor.ProgressRequestInterceptor;
import com.syvitec.sdk.http.interceptor.ProgressResponseInterceptor;
import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ProgressClientBuilder {

    /**
     * Null until begin(); each later method checks this field to enforce the call order.
     */
    private OkHttpClient.Builder mCloneBuilder;
    private IProgressListener mRequestProgressListener;
    private IProgressListener mResponseProgressListener;

    /**
     * OkHttp's newBuilder() starts from the base client's settings, so timeout and interceptor
     * changes made here do not alter the base client.
     */
    public ProgressClientBuilder begin(final boolean isUseHttps) {

        if (isUseHttps) {
            mCloneBuilder = OkHttpHelper.cloneOkHttpsClient().newBuilder();
        } else {
            mCloneBuilder = OkHttpHelper.getOkHttpClient().newBuilder();
        }
        return this;
    }

    /**
     * 信息过程监听的接口
     *
     * @param requestProgressListener 监听
     * @return this build
     */
    public ProgressClientBuilder addProgressRequestListener(final IProgressListener
                                                                    requestProgressListener) {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after " +
                    "ProgressClientBuilder.begin()!");
        }
        // Only stored here, and a later call replaces the earlier listener; the interceptor is
        // created in end().
        mRequestProgressListener = requestProgressListener;
        return this;
    }

    /**
     * 响应过程监听的接口
     *
     * @param responseListener 监听
     * @return this build
     */
    public ProgressClientBuilder addProgressResponseListener(final IProgressListener
                                                                     responseListener) {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after " +
                    "ProgressClientBuilder.begin()!");
        }
        mResponseProgressListener = responseListener;
        return this;
    }

    public ProgressClientBuilder setConnectTimeout(final long timeout, final TimeUnit unit) {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after " +
                    "ProgressClientBuilder.begin()!");
        }
        // Timeouts go straight into the builder, so after begin() they can be set in any order,
        // and a repeated call keeps the last value.
        mCloneBuilder.connectTimeout(timeout, unit);
        return this;
    }

    public ProgressClientBuilder setReadTimeout(final long timeout, final TimeUnit unit) {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after " +
                    "ProgressClientBuilder.begin()!");
        }
        mCloneBuilder.readTimeout(timeout, unit);
        return this;
    }

    public ProgressClientBuilder setWriteTimeout(final long timeout, final TimeUnit unit) {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after " +
                    "ProgressClientBuilder.begin()!");
        }
        mCloneBuilder.writeTimeout(timeout, unit);
        return this;
    }

    //建造结束返回OkHttpClient oR 链接的发送者
    public OkHttpClient end() {
        if (mCloneBuilder == null) {
            throw new IllegalAccessError("must call after ProgressClientBuilder.begin" +
                    "(OkHttpClient)!");
        }
        // The request interceptor is registered before the response interceptor, and both are
        // network interceptors, so OkHttp runs them in that order for each network call.
        if (mRequestProgressListener != null) {
            mCloneBuilder.addNetworkInterceptor(new ProgressRequestInterceptor
                    (mRequestProgressListener));
        }
        if (mResponseProgressListener != null) {
            mCloneBuilder.addNetworkInterceptor(new ProgressResponseInterceptor
                    (mResponseProgressListener));
        }
        return mCloneBuilder.build();
    }

}
