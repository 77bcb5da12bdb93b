/*
 * Holds one lazily built, process-wide OkHttpClient and wraps OkHttp calls in static helpers.
 * initOkHttpHelper records the cache directory. getOkHttpClient builds the shared client on first
 * use through applyOptions, and every overload without a client argument goes through it. The
 * clone methods derive new clients from the shared one. The execute overloads run calls on the
 * caller's thread and the enqueue overloads run them on the dispatcher, some with a per-call
 * watchdog that cancels the call after a deadline. cancelCallByTag scans the shared client's
 * dispatcher.
 */
package com.syvitec.sdk.http.core;

import android.content.Context;

import com.syvitec.sdk.http.interceptor.HttpLoggingInterceptor;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpHelper {
    public static final String LOG_TAG = "OkHttpHelper";
    /**
     * Log Level.
     */
    private static final HttpLoggingInterceptor.Level DEFAULT_LOG_LEVEL = HttpLoggingInterceptor.Level.HEADERS;
    /**
     * OkHttp 缓存文件位置.
     */
    private static File sCacheDirectory;

    /**
     * 共享的 OkHttpClient 实例
     */
    private static volatile OkHttpClient sInternalClient;

    /**
     * Initialize the {@link OkHttpHelper}.
     *
     * @param context context
     */
    public static void initOkHttpHelper(Context context) {
        // Must run before the first getOkHttpClient call, because applyOptions reads this field
        // only once while building the shared client. Calling it later changes nothing for a
        // client that is already built.
        sCacheDirectory = new File(context.getExternalCacheDir(), "okhttp_cache");
    }

    /**
     * Get the {@link OkHttpClient OkHttpClient's} instance.
     *
     * @return OkHttpClient
     */
    public static OkHttpClient getOkHttpClient() {
        // Double-checked locking. The unlocked read is the fast path once the client exists, and
        // volatile makes other threads see a fully built client. The second check inside the lock
        // stops two racing threads from each building their own client.
        if (sInternalClient == null) {
            synchronized (OkHttpHelper.class) {
                if (sInternalClient == null) {
                    sInternalClient = applyOptions(new OkHttpClient.Builder());
                }
            }
        }

        return sInternalClient;
    }

    /**
     * Builds the shared client with a disk cache of 1024 * 1024 * 100 = 104,857,600 bytes in
     * sCacheDirectory, a network interceptor that logs through Logger, and 15 s connect, 15 s
     * write and 30 s read timeouts.
     */
    private static OkHttpClient applyOptions(OkHttpClient.Builder okHttpBuilder) {
        // 设置缓存目录和缓存大小（100M）
        Cache cache = new Cache(sCacheDirectory, 1024 * 1024 * 100);
        // 设置自定义的log栈日志
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {

            @Override
            public void log(String message) {
                // 按换行符拆分日志，每行再按最多 maxLogLength 个字符分段打印
                final int maxLogLength = 4000;
                int length = message.length();
                // The outer i++ steps over the '\n' where the inner loop stopped, so line breaks
                // are never printed. For "ab\ncd", "ab" prints and i becomes 2, then i++ makes it
                // 3; with no further '\n', newline becomes 5 and "cd" prints. A 9000-character
                // line prints as pieces of 4000, 4000 and 1000. An empty message prints nothing,
                // and each empty line prints an empty string.
                for (int i = 0; i < length; i++) {
                    // 当前行的结尾位置，没有换行符则取到字符结尾
                    int newline = message.indexOf('\n', i);
                    newline = newline != -1 ? newline : length;
                    do {
                        int end = Math.min(newline, i + maxLogLength);
                        Logger.printlnWithLevel(LOG_TAG, message.substring(i, end), 3);
                        i = end;
                    } while (i < newline);
                }
            }
        });
        interceptor.setLevel(DEFAULT_LOG_LEVEL);

        return okHttpBuilder
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(cache)
                .addNetworkInterceptor(interceptor)
                .build();
    }

    /**
     * newBuilder copies the shared client's settings and, in OkHttp, keeps its connection pool,
     * dispatcher and cache. The returned client is a separate instance that callers can rebuild
     * without changing the shared one.
     */
    public static OkHttpClient cloneOkHttpClient() {
        return getOkHttpClient().newBuilder().build();
    }

    /**
     * Derives a client whose TLS checks defer to the platform. The anonymous trust manager
     * forwards every method to the system X509TrustManager, and the host name verifier forwards to
     * HttpsURLConnection's default verifier. init gets null key managers, so no client certificate
     * is offered.
     */
    public static OkHttpClient cloneOkHttpsClient() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            final X509TrustManager platformTrust = defaultTrustManager();
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    platformTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    platformTrust.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return platformTrust.getAcceptedIssuers();
                }
            }}, null);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "#cloneOkHttpsClient : ", e);
        }

        HostnameVerifier ignoreHostName = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        return getOkHttpClient().newBuilder().sslSocketFactory(sslContext.getSocketFactory())
                .hostnameVerifier(ignoreHostName).build();
    }

    /**
     * Initializing the factory with a null KeyStore loads the platform's default trust store. The
     * first X509TrustManager offered is returned; if none is offered, a GeneralSecurityException
     * is thrown.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    /**
     * 以同步的方式进行HTTP请求.
     *
     * @param client  发送请求的client
     * @param request 将要同步执行的请求
     * @return 返回服务器的响应信息
     * @throws IOException 当出现IOException时抛出，如网络异常、磁盘异常等等
     */
    public static Response execute(OkHttpClient client, Request request) throws IOException {
        // The caller owns the returned Response and must close it. Network failure and
        // cancellation surface as IOException.
        return client.newCall(request).execute();
    }

    /**
     * 以同步的方式进行HTTP请求.
     *
     * @param request 将要同步执行的请求
     * @return 返回服务器的响应信息
     * @throws IOException 当出现IOException时抛出，如网络异常、磁盘异常等等
     */
    public static Response execute(Request request) throws IOException {
        return execute(getOkHttpClient(), request);
    }

    /**
     * 同步执行HTTP请求，并通过指定的Callback回调请求结果.
     *
     * @param client   发送请求的client
     * @param request  将要同步执行的请求
     * @param callback 响应回调函数
     */
    public static void execute(OkHttpClient client, Request request, Callback callback) throws IOException {
        Call call = client.newCall(request);
        // An IOException thrown by execute itself goes to the caller, not the callback. Only 2xx
        // responses reach onResponse, which then owns the body. Other responses are closed first
        // and reported as an IOException whose message holds the response's string form.
        Response response = call.execute();
        if (response.isSuccessful()) {
            callback.onResponse(call, response);
        } else {
            response.close();
            callback.onFailure(call, new IOException("Unexpected code " + response));
        }
    }

    /**
     * 同步执行HTTP请求，并通过指定的Callback回调请求结果.
     *
     * @param request  将要同步执行的请求
     * @param callback 响应回调函数
     */
    public static void execute(Request request, Callback callback) throws IOException {
        execute(getOkHttpClient(), request, callback);
    }

    /**
     * 同步执行HTTP请求,并给定执行超时时间,超时则回调{@link Callback#onFailure(Call, IOException) onFailure(Call call,
     * IOException e)}.
     *
     * @param client   发送请求的client
     * @param request  将要同步执行的请求
     * @param callback 响应回调函数
     * @param duration 最大超时时常
     * @param unit     最大超时时常时间单位
     */

    public static void execute(OkHttpClient client, Request request, Callback callback,
                               long duration, TimeUnit unit) {
        // Runs the call on this thread while a one-thread scheduler acts as a watchdog. Unlike the
        // overload above, nothing is thrown: every IOException goes to onFailure. With a duration
        // of 5 SECONDS and a server that takes 8 s, the watchdog cancels at 5 s, execute then
        // throws, and the catch block reports that exception.
        Call call = client.newCall(request);
        // Set once execute returns, so a watchdog firing between that return and shutdownNow logs
        // instead of canceling a finished call.
        final AtomicBoolean isExecuteCompleted = new AtomicBoolean(false);
        // A new scheduler is created for each call. Both exit paths below call shutdownNow, which
        // also drops the pending watchdog task.
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                // Three outcomes when the deadline passes: the call was already canceled elsewhere
                // (for example through cancelCall), it finished just before shutdown, or it is
                // still running and is canceled here.
                if (!call.isCanceled()) {
                    if (!isExecuteCompleted.get()) {
                        Logger.w(LOG_TAG,
                                "execute Request is time out, cancel success!\n" + request);
                        call.cancel();
                    } else {
                        Logger.w(LOG_TAG,
                                "execute Request is time out, but completed, so skip cancel!\n"
                                        + request);
                    }
                } else {
                    Logger.w(LOG_TAG,
                            "execute Request is time out, but canceled already!\n" + request);
                }
            }
        }, duration, unit);
        try {
            Response response = call.execute();
            isExecuteCompleted.set(true);
            scheduledExecutorService.shutdownNow();
            Logger.printlnWithLevel(LOG_TAG, "Call was expected to fail, but completed!\n" + request, 5);
            // The same 2xx split as the overload without a deadline.
            if (response.isSuccessful()) {
                callback.onResponse(call, response);
            } else {
                response.close();
                callback.onFailure(call, new IOException("Unexpected code " + response));
            }
        } catch (IOException e) {
            scheduledExecutorService.shutdownNow();
            callback.onFailure(call, e);
        }
    }

    /**
     * 同步执行HTTP请求,并给定执行超时时间,超时则回调{@link Callback#onFailure(Call, IOException) onFailure(Call call,
     * IOException e)}.
     *
     * @param request  将要同步执行的请求
     * @param callback 响应回调函数
     * @param duration 最大超时时常
     * @param unit     最大超时时常时间单位
     */
    public static void execute(Request request, Callback callback, long duration, TimeUnit unit) {
        execute(getOkHttpClient(), request, callback, duration, unit);
    }

    /**
     * 异步的方式进行HTTP请求.
     *
     * @param client  发送请求的client
     * @param request 将要异步执行的请求
     * @return call
     */
    public static Call enqueue(OkHttpClient client, Request request) {
        // The no-op callback discards both the response and any failure, so the returned Call is
        // useful only for canceling.
        return enqueue(client, request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * 异步的方式进行HTTP请求.
     *
     * @param request 将要异步执行的请求
     * @return call
     */
    public static Call enqueue(Request request) {
        return enqueue(getOkHttpClient(), request);
    }

    /**
     * 异步执行HTTP请求，并通过指定的Callback回调请求结果.
     *
     * @param client   发送请求的client
     * @param request  将要异步执行的请求
     * @param callback 响应回调函数
     * @return call
     */
    public static Call enqueue(OkHttpClient client, Request request, Callback callback) {
        // Returns at once. The callback runs later on a dispatcher thread, not on the caller's
        // thread.
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * 异步执行HTTP请求，并通过指定的Callback回调请求结果.
     *
     * @param request  将要异步执行的请求
     * @param callback 响应回调函数
     * @return call
     */
    public static Call enqueue(Request request, Callback callback) {
        return enqueue(getOkHttpClient(), request, callback);
    }

    /**
     * 异步执行HTTP请求,并给定执行超时时间,超时则回调{@link Callback#onFailure(Call, IOException) onFailure(Call call,
     * IOException e)}.
     *
     * @param client           发送请求的client
     * @param request          将要异步执行的请求
     * @param responseCallback 响应回调函数
     * @param duration         最大超时时常
     * @param unit             最大超时时常时间单位
     * @return call
     */
    public static Call enqueue(OkHttpClient client, Request request, final Callback responseCallback
            , long duration, TimeUnit unit) {
        // Uses the same watchdog as the synchronous overload, but completion is marked on the
        // dispatcher thread inside the wrapping callback. OkHttp reports a call canceled by the
        // watchdog through onFailure, so responseCallback still hears back once. The returned Call
        // lets the caller cancel sooner, after which the watchdog only logs.
        final Call call = client.newCall(request);
        final AtomicBoolean isEnqueueCompleted = new AtomicBoolean(false);
        final ScheduledExecutorService sES = Executors.newScheduledThreadPool(1);
        sES.schedule(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    if (!isEnqueueCompleted.get()) {
                        Logger.w(LOG_TAG,
                                "enqueue Request is time out, cancel success!\n" + request);
                        call.cancel();
                    } else {
                        Logger.w(LOG_TAG,
                                "enqueue Request is time out, but completed, so skip cancel!\n"
                                        + request);
                    }
                } else {
                    Logger.w(LOG_TAG,
                            "enqueue Request is time out, but canceled already!\n" + request);
                }
            }
        }, duration, unit);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // The flag is set and the scheduler shut down before forwarding, so the watchdog
                // cannot cancel the call while responseCallback is still handling it.
                isEnqueueCompleted.set(true);
                sES.shutdownNow();
                responseCallback.onFailure(call, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                isEnqueueCompleted.set(true);
                sES.shutdownNow();
                responseCallback.onResponse(call, response);
            }
        });
        return call;
    }

    /**
     * 异步执行HTTP请求,并给定执行超时时间,超时则回调{@link Callback#onFailure(Call, IOException) onFailure(Call call,
     * IOException e)}.
     *
     * @param request          将要异步执行的请求
     * @param responseCallback 响应回调函数
     * @param duration         最大超时时常
     * @param unit             最大超时时常时间单位
     */
    public static void enqueue(Request request, Callback responseCallback, long duration, TimeUnit unit) {
        // Unlike the other enqueue overloads this one drops the Call, so the request can be
        // stopped only by its deadline or by cancelCallByTag.
        enqueue(getOkHttpClient(), request, responseCallback, duration, unit);
    }

    /**
     * 取消请求.
     *
     * @param call 请求的call
     */
    public static void cancelCall(Call call) {
        // Accepts null and skips calls that are already canceled, so repeated calls are harmless.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * 取消请求.
     *
     * @param tag 请求的标签
     */

    public static void cancelCallByTag(Object tag) {
        // Only the shared client's dispatcher is scanned. Calls on clients from the clone methods
        // are still found, since newBuilder keeps that dispatcher; calls on an unrelated client
        // are not. A call sits in either the queued or the running list, so both are checked.
        // tag.equals(null) is false, so untagged calls never match, and a null tag does nothing.
        if (tag != null) {
            //queued 等待被执行的call
            for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
                Object callTag = call.request().tag();
                if (tag.equals(callTag)) {
                    call.cancel();
                }
            }
            //runningcall 正在被执行的call
            for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
                Object callTag = call.request().tag();
                if (tag.equals(callTag)) {
                    call.cancel();
                }
            }
        }
    }
}
