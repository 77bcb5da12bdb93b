package com.syvitec.sdk.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * OkHttpRequest回调接口
 *
 * @param <MODEL> Response反序列化后的结果Model
 */
public interface IOkHttpCallback<MODEL> {

    /**
     * 执行Request出了异常或者Response不成功
     */
    void onFailure(IOkHttpRequest request, Call call, IOException e);

    /**
     * 转换Response失败
     */
    MODEL onParseResponseFailure(IOkHttpRequest request, Call call, Throwable t);

    /**
     * 获取到Response的结果
     */
    void onResponse(IOkHttpRequest request, MODEL model, Response response);
}
