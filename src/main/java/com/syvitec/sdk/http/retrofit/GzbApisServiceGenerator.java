/*
 * Builds Retrofit service proxies for an HTTPS host and port, each on an OkHttp client derived
 * from the client OkHttpHelper supplies. One Retrofit.Builder is created lazily with the
 * error-handling call adapter and the FastJson converters, and callers pass it back into a
 * createService overload. Each overload sets the builder's base URL and a new client, with or
 * without an interceptor that adds authentication headers, then builds Retrofit and creates the
 * service. The builder is shared, and baseUrl and client change it in place, so two of the
 * overloads build it while holding a lock on that builder.
 */
package com.syvitec.sdk.http.retrofit;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.ExecutorThreadFactory;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class GzbApisServiceGenerator {
    private final static String TAG = GzbApisServiceGenerator.class.getSimpleName();

    private static final String API_BASE_URL = "https://%s:%s/";

    /**
     * Volatile so the unlocked read in getRetrofitBuilder sees a fully constructed builder
     * published by another thread.
     */
    private static volatile Retrofit.Builder sBuilder = null;

    public static final Executor MAIN_THREAD_EXECUTOR = MainThreadExecutor.newInstance();
    /**
     * Cached pool: a thread is created when none is idle, and idle threads are reused; the threads
     * come from ExecutorThreadFactory.
     */
    public static final Executor PARALLEL_EXECUTOR = Executors.newCachedThreadPool(new ExecutorThreadFactory("GzbApisServiceGenerator Executor"));
    /**
     * Alias of MAIN_THREAD_EXECUTOR, not a separate executor.
     */
    public static final Executor DEFAULT_EXECUTOR = MAIN_THREAD_EXECUTOR;

    public static Retrofit.Builder getRetrofitBuilder() {
        // Double-checked locking: the outer check avoids the lock once the builder exists; the
        // inner check stops two threads that both saw null from each creating a builder.
        if (sBuilder == null) {
            synchronized (Retrofit.Builder.class) {
                if (sBuilder == null) {
                    sBuilder = createBuilder();
                }
            }
        }
        return sBuilder;
    }

    @NonNull
    private static Retrofit.Builder createBuilder() {
        // Retrofit asks converter factories in the order they were added, so the RPC factory sees
        // each parameter first; where it returns null, plain FastJson handles the parameter.
        return new Retrofit.Builder()
                .callbackExecutor(MAIN_THREAD_EXECUTOR)
                .addCallAdapterFactory(GzbErrorHandlingCallAdapterFactory.create())
                .addConverterFactory(new GzbRpcjsonQueryParamConverterFactory(FastJsonConverterFactory.create()))
                .addConverterFactory(FastJsonConverterFactory.create());
    }

    @NonNull
    private static OkHttpClient.Builder createHttpClientBuilder() {
        //newBuilder出来的client与原client共用同一个dispatcher和连接池
        return OkHttpHelper.cloneOkHttpsClient().newBuilder();
    }

    public static <S> S createService(
            @NonNull Class<S> serviceClass, String hostname, int port,
            @NonNull Retrofit.Builder builder) {
        Retrofit retrofit;
        // baseUrl and client change the passed builder in place; the lock keeps another thread
        // from building a Retrofit with one caller's URL and another caller's client.
        synchronized (builder) {
            // Each call gets a new OkHttpClient, and the shared builder keeps the last base URL
            // and client set on it.
            builder = builder.baseUrl(String.format(API_BASE_URL, hostname, port))
                    .client(createHttpClientBuilder().build());
            retrofit = builder.build();
        }
        return retrofit.create(serviceClass);
    }

    /**
     * basic http authenctication
     *
     * @param <S>
     * @param clazz
     * @param hostname
     * @param port
     * @param builder
     * @param username
     * @param password
     * @return
     */
    public static <S> S createService(
            Class<S> clazz, String hostname,int port,
            @NonNull Retrofit.Builder builder, String username, String password) {
        // Only null is rejected; empty names or passwords are encoded as given.
        if (username == null || password == null) {
            throw new IllegalArgumentException("'username' and 'password' must not null!");
        }
        String temp = username + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, since a line break would break the header.
        // Example: "user:pw" becomes "Basic dXNlcjpwdw==".
        final String basic = "Basic " + Base64.encodeToString(temp.getBytes(), Base64.NO_WRAP);

        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        // The interceptor runs for every request on this client; header() replaces any existing
        // value instead of adding a second one.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .header("Authorization", basic)
                        .header("Accept", "application/json")
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.baseUrl(String.format(API_BASE_URL, hostname, port)).client(client).build();
        return retrofit.create(clazz);
    }

    /**
     * custom http authentication
     *
     * @param <S>
     * @param clazz
     * @param hostname
     * @param port
     * @param builder
     * @param authToken
     * @return
     */
    public static <S> S createService(
            Class<S> clazz, String hostname,int port,
            @NonNull Retrofit.Builder builder, String authToken) {
        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("'authToken' must not empty!");
        }
        final String bearer = authToken;
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .header("Authorization", bearer)
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.baseUrl(String.format(API_BASE_URL, hostname, port)).client(client).build();
        return retrofit.create(clazz);
    }

    /**
     * bearer authentication(JWT)
     *
     * @param clazz
     * @param hostname
     * @param port
     * @param builder
     * @param token
     * @return
     */
    public static <S> S createService(
            Class<S> clazz, String hostname, int port,
            @NonNull Retrofit.Builder builder, final AccessToken token) {
        if (token == null) {
            throw new IllegalArgumentException("'token' must not empty!");
        }
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .header("Accept", "application/json")
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.baseUrl(String.format(API_BASE_URL, hostname, port)).client(client).build();
        return retrofit.create(clazz);
    }

    public static <S> S createService(
            Class<S> clazz, String hostname, int port,
            @NonNull Retrofit.Builder builder, final XAccessToken authToken) {
        if (authToken == null) {
            throw new IllegalArgumentException("'authToken' must not empty!");
        }
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .header(authToken.getName(), authToken.getAccessToken())
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        OkHttpClient client = httpClient.build();
        Retrofit retrofit;
        // The lock covers only baseUrl, client and build, the steps that change the shared
        // builder.
        synchronized (builder) {
            retrofit = builder.baseUrl(String.format(API_BASE_URL, hostname, port)).client(client).build();
        }
        return retrofit.create(clazz);
    }

    /**
     * Mutable token pair that the bearer createService interceptor reads each time a request is
     * made.
     */
    public static class AccessToken {
        private String access_token;
        private String token_type;

        /**
         * @return The accessToken
         */
        public String getAccessToken() {
            return access_token;
        }

        /**
         * @param access_token The access_token
         */
        public void setAccessToken(String access_token) {
            this.access_token = access_token;
        }

        /**
         * @return The tokenType
         */
        public String getTokenType() {
            //首字母转为大写
            if (Character.isUpperCase(token_type.charAt(0)) == false) {
                // Upper-cases only the first character and stores the result back, so later calls
                // skip the conversion; "bearer" becomes "Bearer". token_type must be non-null and
                // non-empty, or charAt throws.
                token_type = Character.toString(token_type.charAt(0)).toUpperCase() + token_type.substring(1);
            }
            return token_type;
        }

        /**
         * @param tokenType The token_type
         */
        public void setTokenType(String tokenType) {
            this.token_type = tokenType;
        }
    }

    /**
     * Token sent under its own header instead of Authorization; the value cannot be changed after
     * construction.
     */
    public static class XAccessToken {
        private String access_token;

        public XAccessToken(String access_token) {
            this.access_token = access_token;
        }

        public String getName() {
            // Fixed header name used by the XAccessToken overload of createService.
            return "x-access-token";
        }

        /**
         * @return The access_token
         */
        public String getAccessToken() {
            return access_token;
        }

    }
}
