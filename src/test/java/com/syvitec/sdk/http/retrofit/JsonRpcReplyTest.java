package com.syvitec.sdk.http.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.http.retrofit.GzbApisService.JsonRpcResponse;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService.PreLoginError;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService.PreLoginResult;
import com.syvitec.sdk.http.retrofit.GzbErrorHandlingCallAdapterFactory.GzbCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Call;
import retrofit2.Response;

/**
 * JSON-RPC replies read through the SDK's Retrofit setup (its converters and call adapter), with
 * an OkHttp client that answers in place of the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonRpcReplyTest {

    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private String mRequestedUrl;

    private PreLoginApisService serviceReplying(final int status, final String json) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) {
                mRequestedUrl = chain.request().url().toString();
                return new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(status).message("reply")
                        .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
            }
        }).build();
        return GzbApisServiceGenerator.getRetrofitBuilder().baseUrl("https://127.0.0.1:9091/")
                .client(client).callbackExecutor(DIRECT).build().create(PreLoginApisService.class);
    }

    private static PreLoginApisService.PreLoginMeta preLogin() {
        PreLoginApisService.PreLoginParams params = new PreLoginApisService.PreLoginParams();
        params.key = "gzb_android_alice";
        return new PreLoginApisService.PreLoginMeta(params);
    }

    @Test
    public void errorReplyMapsToItsErrorCode() throws Exception {
        JsonRpcResponse<PreLoginResult, PreLoginError> body = serviceReplying(200,
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":1104,\"message\":\"受限\","
                        + "\"message_en-US\":\"Account limited\"}}")
                .preLogin(preLogin()).execute().body();

        assertTrue(mRequestedUrl, mRequestedUrl.contains("utils.client.preLogin"));
        assertFalse(body.isSuccessful());
        assertEquals(GzbErrorCode.ERROR_ACCOUNT_LIMITED, GzbErrorCode.fromInt(body.getError().getCode()));
        assertEquals("Account limited", body.getError().getMessageUS());
    }

    @Test
    public void unauthorizedStatusGoesToItsOwnCallback() throws Exception {
        final List<String> calls = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        serviceReplying(401, "").preLogin(preLogin()).enqueue(
                new GzbCallback<JsonRpcResponse<PreLoginResult, PreLoginError>>() {
                    private void called(String name) {
                        calls.add(name);
                        done.countDown();
                    }

                    @Override
                    public void onSuccess(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                        called("onSuccess");
                    }

                    @Override
                    public void onUnauthenticated(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                        called("onUnauthenticated");
                    }

                    @Override
                    public void onClientError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                        called("onClientError");
                    }

                    @Override
                    public void onServerError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                        called("onServerError");
                    }

                    @Override
                    public void onNetworkError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            IOException e) {
                        called("onNetworkError");
                    }

                    @Override
                    public void onUnexpectedError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call,
                            Throwable t) {
                        called("onUnexpectedError");
                    }

                    @Override
                    public void onCanceled(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Throwable t) {
                        called("onCanceled");
                    }
                });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[onUnauthenticated]", calls.toString());
    }
}
