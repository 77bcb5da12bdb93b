package com.syvitec.sdk.http.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A call adapter that maps HTTP responses and failures onto the methods of {@link GzbCallback}.
 * <p>
 * Use as follows:
 * <pre><code>
 * Retrofit retrofit = new Retrofit.Builder()
 *     .baseUrl(<i>your API's base URL</i>)
 *     .addCallAdapterFactory(GzbErrorHandlingCallAdapterFactory.create())
 *     .build();
 * </code></pre>
 * <p/>
 * Then you can use <code>GzbCall<ResponseBody></code> etc for your service method.
 * When enqueued, the {@code GzbCall} invokes the {@link GzbCallback} method matching
 * the response status code or failure kind.
 * <p/>
 */
public final class GzbErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    /**
     * The return type a service method declares for dispatch by status code through GzbCallback.
     */
    public interface GzbCall<T> {
        void cancel();

        void enqueue(GzbCallback<T> callback);

        /**
         * Synchronously send the request and return its response.
         *
         * @throws IOException if a problem occurred talking to the server.
         */
        Response<T> execute() throws IOException;

        GzbCall<T> clone();
    }

    public interface GzbCallback<T> {

        /** Called for [200, 300) responses. */
        void onSuccess(Call<T> call, Response<T> response);

        /** Called for 401 responses. */
        void onUnauthenticated(Call<T> call, Response<T> response);

        /** Called for [400, 500) responses. */
        void onClientError(Call<T> call, Response<T> response);

        /** Called for [500, 600) response. */
        void onServerError(Call<T> call, Response<T> response);

        /** Called for network errors while making the call. */
        void onNetworkError(Call<T> call, IOException e);

        /** Called for unexpected errors while making the call. */
        void onUnexpectedError(Call<T> call, Throwable t);

        void onCanceled(Call<T> call, Throwable t);
    }

    /**
     * With a null executor, callbacks stay on the thread that completed the call.
     */
    public static <T> Callback<T> mapCallback(final GzbCallback<T> callback) {
        return mapCallback(callback, null);
    }

    /**
     * Wraps the given {@link GzbCallback} in a retrofit {@link Callback} that dispatches by
     * status code or failure kind. Callback methods run on the specified executor; passing
     * {@code null} as an executor will execute on the original call's completion thread.
     */
    public static <T> Callback<T> mapCallback(
            final GzbCallback<T> callback, final Executor executor) {
        return new Callback<T>() {
            @Override
            public void onResponse(final Call<T> call, final Response<T> response) {
                if (executor != null) {  //为空是不改变它的回调线程
                    executor.execute(new Runnable() {
                        @Override public void run() {
                            doOnResponse(call, response);
                        }
                    });
                } else {
                    doOnResponse(call, response);
                }
            }

            @Override public void onFailure(final Call<T> call, final Throwable t) {
                if (executor != null) {
                    executor.execute(new Runnable() {
                        @Override public void run() {
                            doOnFailure(call, t);
                        }
                    });
                } else {
                    doOnFailure(call, t);
                }
            }

            private void doOnResponse(Call<T> call, Response<T> response) {
                int code = response.code();
                // Order matters: 401 is checked before the general 4xx range so it goes to
                // onUnauthenticated and never to onClientError.
                if (code >= 200 && code < 300) {
                    callback.onSuccess(call, response);
                } else if (code == 401) {
                    callback.onUnauthenticated(call, response);
                } else if (code >= 400 && code < 500) {
                    callback.onClientError(call, response);
                } else if (code >= 500 && code < 600) {
                    callback.onServerError(call, response);
                } else {
                    callback.onUnexpectedError(call, new RuntimeException("Unexpected response " + response));
                }
            }

            private void doOnFailure(Call<T> call, Throwable t) {
                // Cancellation is checked first because a cancelled call usually fails with an
                // IOException, which would otherwise be reported as a network error.
                if (call.isCanceled()) {
                    callback.onCanceled(call, t);
                } else if (t instanceof IOException) {
                    callback.onNetworkError(call, (IOException) t);
                } else {
                    callback.onUnexpectedError(call, t);
                }
            }
        };
    }

    public static GzbErrorHandlingCallAdapterFactory create() {
        // A null executor here means callbacks run on Retrofit's own callbackExecutor and are not
        // switched again.
        return new GzbErrorHandlingCallAdapterFactory(null); //callbacks then run on retrofit.callbackExecutor
    }

    public static GzbErrorHandlingCallAdapterFactory createWithExecutor(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("callbackExecutor == null");
        }
        return new GzbErrorHandlingCallAdapterFactory(executor);
    }

    private final Executor mCallbackExecutor;

    private GzbErrorHandlingCallAdapterFactory(Executor callbackExecutor) {
        mCallbackExecutor = callbackExecutor;
    }

    @Override
    public CallAdapter<GzbCall<?>> get(Type returnType, Annotation[] annotations, final Retrofit retrofit) {
        // Returning null lets Retrofit try the next adapter factory for return types that are not
        // GzbCall.
        if (getRawType(returnType) != GzbCall.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("GzbCall must have generic type (e.g., GzbCall<ResponseBody>)");
        }
        // The single type argument, e.g. ResponseBody in GzbCall<ResponseBody>, is what converters
        // produce.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<GzbCall<?>>() {
            @Override public Type responseType() {
                return responseType;
            }

            @Override @SuppressWarnings("unchecked")
            public <R> GzbCall<R> adapt(Call<R> call) {
                //只有与retrofit自带的callbackExecutor不同时才再切换线程
                Executor executor = (mCallbackExecutor != null &&
                        mCallbackExecutor != retrofit.callbackExecutor())? mCallbackExecutor : null;
                return new GzbCallAdapter<R>(call, executor);
            }
        };
    }

    private static class GzbCallAdapter<T> implements GzbCall<T> {
        private final Call<T> mCall;
        private final Executor mCallbackExecutor;

        GzbCallAdapter(Call<T> call, Executor callbackExecutor) {
            this.mCall = call;
            this.mCallbackExecutor = callbackExecutor;
        }

        @Override public void cancel() {
            mCall.cancel();
        }

        @Override
        public void enqueue(GzbCallback<T> callback) {
            mCall.enqueue(mapCallback(callback, mCallbackExecutor));
        }

        @Override public Response<T> execute() throws IOException {
            return mCall.execute();
        }

        @Override
        public GzbCall<T> clone() {
            // The clone keeps the same executor so that it dispatches callbacks the same way as
            // the original.
            return new GzbCallAdapter<>(mCall.clone(), mCallbackExecutor);

        }
    }
}
