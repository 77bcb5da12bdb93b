/*
 * Runs the client login sequence and the work that follows it. login picks an HTTPS address (the
 * outer one, or the inner one if the outer host doesn't answer), refreshes the cached general
 * configuration and requests the server address list. It then either pre-logins, which checks
 * account status, device binding and upgrade needs, or on reconnect goes straight to doRealLogin,
 * which hands the credentials to the bound IMLib. Once the IM layer connects, loginForNormal,
 * loginForCallEvent or loginForReconnect open the per-user database and send follow-up requests,
 * and syncAllData pulls groups, friends, messages and other data. State is shared mostly through
 * SharePreHelper and UserPreHelper preferences and the GzbIMClient singleton. onBind must supply
 * an IMLib before login gets past its retry loop, and the login type should be set before login
 * starts.
 */
package com.syvitec.sdk.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.chatmessage.ReceiveMsgUnreadNumMgr;
import com.syvitec.sdk.constant.EIMConstant;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.contact.data.ClientStatus;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.exception.AesException;
import com.syvitec.sdk.http.retrofit.GzbApisService.GeneralConfigApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.GeneralConfigApisService.GeneralConfigError;
import com.syvitec.sdk.http.retrofit.GzbApisService.GeneralConfigApisService.GeneralConfigResult;
import com.syvitec.sdk.http.retrofit.GzbApisService.GetCorpCodeApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.GetCorpCodeApisService.GetCorpCodeResult;
import com.syvitec.sdk.http.retrofit.GzbApisService.JsonRpcResponse;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService.PreLoginError;
import com.syvitec.sdk.http.retrofit.GzbApisService.PreLoginApisService.PreLoginResult;
import com.syvitec.sdk.http.retrofit.GzbApisService.SSOLoginApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.SSOLoginApisService.SSOLoginError;
import com.syvitec.sdk.http.retrofit.GzbApisService.SSOLoginApisService.SSOLoginResult;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.http.retrofit.GzbErrorHandlingCallAdapterFactory.GzbCallback;
import com.syvitec.sdk.im.GzbConnection.IConnChangeCallback;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.rpc.ServerAddr;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountGet;
import com.syvitec.sdk.smack.ext.strategy.packet.SetPacketStrategy;
import com.syvitec.sdk.utils.AesBase64Cipher;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.VersionUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DigestUtils;
import com.syvitec.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.util.XmppStringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 管理登录相关.
 */
public class GzbLoginModule {
    private static final String TAG = "GzbLoginModule";

    /**
     * Application or caller context, used for every preference read and write and for opening the
     * per-user database.
     */
    private Context mContext;
    /**
     * Set only by onBind. While it is null, login keeps rescheduling itself and doRealLogin does
     * nothing, so the callback is never called.
     */
    private IMLib mIMLib;
    /**
     * Set through setGzbLoginType. preLogin treats RE_CONNECT and CALL_EVENT alike: it skips the
     * installation query and the status, binding and version checks.
     */
    private GzbLoginType mGzbLoginType;
    private Handler mHandler;
    /**
     * Set through setNewRegisteredUser. A pre-login username equal to this value passes the
     * device-binding check even when this device has no binding record for it.
     */
    private String mNewRegisteredUser = "";
    /**
     * Shared static ServerAddr instance. login fills it through request, loginForCallEvent
     * refreshes it with load, and doRealLogin reads the XMPP IP and port from it.
     */
    public static final ServerAddr mServerAddr = ServerAddr.getInstance();


