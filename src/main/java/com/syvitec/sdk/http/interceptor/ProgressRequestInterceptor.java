/*
 * Reports upload progress by swapping a request's body for a ProgressRequestBody that wraps the
 * original body and the listener, then proceeding with the rebuilt request. The body gets both
 * requests only after the rebuild, because the rebuilt request cannot exist until the wrapping
 * body does.
 */
package com.syvitec.sdk.http.interceptor;

import com.syvitec.sdk.http.progress.body.ProgressRequestBody;
import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求上传进度拦截器.
 */
public class ProgressRequestInterceptor extends ProgressInterceptor {

    public ProgressRequestInterceptor(IProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originRequest = chain.request();
        // Requests without a body, such as GET, have nothing to measure and pass through
        // unchanged.
        if (originRequest.body() == null) {
            return chain.proceed(originRequest);
        }

        ProgressRequestBody requestBody = ProgressRequestBody
                .create(originRequest.body(), getProgressListener());
        // Reusing the original method keeps the verb intact while only the body is replaced.
        Request wrappedRequest = originRequest.newBuilder()
                .method(originRequest.method(), requestBody).build();
        requestBody.setOriginalRequest(originRequest);
        requestBody.setWrappedRequest(wrappedRequest);
        return chain.proceed(wrappedRequest);
    }
}
