/*
 * Runs one OkHttp request whose client, Request and response parsing come from a subclass, and
 * routes the outcome to an IOkHttpCallback. A constructor validates and stores the url, then init
 * asks the subclass for the Request and the client. Each call to execute or enqueue creates a new
 * Call, and both send the Response into doResponse. The latest synchronous and asynchronous Calls
 * are kept so cancel can stop them, while cancelAll relies on the class tag set in init.
 */
package com.syvitec.sdk.http;

import android.text.TextUtils;

import com.syvitec.sdk.http.core.OkHttpHelper;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 抽象OkHttpRequest基类
 *
 * @param <MODEL> Response转换成的Model
 */
public abstract class BaseOkHttpRequest<MODEL> implements IOkHttpRequest<MODEL> {
    private Object /*String || URL || HttpUrl*/ mUrl;
    private Request mRequest;
    private OkHttpClient mOkHttpClient;
    private Call mExecutedCall, mEnqueuedCall;

    public BaseOkHttpRequest(String url) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Url must not empty!");
        mUrl = url;
        // init runs inside the superclass constructor, so createRequest and createOkHttpClient see
        // subclass fields still unassigned and may rely only on getUrl.
        init();
    }

    public BaseOkHttpRequest(URL url) {
        if (url == null)
            throw new NullPointerException("Url must not null!");
        mUrl = url;
        init();
    }

    public BaseOkHttpRequest(HttpUrl httpUrl) {
        if (httpUrl == null)
            throw new NullPointerException("Url must not null!");
        mUrl = httpUrl;
        init();
    }

    private
    final void init() {
        mRequest = createRequest();
        // Tags the request with the runtime class so cancelAll can cancel every call made by
        // requests of the same class.
        mRequest = mRequest.newBuilder().tag(getClass()).build();
        mOkHttpClient = createOkHttpClient();
    }

    /**
     * 执行OkHttpRequest请求，工作线程中同步执行
     *
     * @param callback 回调。实现{@link com.syvitec.sdk.http.IOkHttpCallback#onParseResponseFailure(IOkHttpRequest, Call, Throwable)} 这个方法时，主要用于处理Model转换异常的情况，开发者可以返回一个相应的Model对象表示Model转换异常的情况，返回非null时仍会执行该回调的{@link com.syvitec.sdk.http.IOkHttpCallback#onResponse(IOkHttpRequest, Object, Response)}方法，返回null时则不会执行
     */
    @Override
    public void execute(final IOkHttpCallback<MODEL> callback) {
        Request request = mRequest;

        // Replaces any earlier executed Call, so cancel reaches only the most recent one.
        mExecutedCall = mOkHttpClient.newCall(request);

        Response response = null;

        try {
            response = mExecutedCall.execute();
        } catch (IOException e) {
            // response stays null here, so doResponse below does nothing and onFailure is the only
            // callback.
            callback.onFailure(this, mExecutedCall, e);
        }

        doResponse(this, mExecutedCall, response, callback);
    }

    /***
     * 加入队列的OkHttpRequest请求
     *
     * @param cb 回调。实现{@link com.syvitec.sdk.http.IOkHttpCallback#onParseResponseFailure(IOkHttpRequest, Call, Throwable)} 这个方法时，主要用于处理Model转换异常的情况，开发者可以返回一个相应的Model对象表示Model转换异常的情况，返回非null时仍会执行该回调的{@link com.syvitec.sdk.http.IOkHttpCallback#onResponse(IOkHttpRequest, Object, Response)}方法，返回null时则不会执行
     */
    @Override
    public void enqueue(final IOkHttpCallback<MODEL> cb) {
        Request request = mRequest;

        mEnqueuedCall = mOkHttpClient.newCall(request);

        // OkHttp runs these callbacks on its own dispatcher thread, not on the caller's thread.
        mEnqueuedCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onFailure(BaseOkHttpRequest.this, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                doResponse(BaseOkHttpRequest.this, call, response, cb);
            }
        });
    }

    /**
     * 取消本次OkHttpRequest请求
     */
    @Override
    public void cancel() {
        OkHttpHelper.cancelCall(mExecutedCall);
        OkHttpHelper.cancelCall(mEnqueuedCall);
    }

    /**
     * 取消所有该OkHttpRequest请求
     */
    @Override
    public void cancelAll() {
        OkHttpHelper.cancelCallByTag(getClass());
    }

    /**
     * 处理Response结果
     */
    private final void doResponse(IOkHttpRequest request, Call call, Response response, IOkHttpCallback<MODEL> callback) {
        if (response != null) {
            MODEL model = null;
            // isSuccessful means a 2xx code; any other code, such as 404, goes to onFailure.
            if (response.isSuccessful()) {
                try {
                    model = parseResponse(response);
                    // A null model is turned into an exception so it is handled like any parse
                    // error by onParseResponseFailure.
                    if (model == null)
                        throw new NullPointerException("Model must not null after parse!");
                } catch (Throwable throwable) {
                    // 对于Model转换异常的情况，单独走onParseResponseFailure流程
                    model = callback.onParseResponseFailure(request, call, throwable);
                }

                if (model != null)
                    // Model转换成功，或onParseResponseFailure返回了非null的Model
                    callback.onResponse(request, model, response);
            } else {
                try {
                    callback.onFailure(request, call, new IOException("Unexpected code " + response));
                } finally {
                    // Closed in finally so the body is released even if onFailure throws.
                    response.body().close();
                }
            }
        }
    }

    /**
     * 获取OkHttpClient
     */
    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * 获取Request
     */
    public Request getRequest() {
        return mRequest;
    }

    /**
     * 获取url
     */
    public Object getUrl() {
        // Holds whichever of String, URL or HttpUrl the constructor received.
        return mUrl;
    }
}