    /**
     * Keeps the context only. mIMLib stays null until onBind is called, so a login started before
     * that only schedules retries.
     */
    public GzbLoginModule(Context ctx) {
        mContext = ctx;

        // Bound to the main looper. It is used only to post the delayed login retry, which is why
        // handleMessage is empty.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

            }
        };
    }

    /**
     * Must be called before login can do any network work; doRealLogin also depends on the
     * instance stored here.
     */
    public void onBind(IMLib imLib) {
        mIMLib = imLib;
    }


    /**
     * 通过用户帐号和密码登录
     *
     * @param account  登录用户名
     * @param passWord 密码
     * @param callback 结果回调
     */
    public void login(final String account, final String passWord, final IResult<String, GzbErrorCode> callback) {
        // Without an IMLib, the else branch reposts this same call every second on the main
        // thread, with no retry limit, until onBind has been called.
        if (null != mIMLib) {
            // The reachability probe and preference reads block, so they run on a dedicated thread
            // named GzbLoginThread instead of the caller's thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called before the outer and inner addresses are read back from
                        // preferences below.
                        SharePreHelper.saveHttpsServers(mContext);
                        String httpsIp = SharePreHelper.getHttpsOuterIp(mContext);
                        int httpsPort = SharePreHelper.getHttpsOutPort(mContext);
                        String httpsInnerIp = SharePreHelper.getHttpsInnerIp(mContext);
                        int httpsInnerPort = SharePreHelper.getHttpsInnerPort(mContext);
                        // The outer address is probed first. If it fails, both the IP and the port
                        // switch to the inner pair, so an outer IP is never paired with an inner
                        // port.
                        boolean isreachable = NetworkUtils.isHostReachable(httpsIp, httpsPort, 2000, 1);
                        if (!isreachable) {
                            httpsIp = httpsInnerIp;
                        }
                        if (!isreachable) {
                            httpsPort = httpsInnerPort;
                        }

                        // The type is read through the GzbIMClient singleton's login module, not
                        // through mGzbLoginType directly.
                        final GzbLoginType loginType = GzbIMClient.getInstance().loginModule().getGzbLoginType();
                        // Copied into final locals because the anonymous ServerAddr callback below
                        // captures them.
                        final String finalHttpsIp = httpsIp;
                        final int finalHttpsPort = httpsPort;
                        String localVersion = SharePreHelper.getGeneralConfig(mContext, "general.config.version");
                        // The caller's callback goes to the config refresh only on RE_CONNECT;
                        // otherwise the refresh runs with no listener. On reconnect the private
                        // overload suppresses the success call, so only config errors reach the
                        // caller. The refresh runs in parallel with the address request below; it
                        // is not awaited.
                        getGeneralConfig(finalHttpsIp, finalHttpsPort, localVersion, loginType == GzbLoginType.RE_CONNECT ? callback : null);
                        String key = "";
                        mServerAddr.request(mContext, httpsIp, httpsPort, null, 0, key,
                                new Callback<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>>() {
                                    @Override
                                    public void onResponse(Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> call,
                                                           Response<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> response) {
                                        Logger.i(TAG, "[Login Process]  request Server Addr success !");

                                        // CALL_EVENT also takes the preLogin branch, but preLogin
                                        // treats it like a reconnect and calls doRealLogin right
                                        // away. Only RE_CONNECT skips preLogin here, and it uses
                                        // the stored XMPP user id instead of the typed account.
                                        if (loginType != GzbLoginType.RE_CONNECT) {
                                            //预登陆
                                            preLogin(finalHttpsIp, finalHttpsPort, account, passWord, callback);
                                        } else {
                                            //走登陆
                                            String loginName = UserPreHelper.getXmppUserIdFromPreference(mContext);
                                            doRealLogin(loginName, passWord, callback);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> call, Throwable t) {
                                        // Any failure to get the server address list is reported
                                        // as a general error, and no login is attempted.
                                        Logger.e(TAG, "[Login Process]  request Server Addr failed " + t);
                                        GzbErrorCode errorCode = GzbErrorCode.ERROR_GENERAL_ERROR;

                                        if (null != callback) {
                                            callback.onError(errorCode);
                                        }

                                    }
                                });
                        // Logged right after the request is enqueued, so this line usually prints
                        // before the ServerAddr callback runs.
                        Logger.d(TAG, "[Login Process] onResult httpsIp " + httpsIp + " httpsPort " + httpsPort + " isReachable " + isreachable);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != callback) {
                            callback.onError(GzbErrorCode.ERROR_SERVER_NOT_REACHABLE);
                        }
                    }

                }
            }, "GzbLoginThread");
            t.start();

        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    login(account, passWord, callback);
                }
            }, 1000);
        }
    }

    /**
     * 通过客户key获取地址列表服务器的地址
     */
    public void getLoginAddressByCorpCode(String ip, int port, String clientkey, final IResult<String, GzbErrorCode> callBack) {


        // Callbacks for this request run on GzbApisServiceGenerator.PARALLEL_EXECUTOR rather than
        // on the caller's thread.
        GetCorpCodeApisService requestDiscovery = GzbApisServiceGenerator.createService(GetCorpCodeApisService.class, ip, port, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        Call<GetCorpCodeResult> call = requestDiscovery.getCorpCode(clientkey);

        call.enqueue(new Callback<GetCorpCodeResult>() {
            @Override
            public void onResponse(Call<GetCorpCodeResult> call, Response<GetCorpCodeResult> response) {

                // An HTTP status outside 2xx is reported as ERROR_REQUEST_FAILED without looking
                // at the body.
                if (response.isSuccessful()) {
                    GetCorpCodeResult body = response.body();
                    if (body == null) {
                        Logger.e(TAG, "onResponse body is null");
                        if (null != callBack) {
                            callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    } else {
                        //200代表客户key存在
                        Logger.d(TAG, "resp_code: " + body.getResp_code());
                        int resp_code = -1;
                        if (body != null) {
                            // A resp_code of "200" means the client key exists; dealWithData then
                            // stores the corporate identity and HTTPS addresses. Any other code is
                            // passed to the caller as ERROR_CODE_CUSTOM, with the server's
                            // resp_msg as the description.
                            if (body.getResp_code().equals("200")) {
                                dealWithData(body, callBack);
                            } else {
                                if (null != callBack) {
                                    resp_code = Integer.valueOf(body.getResp_code());
                                    GzbErrorCode errorCode = GzbErrorCode.ERROR_CODE_CUSTOM;
                                    errorCode.setDescription(body.getResp_msg());
                                    callBack.onError(errorCode);
                                }
                            }
                        } else {
                            GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                            errorCode.setDescription("getCorpCode response body is null");
                            if (null != callBack) {
                                callBack.onError(errorCode);
                            }

                        }


                    }

                } else {
                    if (null != callBack) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCorpCodeResult> call, Throwable t) {
                Logger.e(TAG, "getCorpCode onFailure " + t.getMessage());
                GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                // An empty throwable message is replaced with a fixed text, so the error
                // description is never blank.
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }

                if (null != callBack) {
                    callBack.onError(errorCode);
                }

            }
        });

    }


    /**
     * 解析并处理服务器返回数据
     */
    private void dealWithData(GetCorpCodeResult result, IResult<String, GzbErrorCode> callback) {
        // Reads the corporate code, name and HTTPS addresses from a getCorpCode result, either as
        // plain fields or from AES-encrypted JSON. It saves them to preferences and then reports
        // success, so the next login reads the new addresses.
        GetCorpCodeResult.Data data;
        String encryptType;
        String innerIp;
        String outerIp;
        int innerPort;
        // This initial value survives only in the branch for an unrecognised encryption type; both
        // the raw and aes branches overwrite it.
        int outerPort = 5222;
        String corpCode;
        String corpName;

        data = result.getData();
        encryptType = result.getEncryptType();
        //服务不加密
        if (encryptType.equals("raw")) {
            corpCode = data.getCorpCode();
            corpName = data.getCorpName();
            innerIp = data.getInnerIp();
            outerIp = data.getOuterIp();
            // An empty port string falls back to "9091" before being converted. For example,
            // innerPort "" becomes 9091, and "8443" becomes 8443.
            innerPort = Integer.valueOf(TextUtils.isEmpty(data.getInnerPort()) ? "9091" : data.getInnerPort());
            outerPort = Integer.valueOf(TextUtils.isEmpty(data.getOuterPort()) ? "9091" : data.getOuterPort());
        }
        // 服务加密
        else if (encryptType.equals("aes")) {
            try {
                // The encrypted payload is decrypted with the key sent in the same response. The
                // resulting JSON uses dotted keys such as eim.https.inner.ip for the addresses.
                final String decrypt = AesBase64Cipher.decrypt(data.getEncrypt(), result.getEncodingAesKey());
                Logger.d(TAG, "dealWithData: plainText " + decrypt.trim());
                JSONObject jsonObject = JSON.parseObject(decrypt.trim());
                corpCode = jsonObject.getString("corpCode");
                corpName = jsonObject.getString("corpName");
                innerIp = jsonObject.getString("eim.https.inner.ip");
                outerIp = jsonObject.getString("eim.https.outer.ip");
                innerPort = Integer.valueOf(TextUtils.isEmpty(jsonObject.getString("eim.https.inner.port")) ? "9091" : jsonObject.getString("eim.https.inner.port"));
                outerPort = Integer.valueOf(TextUtils.isEmpty(jsonObject.getString("eim.https.outer.port")) ? "9091" : jsonObject.getString("eim.https.outer.port"));
            } catch (AesException e) {
                Logger.e(TAG, "dealWithData " + e);
                GzbErrorCode errorCode = GzbErrorCode.ERROR_DECRYPT_FAILED;
                errorCode.setDescription("getCorpCode AesException");
                if (null != callback) {
                    callback.onError(errorCode);
                }
                return;
            }
        } else {
            // An unknown encryption type stores empty identity and address strings with port 5222
            // for both inner and outer, and still reports success.
            corpCode = "";
            corpName = "";
            innerIp = "";
            outerIp = "";
            innerPort = 5222;
        }
        // All values are saved before onSuccess, so a caller that starts login from the success
        // callback reads the updated servers.
        SharePreHelper.saveIdentifyCodeToPreference(mContext, corpCode);
        SharePreHelper.saveCompanyNameToPreference(mContext, corpName);
        SharePreHelper.saveHttpsServers(mContext, innerIp, innerPort, outerIp, outerPort);

        if (null != callback) {
            callback.onSuccess("");
        }
    }


    /**
     * 预登陆
     */
    private void preLogin(final String httpsIp, final int httpsPort, final String account, final String passwd, final IResult<String, GzbErrorCode> callback) {
        // Checks the account with the server before the XMPP login. For normal logins it enforces
        // account status, device binding and the version-upgrade rules, then calls doRealLogin or
        // reports an error.
        Logger.w(TAG, "[Login Process] preLogin");

        //不是手机号且未带前缀时补上appKey前缀
        String key = account;
        // A non-mobile account gets the app key as a prefix, unless the app key is empty or the
        // account already contains it followed by an underscore. For example, with app key abc,
        // alice becomes abc_alice, while abc_alice and a mobile number stay unchanged.
        if (!(PhoneUtils.isMobileNumber(key)) && !TextUtils.isEmpty(GzbSdk.getGzbAppKey()) && !key.contains(GzbSdk.getGzbAppKey() + "_")) {
            key = GzbSdk.getGzbAppKey() + "_" + key;
        }

        final PreLoginApisService preLoginService = GzbApisServiceGenerator.createService(PreLoginApisService.class, httpsIp, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        PreLoginApisService.PreLoginMeta request;
        PreLoginApisService.PreLoginParams preLoginParams = new PreLoginApisService.PreLoginParams();

        preLoginParams.key = key;
        // Installation and version data are requested only for fresh logins. Reconnects and call
        // events leave type and localVersion unset.
        preLoginParams.queryInstallation = !(mGzbLoginType == GzbLoginType.RE_CONNECT || mGzbLoginType == GzbLoginType.CALL_EVENT);
        Logger.d(TAG, "[Login Process]  preLogin: " + VersionUtils.getAppVersionName(mContext) + " queryInstallation " + preLoginParams.queryInstallation);
        if (preLoginParams.queryInstallation) {
            preLoginParams.type = "android";
            preLoginParams.localVersion = VersionUtils.getAppVersionName(mContext);

        }
        request = new PreLoginApisService.PreLoginMeta(preLoginParams);


        com.syvitec.sdk.http.retrofit.GzbErrorHandlingCallAdapterFactory.GzbCall<JsonRpcResponse<PreLoginResult, PreLoginError>> call
                = preLoginService.preLogin(request);
        // GzbCallback splits the outcome into success, HTTP-class failures, cancellation, network
        // errors and unexpected errors, each handled separately below.
        call.enqueue(new GzbCallback<JsonRpcResponse<PreLoginResult, PreLoginError>>() {
            @Override
            public void onSuccess(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                final JsonRpcResponse<PreLoginResult, PreLoginError> body = response.body();
                if (body == null) {
                    Logger.e(TAG, "onResponse body is null");
                    if (null != callback) {
                        callback.onError(GzbErrorCode.ERROR_JSONRPC_ERROR);
                    }
                } else {
                    // A JSON-RPC response holds either a result or an error. The result drives the
                    // login decisions, and the error is mapped to a GzbErrorCode further down.
                    if (body.isSuccessful()) {
                        final PreLoginResult preLoginResult = body.getResult();
                        String username = preLoginResult.getUsername();
                        String status = preLoginResult.getStatus();
                        // True when the server's username matches the XMPP user id already stored
                        // on this device, which also exempts it from the binding check.
                        boolean currentUser = username.equals(UserPreHelper.getXmppUserIdFromPreference(mContext));
                        // Reconnects and call events trust the server's username and log in at
                        // once, without checking status, binding or version.
                        boolean isReconnect = (mGzbLoginType == GzbLoginType.RE_CONNECT || mGzbLoginType == GzbLoginType.CALL_EVENT);
                        GzbErrorCode errorCode;
                        if (isReconnect) {
                            Logger.w(TAG, "[Login Process]  GzbLoginType: " + String.valueOf(mGzbLoginType));
                            //走登陆
                            doRealLogin(username, passwd, callback);
                        } else {
                            // Only the status "normal" allows login. An empty or any other status
                            // ends with ERROR_ACCOUNT_LIMITED.
                            if (!TextUtils.isEmpty(status) && status.equals("normal")) {
                                //账号存在
                                boolean isBindEnabled = SharePreHelper.getGeneralConfig(mContext, "client.device.bind.enabled", false);
                                if (!isBindEnabled || SharePreHelper.getLoginClientBind(mContext, username) || currentUser || username.equals(mNewRegisteredUser)) {
                                    // The user id and default domain are saved before the version
                                    // check, so they stay stored even when an upgrade error stops
                                    // the login.
                                    UserPreHelper.saveXmppUserIdToPreference(mContext, username);
                                    UserPreHelper.saveXmppDomainToPreference(mContext, XMPPConstant.XMPP_DEFAULT_DOMAIN);
                                    PreLoginResult.Installation installation = preLoginResult.getInstallation();
                                    // With no installation info, the server has nothing to say
                                    // about versions, so login goes ahead directly.
                                    if (installation == null) {
                                        Logger.w(TAG, "[Login Process]  no installation,  --> doRealLogin");
                                        doRealLogin(username, passwd, callback);
                                    } else {
                                        String newVersion = installation.getVersion();
                                        // An empty extControl counts as "default"; only the value
                                        // "force" overrides a version the user chose to delay.
                                        String extControl = TextUtils.isEmpty(installation.getExtControl()) ? "default" : installation.getExtControl();
                                        // The whole installation object is stored as JSON for
                                        // later use, whether or not an upgrade turns out to be
                                        // needed.
                                        SharePreHelper.saveVersionJsonString(mContext, JSON.toJSONString(installation));
                                        // When an upgrade is available, it is recorded first.
                                        // Login still proceeds if the user already delayed this
                                        // exact version and it is not forced. For example, delayed
                                        // 2.1, new 2.1 and "default" log in; the same with
                                        // "force", or delayed 2.0 with new 2.1, return
                                        // ERROR_VERSION_UPDATE.
                                        if (VersionUtils.needUpgrade(mContext, newVersion)) {
                                            //确实存在新版本
                                            SharePreHelper.setHasNewVersion(mContext, true);
                                            SharePreHelper.setNewVersion(mContext, newVersion);
                                            String version = SharePreHelper.getDelayedVersion(mContext);
                                            if (!TextUtils.isEmpty(version) && version.equals(newVersion) && !extControl.equals("force")) {
                                                Logger.i(TAG, "[Login Process]  new version ignored,  --> doRealLogin");
                                                doRealLogin(username, passwd, callback);
                                            } else {
                                                Logger.i(TAG, "[Login Process]  need upgrade,  --> invoke onError listener");
                                                errorCode = GzbErrorCode.ERROR_VERSION_UPDATE;
                                                if (null != callback) {
                                                    callback.onError(errorCode);
                                                }
                                            }
                                        } else {
                                            // With no newer version, the new-version flag and any
                                            // delayed version are cleared, so a later release
                                            // prompts again.
                                            SharePreHelper.setHasNewVersion(mContext, false);
                                            SharePreHelper.setDelayedVersion(mContext, "");
                                            Logger.i(TAG, "[Login Process]  no new version,  --> doRealLogin");
                                            doRealLogin(username, passwd, callback);
                                        }
                                    }
                                } else {
                                    //设备绑定已开启且本设备未绑定该账号
                                    errorCode = GzbErrorCode.ERROR_CLIENT_BIND;
                                    errorCode.setUserId(username);
                                    if (null != callback) {
                                        callback.onError(errorCode);
                                    }
                                }
                            } else {
                                //账号状态异常
                                Logger.w(TAG, "[Login Process]  user account invalid, status: " + status);
                                errorCode = GzbErrorCode.ERROR_ACCOUNT_LIMITED;
                                if (null != callback) {
                                    callback.onError(errorCode);
                                }
                            }
                        }
                    } else {
                        PreLoginError preLoginError = body.getError();
                        // The server's numeric error code is mapped to a GzbErrorCode. Its
                        // description is picked from the default, US and TW message variants to
                        // match the device language, with a fixed fallback text when none applies.
                        GzbErrorCode errorCode = GzbErrorCode.fromInt(preLoginError.getCode());
                        errorCode.setDescription(LanguageUtils.getMatchedLanguageText(mContext,
                                preLoginError.getMessage(),
                                preLoginError.getMessageUS(),
                                preLoginError.getMessageTW()));
                        if (TextUtils.isEmpty(errorCode.getDescription())) {
                            errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                        }

                        if (null != callback) {
                            callback.onError(errorCode);
                        }
                    }
                }
            }

            @Override
            public void onUnauthenticated(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                // Each HTTP-class failure below is reported as ERROR_JSONRPC_ERROR, with the
                // status code and error body written into the description.
                int statusCode = response.code();
                okhttp3.ResponseBody errorBody = response.errorBody();
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                errorCode.setDescription("UNAUTHENTICATED!\nSTATUS_CODE: " + statusCode + "\nERROR_BODY: " + errorBody);
                Logger.e(TAG, "[Login Process] #onUnauthenticated : \n" + errorCode);
                if (null != callback) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onClientError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                int statusCode = response.code();
                okhttp3.ResponseBody errorBody = response.errorBody();
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                errorCode.setDescription("CLIENT ERROR!\nSTATUSCODE: " + statusCode + "\nERRORBODY: " + errorBody);
                Logger.e(TAG, "[Login Process] #onClientError : \n" + errorCode);
                if (null != callback) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onServerError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Response<JsonRpcResponse<PreLoginResult, PreLoginError>> response) {
                int statusCode = response.code();
                okhttp3.ResponseBody errorBody = response.errorBody();
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                errorCode.setDescription("SERVER ERROR!\nSTATUSCODE: " + statusCode + "\nERRORBODY: " + errorBody);
                Logger.e(TAG, "[Login Process] #onServerError : \n" + errorCode);
                if (null != callback) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onCanceled(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Throwable t) {
                // Cancellation is only logged; the caller's callback is not called on this path.
                Logger.i(TAG, "#preLogin#onCanceled : Request was cancelled!", t);
            }

            @Override
            public void onNetworkError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, IOException t) {
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                errorCode.setDescription("NETOWRK ERROR!\n" + t);
                Logger.e(TAG, "[Login Process] #onNetworkError : " + t);
                if (null != callback) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onUnexpectedError(Call<JsonRpcResponse<PreLoginResult, PreLoginError>> call, Throwable t) {
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                // Fastjson parse failures are labelled as such. Any other throwable gets a generic
                // label when the description is still empty.
                if (t instanceof com.alibaba.fastjson.JSONException) {
                    errorCode.setDescription("JSON PARSE ERROE!\n" + t);
                }
                if (TextUtils.isEmpty(errorCode.getDescription())) {
                    errorCode.setDescription("UNEXPECTED ERROR! " + t);
                }
                Logger.e(TAG, "[Login Process] #onUnexpectedError : ", t);
                if (null != callback) {
                    callback.onError(errorCode);
                }
            }

        });

    }


    /**
     * 获取后台客户配置
     */
    public void getGeneralConfig(final String ip, final int port, final String localVersion, final IResult<String, GzbErrorCode> callBack) {
        // Refreshes the cached general configuration, fetching the full property list only when
        // needed. It compares the stored version and a fingerprint of the requested property names
        // before deciding between a one-key version check and a full fetch.
        Logger.i(TAG, "getGeneralConfig  localVersion: " + localVersion);
        // Fills EIMConstant.generalConfigNames. The MD5 hex of its string form then serves as a
        // fingerprint of the requested name list.
        EIMConstant.obtainGeneralConfigNames();
        final String generalConfigNamesMd5 = DigestUtils.toHexString(DigestUtils.md5(EIMConstant.generalConfigNames.toString().getBytes()));
        String localGeneralConfigNameMd5 = SharePreHelper.getGeneralConfigNamesMd5(mContext);
        // A full fetch runs when there is no local version, no stored fingerprint, or a changed
        // name list. The fingerprint is saved only after a successful full fetch, so a failed one
        // is retried on the next call.
        if (TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(localGeneralConfigNameMd5) || !generalConfigNamesMd5.equals(localGeneralConfigNameMd5)) {
            getGeneralConfig(ip, port, EIMConstant.generalConfigNames, new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String data) {
                    SharePreHelper.saveGeneralConfigNamesMd5(mContext, generalConfigNamesMd5);
                    if (null != callBack) {
                        callBack.onSuccess(data);
                    }
                }

                @Override
                public void onError(GzbErrorCode errorCode) {
                    if (null != callBack) {
                        callBack.onError(errorCode);
                    }
                }
            });
        } else {
            // Otherwise only general.config.version is fetched. The private overload writes that
            // value into preferences before the comparison below reads it.
            List<String> versions = new ArrayList<>();
            versions.add("general.config.version");
            getGeneralConfig(ip, port, versions, new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String data) {
                    String newVersion = SharePreHelper.getGeneralConfig(mContext, "general.config.version");
                    Logger.i(TAG, "getGeneralConfig    newVersion: " + newVersion);
                    // An unchanged, non-empty version ends the refresh. Otherwise a full fetch
                    // follows: local 12 with server 12 finishes here, while server 13 or an empty
                    // value triggers it.
                    if (!TextUtils.isEmpty(newVersion) && localVersion.equals(newVersion)) {
                        if (null != callBack) {
                            callBack.onSuccess(data);
                        }
                    } else {
                        getGeneralConfig(ip, port, EIMConstant.generalConfigNames, callBack);
                    }
                }

                @Override
                public void onError(GzbErrorCode errorCode) {
                    if (null != callBack) {
                        callBack.onError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 获取后台客户配置
     */
    private void getGeneralConfig(final String ip, final int port, final List<String> callMethods, final IResult<String, GzbErrorCode> callBack) {
        // Sends one JSON-RPC request for the given property names and writes the returned values
        // into SharePreHelper's general config. It then updates the stored theme color and
        // notifies the callback.
        final JSONArray names = new JSONArray();
        names.addAll(callMethods);
        final GeneralConfigApisService generalConfig = GzbApisServiceGenerator.createService(GeneralConfigApisService.class, ip, port, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        final GeneralConfigApisService.GeneralConfigParams params = new GeneralConfigApisService.GeneralConfigParams();
        final GeneralConfigApisService.GeneralConfigMeta request;
        params.propNames = names;
        request = new GeneralConfigApisService.GeneralConfigMeta(params);
        Logger.d(TAG, "getGeneralConfig send request");
        generalConfig.getGeneralConfig(request).enqueue(new Callback<JsonRpcResponse<GeneralConfigResult, GeneralConfigError>>() {
            @Override
            public void onResponse(Call<JsonRpcResponse<GeneralConfigResult, GeneralConfigError>> call, Response<JsonRpcResponse<GeneralConfigResult, GeneralConfigError>> response) {
                final JsonRpcResponse<GeneralConfigResult, GeneralConfigError> body = response.body();
                if (body == null) {
                    Logger.e(TAG, "onResponse body is null");
                    if (null != callBack) {
                        callBack.onError(GzbErrorCode.ERROR_GET_GENERALCONFIG_FAILED);
                    }
                } else {
                    GeneralConfigResult generalConfigResult = body.getResult();
                    // Every requested name is removed before the returned properties are saved, so
                    // a name the server leaves out is cleared rather than kept stale.
                    if (generalConfigResult != null) {
                        for (int i = 0; i < names.size(); i++) {
                            SharePreHelper.removeGeneralConfig(mContext, names.getString(i));
                        }
                        for (GeneralConfigResult.Property property : generalConfigResult.getProperties()) {
                            Logger.d(TAG, "generalConfig: property.getName:" + property.getName() + " property.getValue:" + property.getValue());
                            SharePreHelper.saveGeneralConfig(mContext, property.getName(), property.getValue());
                        }
                        // A non-empty client.ui.skin.color value is parsed with Color.parseColor
                        // and stored as the user's theme color integer.
                        String colorStr = SharePreHelper.getGeneralConfig(mContext, "client.ui.skin.color");
                        if (!TextUtils.isEmpty(colorStr)) {
                            int color = Color.parseColor(colorStr);
                            UserPreHelper.saveThemeColorToPreferece(mContext, color);
                        }
                        // On RE_CONNECT the success call is withheld, which is why login passes
                        // its callback here only for reconnects: only failures reach it.
                        GzbLoginType gzbLoginType = GzbIMClient.getInstance().loginModule().getGzbLoginType();
                        if (null != callBack && gzbLoginType != GzbLoginType.RE_CONNECT) {
                            callBack.onSuccess("");
                        }
                    } else {
                        if (null != callBack) {
                            callBack.onError(GzbErrorCode.ERROR_GET_GENERALCONFIG_FAILED);
                        }
                    }


                }
            }

            @Override
            public void onFailure(Call<JsonRpcResponse<GeneralConfigResult, GeneralConfigError>> call, Throwable t) {
                Logger.e(TAG, "generalConfig onFailure " + t.getMessage());
                if (null != callBack) {
                    callBack.onError(GzbErrorCode.ERROR_GET_GENERALCONFIG_FAILED);
                }
            }
        });


    }

    /**
     * Repeats the full login using the account and password snapshot saved by an earlier login.
     */
    public void autoLogin(IResult<String, GzbErrorCode> result) {
        login(getLoginAccount(), SharePreHelper.getXmppLoginSnapshotPasswd(mContext), result);
    }

    /**
     * 之前是否登录过，登录的时候保存用户名和用户密码
     *
     * @return 用户名和密码均已保存时为true
     */
    public boolean isLoginBefore() {
        // Both values come from the snapshot that autoLogin uses, so a true result means autoLogin
        // has credentials to try.
        String account = getLoginAccount();
        String base64Password = SharePreHelper.getXmppLoginSnapshotPasswd(mContext);

        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(base64Password)) {
            return true;
        }


        return false;
    }


    /**
     * SSO登录
     */
    public void ssoLogin(String ticket, String clientType, final IResult<JsonRpcResponse<SSOLoginResult, SSOLoginError>, GzbErrorCode> results) {
        // SSO uses only the stored outer HTTPS address, with no reachability probe and no inner
        // fallback.
        final String https_outer_ip = SharePreHelper.getHttpsOuterIp(mContext);
        int hts_outer_port = SharePreHelper.getHttpsOutPort(mContext);
        // Without an outer address, the caller gets ERROR_ILLEGA_LARGUMENT and no request is sent.
        if (TextUtils.isEmpty(https_outer_ip)) {
            if (results != null) {
                GzbErrorCode error = GzbErrorCode.ERROR_ILLEGA_LARGUMENT;
                error.setDescription("THE HTTPS OUTTER ADDR IS NULL!");
                results.onError(error);
            }
            return;
        }
        final SSOLoginApisService ssoLogin = GzbApisServiceGenerator.createService(SSOLoginApisService.class, https_outer_ip,
                hts_outer_port, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        SSOLoginApisService.SSOLoginParams params = new SSOLoginApisService.SSOLoginParams();
        params.ticket = ticket;
        params.clientType = clientType;
        SSOLoginApisService.SSOLoginMeta request = new SSOLoginApisService.SSOLoginMeta(params);

        ssoLogin.ssoLogin(request).enqueue(new Callback<JsonRpcResponse<SSOLoginResult, SSOLoginError>>() {

            @Override
            public void onResponse(Call<JsonRpcResponse<SSOLoginResult, SSOLoginError>> call, Response<JsonRpcResponse<SSOLoginResult, SSOLoginError>> response) {

                if (results != null) {
                    // Any 2xx response passes the raw JSON-RPC body to the caller, who must check
                    // it for an error member. Only a non-2xx status becomes ERROR_JSONRPC_ERROR
                    // carrying the status code.
                    if (response.isSuccessful()) {
                        results.onSuccess(response.body());
                    } else {
                        GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                        errorCode.setDescription("STATUS_CODE: " + response.code());
                        results.onError(errorCode);
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonRpcResponse<SSOLoginResult, SSOLoginError>> call, Throwable t) {
                Logger.e(TAG, "searchUserName onFailure " + t.getMessage());

                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (null != results) {
                    results.onError(errorCode);
                }
            }

        });
    }

    /**
     * 执行XMPP登录
     *
     * @param loginName 登录用户名
     * @param password  真正的登录密码
     * @param callback  结果回调
     */
    public void doRealLogin(String loginName, final String password, final IResult<String, GzbErrorCode> callback) {
        // Hands the login to IMLib with the XMPP address held in mServerAddr and the default
        // domain, so ServerAddr.request must have succeeded first. Does nothing, and leaves the
        // callback uncalled, while no IMLib is bound.
        Logger.w(TAG, "[Login Process] doRealLogin: " + loginName + " xmppLoginIP " + mServerAddr.getXmppLoginIP(mContext) + " xmppLoginPort " + mServerAddr.getXmppLoginPort(mContext));
        if (null != mIMLib) {
            mIMLib.login(loginName, password, mServerAddr.getXmppLoginIP(mContext), mServerAddr.getXmppLoginPort(mContext), XMPPConstant.XMPP_DEFAULT_DOMAIN, callback);
        }
    }

    public void loginForNormal(final XMPPTCPConnection connection, final IResult<String, GzbErrorCode> loginCallback) {
        // The bare JID with "@" replaced by "_" keys both the per-user preferences and the
        // database file. For example, u1@d1 gives u1_d1 and u1_d1.db.
        final String bareJidString = connection.getUser().asEntityBareJidString();
        final String userKey = bareJidString.replace("@", "_");
        Logger.d(TAG, "[Login Process]  loginForNormal bareJidString " + bareJidString + " userKey " + userKey);

        //获取系统配置
        GzbIMClient.getInstance().privacyModule().getSystemProperty();
        //设置推送消息语言
        GzbIMClient.getInstance().privacyModule().setPushNotificationLanguage(LanguageUtils.getSuitableLocale(mContext).toString().replace("_", "-"), null);
        // 更新用户的偏好存储
        UserPreHelper.createUserPref(mContext, userKey);

        Logger.i(TAG, "[Login Process]  to open DB.");
        // A database that cannot be opened is reported as ERROR_LOGIN_FAIL_CLIENT_KEY_INVALID, and
        // no further login steps run.
        if (!DBHelper.open(mContext, userKey + ".db")) {
            if (null != loginCallback) {
                loginCallback.onError(GzbErrorCode.ERROR_LOGIN_FAIL_CLIENT_KEY_INVALID);
            }

            Logger.e(TAG, "[Login Process]  open DB failed.");
        } else {
            Logger.i(TAG, "[Login Process]  open DB success.");
            boolean hasAnyTenement = TenementHelper.hasAnyTenement();
            boolean hasIncompleteOrg = TenementHelper.hasIncompleteOrg();
            Logger.i(TAG, "[Login Process]  hasAnyTenement:" + hasAnyTenement + " hasIncompleteOrg:" + hasIncompleteOrg);
            // With tenements present and no incomplete organisation, doOther runs at once and
            // reports success at its end. Otherwise tenements are fetched first.
            if (hasAnyTenement && !hasIncompleteOrg) {
                doOther(bareJidString, connection, loginCallback);
            } else {
                GzbIMClient.getInstance().contactModule().getTenements(new IResult<String, GzbErrorCode>() {

                    @Override
                    public void onSuccess(String data) {

                        // A newer organisation found in the fetched tenements triggers an org
                        // update for all tenement ids. Success is then reported immediately, and
                        // doOther gets a null callback so the caller is not notified twice.
                        if (TenementHelper.hasAnyNewerOrg()) {
                            Logger.w(TAG, "[Login Process] hasAnyNewerOrg");
                            GzbIMClient.getInstance().contactModule().updateOrg(TenementHelper.getTenementIds());
                        }
                        Logger.w(TAG, "[Login Process] onSuccess");

                        if (null != loginCallback) {
                            loginCallback.onSuccess("");
                        }
                        doOther(bareJidString, connection, null);
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (null != loginCallback) {
                            loginCallback.onError(error);
                        }

                    }
                });
            }
        }
    }

    /**
     * Finishes a normal login. It requests the user's vCard, on first use synchronously loads the
     * customer-service public account, starts server pings, registers the push strategy, fetches
     * time and tokens, and loads unread counts before reporting success.
     */
    private void doOther(String bareJidString, XMPPTCPConnection connection, IResult<String, GzbErrorCode> loginCallback) {
        // The vCard is requested for the local part of the JID only; for example, u1@d1 gives u1.
        String userId = XmppStringUtils.parseLocalpart(bareJidString);
        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(userId, "0", null);

        // The first-use flag is cleared at the end of syncAllData, so this public-account query
        // runs only on logins that happen before that.
        if (UserPreHelper.getFirstUseFromPreference(mContext)) {
            PublicAccountGet requestIQ = new PublicAccountGet();
            List<String> jids = new ArrayList<>();
            jids.add(GzbIMClient.getInstance().publicAccountModule().getCustomServiceJid().getJid());
            requestIQ.setAccountJids(jids);
            requestIQ.setAccountsType("full");
            // sendStanzaSync blocks this thread until a reply arrives. The reply is used only if
            // it is a result-type PublicAccountGet.
            IQ result = GzbIMClient.getInstance().sendStanzaSync(requestIQ);
            if (result != null && (result.getType() == IQ.Type.result) && result instanceof PublicAccountGet) {
                PublicAccountGet accountResult = (PublicAccountGet) result;
                // 处理查询到的公众号信息
                GzbIMClient.getInstance().publicAccountModule().doGetPublicAccounts(accountResult);
            }
        }

        //初始化PingManager
        ServerPingWithAlarmManager.getInstanceFor(connection);
        // The application id is stored as the device token and read straight back for the push
        // strategy request that follows.
        UserPreHelper.saveDeviceTokenToPreference(mContext, GzbSdk.getApplicationId());
        //注册设备推送类型 和 是否显示消息内容
        GzbIMClient.getInstance().strategyModule().setPacketStrategy(
                SetPacketStrategy.StrategyType.GZB_PUSH.getName(), SetPacketStrategy.PushType.APNS_DEV
                        .getName(), false, UserPreHelper.getShowMsgDigest(mContext), UserPreHelper.getDeviceTokenFromPreference(mContext), "", true, null);
        // 获取服务器时间
        GzbIMClient.getInstance().privacyModule().getServerTime();
        // 获取资源下载授权
        GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
        // 获取上传授权
        GzbIMClient.getInstance().tokenModule().requestToken(null);
        // Unread counts are copied from the database into memory before success is reported, so
        // listeners see them at once.
        ReceiveMsgUnreadNumMgr.getInstance().syncDataFromDBToMemory();
        Logger.w(TAG, "[Login Process] onSuccess");

        if (null != loginCallback) {
            loginCallback.onSuccess("");
        }

        // Local-contact syncing starts only after the success callback, and only when the
        // configuration allows it.
        if (GzbConfiguration.isAllowedSyncLocalContacts(mContext)) {
            GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
        }
    }

    /**
     * Restores a session for a call event. It reloads server addresses, recreates the user's
     * preference store, sets the client key from general config and opens the database, without
     * running doOther or any data sync.
     */
    public void loginForCallEvent(IResult<String, GzbErrorCode> loginCallback) {
        mServerAddr.load(mContext);
        String bareJidString = GzbIMClient.getInstance().getCurrentUserJid();
        UserPreHelper.createUserPref(mContext, bareJidString.replace("@", "_"));
        Logger.d(TAG, "loginForCallEvent bareJidString " + bareJidString);
        // The static client key is taken from the client.secretKey general-config value that an
        // earlier config refresh stored.
        GzbIMClient.mClientKey = SharePreHelper.getGeneralConfig(mContext, "client.secretKey");
        // The database name is built the same way as in loginForNormal, so the same per-user file
        // is reopened.
        if (!DBHelper.open(mContext, bareJidString.replace("@", "_") + ".db")) {
            if (null != loginCallback) {
                loginCallback.onError(GzbErrorCode.ERROR_LOGIN_FAIL_CLIENT_KEY_INVALID);
            }
            return;
        }

        Logger.w(TAG, "[Login Process] onSuccess");
        if (null != loginCallback) {
            loginCallback.onSuccess("");
        }
    }

    /**
     * Restores server-side state after a reconnect by reissuing the push strategy, server time and
     * both tokens. Success is reported before the connection listeners are notified. connCallbacks
     * must not be null; an empty list just skips notification.
     */
    public void loginForReconnect(IResult<String, GzbErrorCode> loginCallback, List<IConnChangeCallback> connCallbacks) {
        //注册推送类型 和 是否显示消息内容
        GzbIMClient.getInstance().strategyModule().setPacketStrategy(SetPacketStrategy.StrategyType.GZB_PUSH.getName
                        (),
                SetPacketStrategy.PushType.APNS_DEV.getName(), false, UserPreHelper.getShowMsgDigest(mContext), UserPreHelper
                        .getDeviceTokenFromPreference(mContext), "", true, null
        );
        // 获取服务器时间
        GzbIMClient.getInstance().privacyModule().getServerTime();
        // 获取资源下载授权
        GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
        // 获取上传授权
        GzbIMClient.getInstance().tokenModule().requestToken(null);
        Logger.w(TAG, "[Login Process] onSuccess");
        if (null != loginCallback) {
            loginCallback.onSuccess("");
        }
        for (IConnChangeCallback callback : connCallbacks) {
            callback.finishReconnection();
        }
        // System properties and the VoIP server config are requested after the caller and
        // listeners have already been told reconnection finished.
        GzbIMClient.getInstance().privacyModule().getSystemProperty();
        // 保存语音配置信息
        GzbIMClient.getInstance().confModule().getVoIPServerCfg(null);
    }

    /**
     * @param loginType 登录类型，仅用于日志
     */
    public void syncAllData(GzbLoginType loginType) {
        // The login type is only logged; every call runs the same sync sequence.
        Logger.w(TAG, "[Login Process] syncAllData loginType: " + loginType);
        // 同步群组
        GzbIMClient.getInstance().chatRoomModule().pullChatRoomListWithMember();
        GzbIMClient.getInstance().friendsModule().getFriends(0, 1000, null);

        // 获取好友申请列表
        if (TextUtils.isEmpty(UserPreHelper.getLastGetFriendApplyStamp(mContext))) {
            Date date = DateTimeUtils.minusDays((new Date(new Date().getTime() + UserPreHelper.getTimeOffset(mContext))), 360);
            UserPreHelper.setLastGetFriendApplyStamp(mContext, date);
        }
        String stamp = DateTimeUtils.toIsoTimestamp(UserPreHelper.getLastGetFriendApplyStamp(mContext));
        GzbIMClient.getInstance().friendsModule().getFriendApplyList(
                stamp, null, null);

        // Must run before fetchMessages below, because it sets the timestamp the message fetch
        // starts from.
        setLastMessageTime();

        GzbIMClient.getInstance().conversationModule().readSomeConversationsOffline();

        // 请求未读消息个数
        ReceiveMsgUnreadNumMgr.getInstance().pullUnreadNum(mContext);

        // 当前登录的客户端设置为可用状态
        GzbIMClient.getInstance().contactModule().sendStatusPresence(ClientStatus.Status.AVAILABLE, "");
        // 拉取公众号
        GzbIMClient.getInstance().publicAccountModule().pullAllPublicAccounts();
        // 拉取应用号
        GzbIMClient.getInstance().appAgentModule().pullAllAppInfos();
        // 查询置顶联系人
        GzbIMClient.getInstance().topContactModule().queryTopContact(null);

        // 拉取新消息
        GzbIMClient.getInstance().chatMessageModule().fetchMessages("", null);

        // 拉取历史消息
        GzbIMClient.getInstance().chatMessageModule().fetchHistoryMessages();
        // 拉取表情包
        GzbIMClient.getInstance().emojiModule().pullEmotionPkgs();
        // 拉取表情收藏
        GzbIMClient.getInstance().emojiModule().pullEmotionFavorites();
        // 拉取双语
        GzbIMClient.getInstance().langModule().pullLangUpdates();

        // Clearing the first-use flag here is what stops doOther from repeating the public-account
        // query on later logins.
        if (UserPreHelper.getFirstUseFromPreference(mContext)) {
            UserPreHelper.saveFirstUseToPreference(mContext, false);
        }
    }

    /**
     * Chooses the timestamp that message fetching starts from, creating a recent-fetch stamp on
     * first use.
     */
    private void setLastMessageTime() {
        // 首次使用时以当前服务器时间初始化
        String fetchRecentMsgStamp = UserPreHelper.getLastFetchRecentMsgStamp(mContext);
        // On first use the history context is cleared, and the stamp is set to the current time in
        // milliseconds plus the server time offset.
        if (TextUtils.isEmpty(fetchRecentMsgStamp)) {
            UserPreHelper.saveFetchHistoryMsgContext(mContext, "");
            long longInt = System.currentTimeMillis() + UserPreHelper.getTimeOffset(mContext);
            fetchRecentMsgStamp = String.valueOf(longInt);
            UserPreHelper.saveLastFetchRecentMsgStamp(mContext, fetchRecentMsgStamp);
        }

        // 本地有最后消息时间且已完成全量拉取时，以它作为拉取起点
        String lastTimestamp = GzbChatMessageModule.getLastMessageTimestamp();
        Logger.d(TAG, "setLastMessageTime: " + lastTimestamp);
        // Once a full recent-message fetch has finished and a last message timestamp exists,
        // fetching resumes from that message instead of the stored stamp.
        if (!TextUtils.isEmpty(lastTimestamp) && UserPreHelper.isFinishFetchRecentMsg(mContext)) {
            GzbIMClient.getInstance().chatMessageModule().setFetchMessageTimestamp(lastTimestamp);
        } else {
            long time = -1; // 普通拉离线消息的结束的时间
            try {
                // A stamp in the slash-millis format is converted to epoch milliseconds. A stamp
                // the format can't parse leaves time at -1, so the stored string is passed through
                // unchanged.
                Date parse = DateTimeUtils.slashMillisFormat.get().parse(fetchRecentMsgStamp);
                time = parse.getTime();
            } catch (Exception e) {
                // 解析失败时沿用原始时间戳
            } finally {
                // The finally block ensures a fetch timestamp is always set, even when parsing
                // throws.
                Logger.d(TAG, "setLastMessageTime: time " + time + " fetchRecentMsgStamp " + fetchRecentMsgStamp);
                GzbIMClient.getInstance().chatMessageModule().setFetchMessageTimestamp(
                        time != -1 ? String.valueOf(time) : fetchRecentMsgStamp);
            }
        }
    }


    /**
     * updateServerAddressInfo
     *
     * @param inHttpsServer  内网地址
     * @param outHttpsServer 外网地址
     * @param httpsPort      https端口，内外网端口相同
     */
    public void saveServerAddressInfo(@NonNull String inHttpsServer, @NonNull String outHttpsServer, @NonNull String httpsPort) {
        // One port string is used for both inner and outer servers. It must be a decimal integer,
        // which Integer.valueOf requires; for example, "443" stores 443 for both.
        SharePreHelper.saveHttpsServers(mContext, inHttpsServer, Integer.valueOf(httpsPort), outHttpsServer, Integer.valueOf(httpsPort));
    }

    /**
     * Get xmpp login port from the local. 获得端口号
     *
     * @return String - The xmpp login port in the local.
     */
    public String getXmppLoginPortPort() {
        // The stored port is returned as decimal text.
        return String.valueOf(SharePreHelper.getXmppLoginPort(mContext));
    }

    /**
     * Get xmpp login ip from the local. 获得ip地址
     *
     * @return String - The xmpp login ip in the local.
     */
    public String getXmppLoginIp() {
        return String.valueOf(SharePreHelper.getXmppLoginIp(mContext));

    }

    /**
     * Returns the account saved in the login snapshot, which autoLogin and isLoginBefore rely on.
     */
    public String getLoginAccount() {
        return SharePreHelper.getXmppLoginSnapshotUserName(mContext);
    }

    public GzbLoginType getGzbLoginType() {
        return mGzbLoginType;
    }

    /**
     * Set this before login. preLogin reads this field, while login and the private
     * getGeneralConfig read the type from the GzbIMClient singleton's login module.
     */
    public void setGzbLoginType(GzbLoginType gzbLoginType) {
        mGzbLoginType = gzbLoginType;
    }

    /**
     * Lets the given username pass preLogin's device-binding check.
     */
    public void setNewRegisteredUser(String newRegisteredUser) {
        mNewRegisteredUser = newRegisteredUser;
    }
}
