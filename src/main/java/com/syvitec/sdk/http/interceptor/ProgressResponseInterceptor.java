/*
 * Reports download progress by letting the call complete down the chain, then replacing the
 * response body with a ProgressResponseBody that wraps the original body and the listener. The
 * wrapper gets both the original and the rebuilt response, and the rebuilt one is returned so
 * callers read through the wrapper.
 */
package com.syvitec.sdk.http.interceptor;

import com.syvitec.sdk.http.progress.body.ProgressResponseBody;
import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 响应拦截器.
 */
public class ProgressResponseInterceptor extends ProgressInterceptor {

    public ProgressResponseInterceptor(IProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        ProgressResponseBody responseBody = ProgressResponseBody
                .create(response.body(), getProgressListener());

        Response wrappedResponse = response.newBuilder()
                .body(responseBody).build();

        responseBody.setOriginalResponse(response);
        responseBody.setWrappedResponse(wrappedResponse);

        return wrappedResponse;
    }
}
