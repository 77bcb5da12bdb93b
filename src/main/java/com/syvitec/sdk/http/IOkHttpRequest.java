package com.syvitec.sdk.http;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttpRequest接口
 *
 * @param <MODEL> 数据的Model
 */
public interface IOkHttpRequest<MODEL> {

    /**
     * 获取OkHttpClient
     */
    OkHttpClient createOkHttpClient();

    /**
     * 构建Request
     */
    Request createRequest();

    /**
     * 将获取到的结果解析成MODEL
     */
    MODEL parseResponse(Response response) throws IOException;

    /**
     * 执行OkHttpRequest请求
     */
    @WorkerThread
    void execute(IOkHttpCallback<MODEL> callback);

    /**
     * 加入队列的OkHttpRequest请求
     */
    @WorkerThread
    @MainThread
    @UiThread
    void enqueue(IOkHttpCallback<MODEL> callback);

    /**
     * 取消本次OkHttpRequest请求
     */
    void cancel();

    /**
     * 取消所有该OkHttpRequest请求
     */
    void cancelAll();
}
