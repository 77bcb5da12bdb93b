/*
 * Sends privacy and configuration requests to the IM server and turns the replies into stored
 * preferences or callback results. The constructor creates one PrivacyHandler, and onBind
 * registers it with the shared client, so pushed property events reach it only after onBind has
 * run. Most requests are asynchronous: a stanza is sent with a listener whose onSuccess maps the
 * reply and whose onFailure logs and reports ERROR_REQUEST_FAILED with the exception message. The
 * no-argument getSystemProperty and queryIsForcePwdChange instead block on sendStanzaSync, so they
 * return only once a reply or null is available.
 */
package com.syvitec.sdk.privacy;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.EIMConstant;
import com.syvitec.sdk.contact.data.ConfigItem;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.privacy.data.UrlInfo;
import com.syvitec.sdk.smack.ext.privacy.packet.IsForceBindMobileIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.IsForcePwdChangeIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.ModifyPwdIQ;
import com.syvitec.sdk.smack.ext.privacy.packet.SystemPropertyIQ;
import com.syvitec.sdk.smack.ext.privateconfig.packet.SetPrivateJsonConfigIQ;
import com.syvitec.sdk.smack.ext.utils.packet.GetConfigItemsIQ;
import com.syvitec.sdk.smack.ext.utils.packet.GetUrlInfoIQ;
import com.syvitec.sdk.smack.ext.utils.packet.ServerTimeQueryIQ;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class GzbPrivacyModule {
    private static final String TAG = "GzbPrivacyModule";

    private IMLib imLib;
    /**
     * Created once in the constructor and passed to the client in onBind as both the packet filter
     * and the packet listener.
     */
    private PrivacyHandler mPrivacyHandler;
    private Context mContext;

    public GzbPrivacyModule(Context context){
        this.mContext = context;
        this.mPrivacyHandler = new PrivacyHandler(mContext);
    }

    /**
     * Must run before server-pushed property events can be handled, because that is when the
     * handler is registered.
     */
    public void onBind(IMLib imLib){
        this.imLib = imLib;
        GzbIMClient.getInstance().addAsyncPacketListener(mPrivacyHandler, mPrivacyHandler);
    }

    /**
     * Fills EIMConstant.systemPropertyNames first, then fetches all of those names in one blocking
     * request whose values the private overload caches.
     */
    public void getSystemProperty() {
        EIMConstant.obtainSystemPropertyNames();
        getSystemProperty(EIMConstant.systemPropertyNames);
    }

    /**
     * Requests one property asynchronously; the callback's onSuccess runs once per entry in the
     * reply map, so it runs zero times if the reply is not a SystemPropertyIQ or carries no
     * properties.
     */
    public void getSystemProperty(final String propertyName, final IResult<String, GzbErrorCode> callback) {
        SystemPropertyIQ propertyIQ = new SystemPropertyIQ();
        propertyIQ.addProperty(propertyName, "");
        GzbIMClient.getInstance().sendStanza(propertyIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                if (result instanceof SystemPropertyIQ) {
                    Map<String, String> propertyValueMap = ((SystemPropertyIQ) result).getProperties();
                    Iterator<Map.Entry<String, String>> iterator = propertyValueMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        if (callback != null) {
                            callback.onSuccess(entry.getValue());
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "getSystemProperty " + ps);
                if (callback != null) {
                    GzbErrorCode error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }


    /**
     * Blocking fetch of several properties; stored config changes only when the reply is non-null,
     * result-typed and a SystemPropertyIQ.
     */
    private void getSystemProperty(final List<String> propertyList){
        SystemPropertyIQ propertyIQ = new SystemPropertyIQ();
        propertyIQ.addProperties(propertyList);

        IQ syncProperty = GzbIMClient.getInstance().sendStanzaSync(propertyIQ);
        if(syncProperty != null && syncProperty.getType() == IQ.Type.result && syncProperty instanceof SystemPropertyIQ){
            Map<String, String> propertyValueMap = ((SystemPropertyIQ) syncProperty).getProperties();
            Iterator<Map.Entry<String, String>> iterator = propertyValueMap.entrySet().iterator();

            // Every requested key except client.secretKey is removed first, so a key the server no
            // longer returns keeps no old value, while the secret key keeps its stored value if
            // the reply omits it.
            for(String key:propertyList){
                if(!key.equals("client.secretKey"))
                    SharePreHelper.removeGeneralConfig(mContext, key);
            }

            while (iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                // The secret key is copied into GzbIMClient.mClientKey and is then also saved like
                // every other returned entry.
                if(entry.getKey().equals("client.secretKey")){
                    GzbIMClient.mClientKey = entry.getValue();
                }
                SharePreHelper.saveGeneralConfig(mContext, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Blocks until the server answers; returns false on a null or non-result reply, and then the
     * stored check text is left unchanged.
     */
    public boolean queryIsForcePwdChange(){
        IsForcePwdChangeIQ isForcePwdChangeIQ = new IsForcePwdChangeIQ();
        boolean isForcePwdChange = false;

        IQ result = GzbIMClient.getInstance().sendStanzaSync(isForcePwdChangeIQ);
        if(result != null && result.getType() == IQ.Type.result) {
            isForcePwdChange = ((IsForcePwdChangeIQ) result).isForce();
            ((IsForcePwdChangeIQ) result).getText();
            // The reply text is cached through savePwdCheckResult whenever the reply is
            // result-typed, whatever isForce returned.
            String resultStr = ((IsForcePwdChangeIQ) result).getText();
            SharePreHelper.savePwdCheckResult(mContext,resultStr);
        }

        return isForcePwdChange;
    }

    /**
     * Reports 1 when the reply is a result-typed IQ and 0 for any other type, such as error; only
     * a failure delivered to onFailure reaches onError.
     */
    public void modifyPwd(String oldPassword, String newPassword, final IResult<Integer, GzbErrorCode> callback){
        ModifyPwdIQ modifyPwdIQ = new ModifyPwdIQ(oldPassword, newPassword);
        GzbIMClient.getInstance().sendStanza(modifyPwdIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                if (((IQ) result).getType() == IQ.Type.result) {
                    if (callback != null) {
                        callback.onSuccess(1);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(0);
                    }
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "modifyPwd " + ps.getMessage());
                if (callback != null) {
                    GzbErrorCode error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    public void getConfigItems(String localVersionId, final IResult<List<ConfigItem>, GzbErrorCode> callback){
        GetConfigItemsIQ getConfigItemsIQ = new GetConfigItemsIQ();
        // The caller's local version id is sent along with the request.
        getConfigItemsIQ.setLocalVersion(localVersionId);
        GzbIMClient.getInstance().sendStanza(getConfigItemsIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                List<ConfigItem> items = ((GetConfigItemsIQ) result).getConfigItems();
                // A null list from the reply becomes the immutable empty list, so callers never
                // receive null but must not add to it.
                if(items == null)
                    items = Collections.emptyList();
                if (callback != null) {
                    callback.onSuccess(items);
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "getConfigItems " + ps.getMessage());
                if (callback != null) {
                    GzbErrorCode error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Measures the gap between server and device clocks and only stores it through UserPreHelper;
     * there is no callback.
     */
    public void getServerTime(){
        ServerTimeQueryIQ queryIQ = new ServerTimeQueryIQ();

        GzbIMClient.getInstance().sendStanza(queryIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                if(result instanceof ServerTimeQueryIQ){
                    ServerTimeQueryIQ serverTime = ((ServerTimeQueryIQ) result);
                    // An error-typed reply stores an offset of 0, replacing any earlier
                    // measurement.
                    if(serverTime.getType().toString().equals("error")){
                        Logger.e(TAG, "ServerTimeQueryIQ ServerTime: " + 0);
                        UserPreHelper.saveTimeOffsetToPreference(mContext, 0L);
                    } else {
                        String dateStr = serverTime.getDate();
                        try {
                            // Offset is server time minus device time in milliseconds; for
                            // example, a server at 12:00:05.000 and a device at 12:00:00.000 give
                            // 5000, and a device ahead of the server gives a negative value.
                            long timeOffset = DateTimeUtils.utcIsoFormat.get().parse(dateStr).getTime() - new Date().getTime();
                            UserPreHelper.saveTimeOffsetToPreference(mContext, timeOffset);
                            Logger.d(TAG, "ServerTimeQueryIQ ServerTime: " + dateStr + " timeOffset: " + timeOffset);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "[Login Process] ServerTimeQueryIQ " + ps);
            }
        });
    }

    /**
     * Builds a UrlInfo from the reply's url, description, title and picture URL, and only when a
     * callback is present.
     */
    public void getUrlInfo(String url, final IResult<UrlInfo, GzbErrorCode> callback){
        GetUrlInfoIQ getUrlInfoIQ = new GetUrlInfoIQ();
        getUrlInfoIQ.setUrl(url);

        GzbIMClient.getInstance().sendStanza(getUrlInfoIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                if (callback != null) {
                    UrlInfo info = new UrlInfo();
                    GetUrlInfoIQ getUrlInfoIQ = (GetUrlInfoIQ)result;
                    info.setUrl(getUrlInfoIQ.getUrl());
                    info.setDesc(getUrlInfoIQ.getDesc());
                    info.setTitle(getUrlInfoIQ.getTitle());
                    info.setPicUrl(getUrlInfoIQ.getPicUrl());
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "getUrlInfo " + ps.getMessage());
                if (callback != null) {
                    GzbErrorCode error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    public void setPushNotificationLanguage(String language, final IResult<Void, GzbErrorCode> callback){
        // The ordered JSONObject keeps insertion order, giving a body of the form {"lang":
        // language}.
        JSONObject jsonObject = new JSONObject(true);
        jsonObject.put("lang", language);
        SetPrivateJsonConfigIQ configIQ = new SetPrivateJsonConfigIQ();
        configIQ.setJsonString(jsonObject.toJSONString());

        GzbIMClient.getInstance().sendStanza(configIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                // The reply type is not checked; any reply delivered to onSuccess is reported as
                // success with a null value.
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "setPushNotificationLanguage " + ps.getMessage());
                if (callback != null) {
                    GzbErrorCode error;
                    // A timeout is reported as ERROR_SERVER_NOT_RESPOND and any other failure as
                    // ERROR_REQUEST_FAILED.
                    if(ps instanceof PacketTimeoutException){
                        error = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * On a result-typed reply, returns the force flag together with a message that LanguageUtils
     * picks from the default, US and TW text variants.
     */
    public void queryIsForceBindMobile(final IResult<QueryResult<Boolean>, GzbErrorCode> callback){
        IsForceBindMobileIQ iq = new IsForceBindMobileIQ();
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                IsForceBindMobileIQ resultIQ = (IsForceBindMobileIQ)result;
                QueryResult<Boolean> queryResult = new QueryResult<>();
                if (callback != null) {
                    if(resultIQ.getType() == IQ.Type.result){
                        queryResult.setResult(resultIQ.isForce());
                        String text = LanguageUtils.getMatchedLanguageText(mContext, resultIQ.getText(), resultIQ.getTextUS(), resultIQ.getTextTW());
                        queryResult.setMessage(text);
                        callback.onSuccess(queryResult);
                    } else {
                        // A non-result reply reports ERROR_REQUEST_FAILED without setting a
                        // description here.
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException ps) {
                Logger.e(TAG, "queryIsForceBindMobile " + ps.getMessage());
                if (callback != null) {
                    GzbErrorCode error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    error.setDescription(ps.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Pairs a query outcome with a display message; both fields stay null until they are set.
     */
    public static class QueryResult<R> {

        private R result;
        private String message;

        public R getResult() {
            return result;
        }

        public void setResult(R result) {
            this.result = result;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
