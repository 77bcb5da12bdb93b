/*
 * Finds the server addresses for the SDK by sending one JSON-RPC config request to up to two hosts
 * and keeping the answer of whichever succeeds first. A successful answer is saved to shared
 * preferences as JSON. load then parses that stored JSON back into cached fields: the XMPP login
 * address, the file-service URLs, the global XMPP domain and the src/dst pairs that
 * replaceUrlDomain applies. The host that answered becomes the HTTPS address; until one answers,
 * the HTTPS and login getters read addresses from preferences instead. Each request call resets
 * mIsReponsed and mIsFailed, and the callbacks check them under the instance lock. As a result,
 * the caller's callback hears either the first success or, once every request sent has failed, a
 * single failure.
 */
package com.syvitec.sdk.rpc;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syvitec.sdk.AddrPair;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.exception.JSONRPCException;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.JsonRpcResponse;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigMeta;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigParams;
import com.syvitec.sdk.http.retrofit.GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class ServerAddr quickly find avaliable GZB http
 * service address and obtain server address list.
 */
public class ServerAddr {
    private static final String TAG = ServerAddr.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static ServerAddr mAddr = null;

    // replace url domain for eim http server
    private CopyOnWriteArrayList<AddrPair> mAdjustUrl = new CopyOnWriteArrayList<>();

    /**
     * True only after load has parsed a stored config without error; the login getters then return
     * cached fields instead of reading preferences.
     */
    private boolean mInited = false;
    /**
     * Set when the first response with a body is handled for the current request call; any later
     * response or failure is then ignored.
     */
    private boolean mIsReponsed = false;
    /**
     * Records that one of the two hosts has already failed or was never sent a request; the next
     * failure, if nothing has answered yet, is passed on to the callback.
     */
    private boolean mIsFailed = false;
    private String mEimfsUrl = "";
    private String mEimfsUrlSafe = "";
    private String mXmppLoginIP = "0.0.0.0";
    private int mXmppLoginPort = 5222;
    private String mEimHttpsIP = "0.0.0.0";
    private int mEimHttpPort = 9090;
    /**
     * init resets this to 9091, so onResponse must assign it after calling load.
     */
    private int mEimHttpsPort = 9091;

    public static ServerAddr getInstance() {
        if (mAddr == null) {
            mAddr = new ServerAddr();
        }

        return mAddr;
    }

    /**
     * Returns a new list holding the current pairs, or an empty list when none are loaded. The
     * AddrPair objects are shared, but adding to or removing from the returned list leaves
     * mAdjustUrl untouched.
     */
    public List<AddrPair> getAddrPairList() {
        ArrayList<AddrPair> addrPares;
        if (mAdjustUrl != null && !mAdjustUrl.isEmpty()) {
            addrPares = new ArrayList<>(mAdjustUrl.size());
            for (AddrPair addrPair : mAdjustUrl) {
                addrPares.add(addrPair);
            }
        } else {
            addrPares = new ArrayList<>();
        }
        return addrPares;
    }

    private void init() {
        mInited = false;
        mEimfsUrl = "";
        mEimfsUrlSafe = "";
        mXmppLoginIP = "";
        mXmppLoginPort = 5222;
        mEimHttpPort = 9090;
        mEimHttpsPort = 9091;
        if (null == mAdjustUrl) {
            mAdjustUrl = new CopyOnWriteArrayList<>();
        } else {
            mAdjustUrl.clear();
        }
    }

