package com.renlelia.gzb.push;

import com.tencent.mars.xlog.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the push WebSocket's connect requests: where it connects (without the tokens in the query)
 * and what came back, with the time taken, so that push connection trouble shows in the push log.
 */
public class PushConnectInterceptor implements Interceptor {

    private static final String TAG = "PushConnectInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        String target = url.scheme() + "://" + url.host() + ":" + url.port() + url.encodedPath();
        long start = System.nanoTime();
        Log.d(TAG, "connect to " + target);
        try {
            Response response = chain.proceed(request);
            long tookMs = (System.nanoTime() - start) / 1000000L;
            Log.d(TAG, "connect to " + target + " answered " + response.code() + " " + response.message()
                    + " in " + tookMs + "ms");
            return response;
        } catch (IOException e) {
            long tookMs = (System.nanoTime() - start) / 1000000L;
            Log.e(TAG, "connect to " + target + " failed after " + tookMs + "ms: " + e);
            throw e;
        }
    }
}
