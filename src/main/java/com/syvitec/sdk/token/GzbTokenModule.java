/*
 * Caches an access token with its refresh token, deadline and timeout, and renews it in the
 * background. getToken returns the cached token, or throws when it is absent or past the deadline.
 * As a side effect it starts a renewal: an IM stanza request when there is no refresh token, or an
 * HTTP refresh when little time is left. The HTTP path falls back to the stanza request on any
 * failure. Both paths overwrite the cached fields from their callback threads before calling the
 * optional callback.
 */
package com.syvitec.sdk.token;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.TokenInvalidException;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.smack.ext.token.packet.GetTokenIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.util.Date;

import org.jivesoftware.smack.packet.Stanza;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GzbTokenModule {

    private static final String TAG = "GzbTokenModule";

    private IMLib imLib;
    private Context mContext;

    private String mToken;
    private String mRefreshToken;
    private Date mDeadline;
    /**
     * getToken compares a fifth of this value directly with a millisecond difference taken from
     * mDeadline.
     */
    private long mTimeOut;

    public GzbTokenModule(Context context) {
        mContext = context;
    }

    public void onBind(IMLib imLib) {
        this.imLib = imLib;
    }

    public String getToken() throws TokenInvalidException {
        if (TextUtils.isEmpty(mToken) || mDeadline == null) {
            throw new TokenInvalidException();
        }

        Date now = new Date(System.currentTimeMillis());
        // An expired token is refused here before any renewal starts, so getToken only triggers
        // renewal while the token is still valid.
        if (now.after(mDeadline)) {
            throw new TokenInvalidException();
        }

        if (TextUtils.isEmpty(mRefreshToken)) {
            requestToken(null);
        } else if (mDeadline.getTime() - now.getTime() <= mTimeOut / 5) {// 如果服务器返回的时间小于五分之一的时间的话，我们去获取一个token吧~~~
            requestTokenByHttp(null);
        }

        return mToken;
    }

    /**
     * 通过 refresh token 获取新的 token，失败时改用 requestToken
     */
    public void requestTokenByHttp(final IResult<String, GzbErrorCode> callback) {

        // Targets the HTTPS host and port from the shared server address. Callbacks are delivered
        // on the parallel executor, not the main thread.
        GzbApisService.GetTokenApisService service = GzbApisServiceGenerator.createService(GzbApisService.GetTokenApisService.class,
                GzbIMClient.mServerAddr.getEimHttpsIP(mContext),
                GzbIMClient.mServerAddr.getEimHttpsPort(mContext),
                GzbApisServiceGenerator.getRetrofitBuilder()
                        .callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR)
        );
        GzbApisService.GetTokenApisService.GetTokenParams params = new GzbApisService.GetTokenApisService.GetTokenParams();
        params.setRefreshToken(mRefreshToken);
        // A null mRefreshToken is sent as is; getToken only takes this path when one is set.
        params.setGrantType("refresh_token");

        Call<GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError>> call = service.getToken(new GzbApisService.GetTokenApisService.GetTokenMeta(params));

        call.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError>> call, Response<GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError>> response) {
                GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError> body = response.body();
                // Retrofit also gives a null body for non-success HTTP codes, so those fall back
                // to the stanza request too.
                if (null == body) {
                    Logger.e(TAG, "onResponse body is null");
                    requestToken(callback);
                } else {
                    GzbApisService.GetTokenApisService.GetTokenResult result = body.getResult();
                    if (result != null) {
                        mToken = result.getAccessToken();
                        mRefreshToken = result.getRefreshToken();

                        // A value that does not parse leaves the previous timeout or deadline in
                        // place, while the new tokens are still stored.
                        try {
                            mTimeOut = Long.valueOf(result.getTimeOut());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            mDeadline = new Date(Long.valueOf(result.getDeadline()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onSuccess(mToken);
                        }
                    } else {
                        requestToken(callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.GetTokenApisService.GetTokenResult, GzbApisService.GetTokenApisService.GetTokenError>> call, Throwable t) {
                Logger.e(TAG, "getToken onFailure " + t.getMessage());
                // Network errors fall back to the stanza request with the same callback, so the
                // caller hears from whichever path ends the attempt.
                requestToken(callback);
            }
        });
    }

    public void requestToken(final IResult<String, GzbErrorCode> callback) {
        GetTokenIQ getTokenIQ = new GetTokenIQ();

        // The last argument, 3, is passed as the retry setting. The reply's deadline is parsed as
        // epoch milliseconds, while its timeout is taken directly as a number.
        GzbIMClient.getInstance().sendStanzaWithRetry(getTokenIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                // A reply of another stanza type changes nothing and does not call the callback.
                if (stanza instanceof GetTokenIQ) {
                    GetTokenIQ tokenIQ = (GetTokenIQ) stanza;
                    mToken = tokenIQ.getToken();
                    mRefreshToken = tokenIQ.getRefreshToken();

                    try {
                        mDeadline = new Date(Long.valueOf(tokenIQ.getDeadline()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    mTimeOut = tokenIQ.getTimeOut();

                    if (callback != null) {
                        callback.onSuccess(mToken);
                    }
                }
            }

            @Override
            public void onFailure(PacketException packetException) {
                Logger.e(TAG, "requestToken failed,  stanzaId " + getTokenIQ.getStanzaId() + "\n" + packetException);
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        }, 3);
    }
}