    /**
     * Rebuilds the cached addresses from the config JSON saved in preferences; with no saved
     * config, the defaults from init stay and mInited remains false.
     */
    public void load(Context context) {

        init();

        try {
            String config = SharePreHelper.getServersAddress(context);
            if (!TextUtils.isEmpty(config)) {
                // All five scalar keys and adjustUrlList are required. A missing key makes its
                // getter throw, and the catch below only prints the exception. mInited then stays
                // false, while fields and pairs read before the missing key keep their new values.
                JSONObject cfg = new JSONObject(config);

                mEimfsUrl = cfg.getString("eimfs.baseUrl");
                mEimfsUrlSafe = cfg.getString("eimfs.baseUrlSafe");
                mXmppLoginIP = cfg.getString("xmpp.login.ip");
                mXmppLoginPort = cfg.getInt("xmpp.login.port");
                mEimHttpPort = cfg.getInt("eim.http.port");

                // XMPP_DEFAULT_DOMAIN is a static field shared across the SDK, so every successful
                // parse up to here overwrites it, using "ips3000" when the key is absent.
                if (cfg.has("xmpp.domain")) {
                    XMPPConstant.XMPP_DEFAULT_DOMAIN = cfg.getString("xmpp.domain");
                } else {
                    XMPPConstant.XMPP_DEFAULT_DOMAIN = "ips3000";
                }

                // Pairs are added in array order, which is the order replaceUrlDomain applies
                // them.
                JSONArray jadjustUrl = cfg.getJSONArray("adjustUrlList");
                for (int i = 0; i < jadjustUrl.length(); ++i) {
                    JSONObject item = jadjustUrl.getJSONObject(i);
                    addAddrPair(item.getString("srcUrl"), item.getString("dstUrl"));
                }

                // Set last, so it becomes true only if every read above succeeded.
                mInited = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addAddrPair(String src, String dst) {
        mAdjustUrl.add(new AddrPair(src, dst));
    }

    public void request(final Context context, final String hostA,
                        final int portA, final String hostB, final int portB,
                        final String gzbId,
                        final Callback<GzbApisService.JsonRpcResponse<ServerAddrConfigApisService.ServerAddrConfigResult
                                , ServerAddrConfigApisService.ServerAddrConfigError>> callback) {

        mIsReponsed = false;
        // A missing host B counts as failed before host A's request goes out: a refused port fails
        // within milliseconds, and that failure must find it counted to reach the callback.
        mIsFailed = TextUtils.isEmpty(hostB) || hostB.equals("0.0.0.0");

        // Loads the saved config first, so the getters have cached values while the requests are
        // in flight.
        load(context);

        // Prefixes the app key and "_" unless the id already contains that prefix or the app key
        // is empty. Example: key "k" and id "123" give "k_123", while "k_123" stays as it is.
        final String actualGzbid = (!TextUtils.isEmpty(GzbSdk.getGzbAppKey())
                && !gzbId.contains(GzbSdk.getGzbAppKey() + "_"))
                ? GzbSdk.getGzbAppKey() + "_" + gzbId
                : gzbId;

        if (!TextUtils.isEmpty(hostA) && !hostA.equals("0.0.0.0")) {
            requestInternal(context, hostA, portA, actualGzbid, callback);
        } else {
            // With host A skipped, its failure is counted now, so a single failure of host B
            // reaches the callback.
            mIsFailed = true;
        }

        if (!TextUtils.isEmpty(hostB) && !hostB.equals("0.0.0.0")) {
            requestInternal(context, hostB, portB, actualGzbid, callback);
        }
    }

    /**
     * Builds a Retrofit service bound to host and port and sends the config request
     * asynchronously. Both outcomes pass through the shared flags, so only one result per request
     * call reaches callback.
     */
    private void requestInternal(final Context context, final String host, final int port, final String gzbId,
                                 final Callback<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> callback) {

        // Callbacks for this call run on GzbApisServiceGenerator.PARALLEL_EXECUTOR. Both hosts'
        // callbacks share this instance's flags, which is why the checks below lock on
        // ServerAddr.this.
        ServerAddrConfigApisService serverConfig = GzbApisServiceGenerator.createService(
                ServerAddrConfigApisService.class,
                host, port,
                GzbApisServiceGenerator.getRetrofitBuilder()
                        .callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        // The request carries the probed host itself as serverAddr and the prefixed id as userId.
        ServerAddrConfigParams serverAddrConfigParams = new ServerAddrConfigParams();
        serverAddrConfigParams.serverAddr = host;
        serverAddrConfigParams.userId = gzbId;
        ServerAddrConfigMeta serverAddrConfigMeta = new ServerAddrConfigMeta(serverAddrConfigParams);

        Logger.d(TAG, "RPCGetServerAddr send request in thread[" + Process.myTid() + "]");

        Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> ServerAddrConfigCall =
                serverConfig.getServerAddrConfig(serverAddrConfigMeta);

        ServerAddrConfigCall.enqueue(new Callback<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>>() {
            @Override
            public void onResponse(Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> call,
                                   Response<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> response) {
                Logger.d(TAG, "RPCGetServerAddr in thread["
                        + Process.myTid() + "], detect host[" + host + "] succeed, userId: " + gzbId);

                // An HTTP answer without a body is sent into this callback's own onFailure. It is
                // therefore counted against mIsFailed like a network error instead of being
                // reported directly.
                if (null == response.body()) {
                    Logger.e(TAG, "response.body is null");
                    onFailure(call, new Exception("response.body is null"));
                    return;
                }

                boolean invokeOnResponse = true;
                // Only the first successful response is handled. The check and set of the flag
                // run under a lock, so only one of two simultaneous responses passes.
                synchronized (ServerAddr.this) {
                    if (mIsReponsed) {
                        // 此处忽略后面收到的应答，不处理且不再调用回调
                        invokeOnResponse = false;
                    } else {
                        // 如果本次之前没有收到成功的应答，则修改状态成功响应并调用回调
                        mIsReponsed = true;
                    }
                }

                if (invokeOnResponse) {
                    // 本次之前第一次收到成功的应答，调用回调
                    ServerAddrConfigResult result;
                    JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError> RPCResponse = response.body();
                    // A null body is handled as a failure before mIsReponsed is set.
                    if (null == RPCResponse) {
                        Logger.e(TAG, "response.body is null");
                        if (null != callback) {
                            callback.onFailure(call, new Exception("response.body is null"));
                        }
                    } else {
                        result = RPCResponse.getResult();
                        // With a null result nothing is saved, and load below just re-reads the
                        // config stored earlier.
                        if (null != result) {
                            String xmppDomain = result.getXmppDomain();
                            if (!TextUtils.isEmpty(xmppDomain)) {
                                // load below sets XMPP_DEFAULT_DOMAIN again from the stored JSON,
                                // so the value that remains is whatever that parse finds.
                                XMPPConstant.XMPP_DEFAULT_DOMAIN = xmppDomain;
                            }
                            Logger.d(TAG, "RPCGetServerAddr, xmpp domain " + xmppDomain);
                            // fastjson serializes the result and load reads the text back, so the
                            // keys load expects must be the ones this serialization produces.
                            String jsonStr = JSON.toJSONString(result);
                            SharePreHelper.saveServerAddress(context, jsonStr);
                            // to save push url in share preference
                            UserPreHelper.savePushUrlToPreference(context, result.getPushUrl());
                        }
                        load(context);      //update ServerAddr
                        // These two assignments must come after load: its init resets
                        // mEimHttpsPort to 9091, so assigning first would lose the port of the
                        // host that answered.
                        mEimHttpsIP = host;
                        mEimHttpsPort = port;
                        if (null != callback) {
                            callback.onResponse(call, response);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> call,
                                  Throwable throwable) {
                Logger.d(TAG, "RPCGetServerAddr in thread[" + Process.myTid()
                        + "], detect host [" + host + "] fail, userId: " + gzbId);

                // Three cases under the lock. If a success was already delivered, this failure is
                // dropped. If an earlier failure or a skipped host was recorded, every request has
                // now failed, so the callback is told. Otherwise this is the first failure: it is
                // only recorded, leaving the other host a chance to answer.
                boolean invokeOnFailure = false;
                synchronized (ServerAddr.this) {
                    if (mIsReponsed) {
                        // 此处忽略失败应答，不处理且不再调用回调
                        invokeOnFailure = false;
                    } else if (mIsFailed) {
                        // 本次之前A和B都失败过，调用回调
                        invokeOnFailure = true;
                    } else {
                        // 本次之前只有A或B失败过一次，修改失败标记不调用回调
                        mIsFailed = true;
                    }
                }

                if (invokeOnFailure && null != callback) {
                    callback.onFailure(call, throwable);
                }
            }
        });
    }

    /**
     * Uses the pairs from the last load; when none are loaded, an error is logged and the URL
     * comes back unchanged.
     */
    public String replaceUrlDomain(String url) {
        return replaceUrlDomain(url, mAdjustUrl);
    }

    /**
     * A null or empty url yields "". Each pair is applied in order to the result of the previous
     * one, so a later pair can match text that an earlier pair inserted.
     */
    public String replaceUrlDomain(String url, List<AddrPair> addrPares) {
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            if (CollectionUtils.isEmpty(addrPares)) {
                Logger.e(TAG, "parameter addrPareList is null");
            } else {
                for (AddrPair item : addrPares) {
                    if (url.contains(item.src)) {
                        url = url.replaceFirst(item.src, item.dst);
                    }
                }
            }
        }

        return url;
    }

    /**
     * Returns the port of the host that answered when one is known. Otherwise it reads
     * preferences: the outer port if the outer IP is set, else the inner port if the inner IP is
     * set, else 9091.
     */
    public int getEimHttpsPort(final Context context) {
        if (mInited && !"0.0.0.0".equals(mEimHttpsIP)) {
            return mEimHttpsPort;
        }

        int httpsPort;
        String outerIp = SharePreHelper.getHttpsOuterIp(context);

        httpsPort = SharePreHelper.getHttpsOutPort(context);
        if (TextUtils.isEmpty(outerIp) || outerIp.equals("0.0.0.0")) {
            String innerIp = SharePreHelper.getHttpsInnerIp(context);
            httpsPort = SharePreHelper.getHttpsInnerPort(context);
            if (TextUtils.isEmpty(innerIp) || innerIp.equals("0.0.0.0")) {
                //If outnet and innernet ip are all null, return default status-quo
                httpsPort = 9091;
            }
        }

        return httpsPort;
    }

    public String getEimHttpsIP(final Context context) {
        if (mInited && !"0.0.0.0".equals(mEimHttpsIP)) {
            return mEimHttpsIP;
        }

        String outerIp = SharePreHelper.getHttpsOuterIp(context);
        if (outerIp.equals("0.0.0.0")) {
            outerIp = SharePreHelper.getHttpsInnerIp(context);
        }
        return outerIp;
    }

    /**
     * Before a successful load, the login IP stored in preferences is used instead of the cached
     * field.
     */
    public String getXmppLoginIP(final Context context) {
        return (mInited) ? mXmppLoginIP : SharePreHelper.getXmppLoginIp(context);
    }

    public int getXmppLoginPort(final Context context) {
        return (mInited) ? mXmppLoginPort : SharePreHelper.getXmppLoginPort(context);
    }

    @Override
    public String toString() {
        return "{" +
                "mEimfsUrl='" + mEimfsUrl + '\'' +
                ", mEimfsUrlSafe='" + mEimfsUrlSafe + '\'' +
                ", mXmppLoginIP='" + mXmppLoginIP + '\'' +
                ", mXmppLoginPort='" + mXmppLoginPort + '\'' +
                ", mEimHttpPort='" + mEimHttpPort + '\'' +
                ", mAdjustUrl=" + mAdjustUrl +
                '}';
    }

    public interface ResponseListener {
        public void onSussess();

        public void onFailure(JSONRPCException t);
    }
}
