/*
 * Produces URLs of web pages served under /eim/client/pages on the HTTPS host and port that
 * GzbIMClient.mServerAddr reports for the stored Context, and hands each one to an IResult
 * callback. Most methods put a service name, an action key and a request value into a fastjson
 * JSONObject. They then ask the privacy module for the system property client.oauth.userIdentify,
 * and build the URL from that identity and the encoded JSON inside the property callback.
 * getExternalUrl and getExternalLinkCMS instead send an IQ stanza and pass on the URL that the
 * reply carries. bindClient with an explicit identity and showFileMsgOnlinePreview build their URL
 * directly, with no request.
 */
package com.syvitec.sdk.simple;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.smack.ext.simple.packet.ExternalLinkCmsIQ;
import com.syvitec.sdk.smack.ext.simple.packet.ExternalLinkIQ;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.BytesUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.Stanza;

public class GzbSimpleServiceModule {

    /**
     * Log tag used by the failure handlers of the two stanza requests.
     */
    private static final String TAG = "GzbSimpleServiceModule";
    /**
     * Every URL builder reads the HTTPS host and port through this Context, so it must be
     * non-null. Only the constructor sets it.
     */
    private Context mContext;
    private IMLib imLib;

    public GzbSimpleServiceModule(Context context){
        this.mContext = context;
    }

    /**
     * Stores the IMLib handed over by the caller; the other methods do not depend on this call
     * having happened.
     */
    public void onBind(IMLib imLib){
        this.imLib = imLib;
    }

    /**
    * @Description: 查看消息详情 获取url接口
    * @param: 消息id
    * @param: 调用方的id
    * @param: 调用方的密钥
    * @param: 回调接口
    */
    public void viewMessageDetailInfo(String messageId, String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // This JSON becomes the properties parameter of the URL. Service and actionKey say which
        // page and caller it is for, and messageId says which message to show.
        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);
        extra.put("messageId", messageId);

        // The URL needs the current user identity, so the identity is fetched first and the URL is
        // built only inside its callback. extra is final so that the anonymous class can read it
        // when that callback runs.
        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

     /**
	 * @Description: 公共账号历史消息接口 获取url接口
     * @param: 公共账号的id
     * @param: 调用方的id
     * @param: 调用方的密钥
     * @param: 回调接口
    */
    public void viewPublicAccountHistory(String publicAccountJID, String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // Same identity-then-URL flow as viewMessageDetailInfo, with publicAccountJID as the
        // request value.
        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);
        extra.put("publicAccountJID", publicAccountJID);

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

     /**
		 * @Description: 修改密码接口 获取url接口
     * @param: 认证Key
     * @param: 调用方的id
     * @param: 调用方的密钥
     * @param: 回调接口
    */
    public void viewModifyPWD(String authKey, String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // Same flow again, but the request value is authKey, so that key ends up encoded inside
        // the properties parameter of the URL.
        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);
        extra.put("authKey", authKey);

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

    /**
     * @param: 制定service
     * @param: 制定action
     * @param: 回调
     * @Description: 绑定邮箱
     */
    public void viewBindEmail(String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // Only service and actionKey go into the JSON, so the page is chosen by those two values
        // alone.
        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });

    }

     /**
	  * @Description: web搜索接口
     * @param: 搜索关键字
     * @param: 调用方的id
     * @param: 调用方的密钥
     * @param: 回调接口
    */
    public void getWebSearchUrl(String searchKey, String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // scope is fixed to entity. Every search built here therefore carries that scope next to
        // the caller's searchKey.
        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);
        extra.put("searchKey", searchKey);
        extra.put("scope", "entity");

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Same URL layout as the other builders. The search key is not a
                            // separate query parameter; it travels only inside the encoded
                            // properties.
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

    /**
    * @Description: A关联系统可通过该接口获取B系统里面的网页。
    * @param: 关联系统业务jid
    * @param: 被关联系统业务名称
    * @param: 被关联系统认证key
    * @param: 回调接口
    */
    public void getExternalUrl(final String jid, String serviceName, String actionKey, final IResult<String, GzbErrorCode> callback) {
        // Unlike the URL builders, this asks the server directly. The IQ carries the jid, service
        // name and action key, and the reply IQ holds the finished URL.
        ExternalLinkIQ externalLinkIQ = new ExternalLinkIQ();
        externalLinkIQ.setJid(jid);
        externalLinkIQ.setServiceName(serviceName);
        externalLinkIQ.setActionKey(actionKey);

        GzbIMClient.getInstance().sendStanza(externalLinkIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                // A reply of any other stanza type is ignored, and in that case the callback is
                // never called.
                if(result instanceof ExternalLinkIQ){
                    String url = ((ExternalLinkIQ)result).getUrl();

                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG,"getExternalUrl " + error);
                if (callback != null) {
                    // ERROR_REQUEST_FAILED is given the PacketException message as its description
                    // before it is handed over, so the caller can see the reason for the failure.
                    GzbErrorCode mErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    mErrorCode.setDescription(error.getMessage());
                    callback.onError(mErrorCode);
                }
            }
        });
    }

     /**
     * @Description: 通过企业号id来获取cms地址
     * @param: 企业号id
     * @param: 回调接口
     */
    public void getExternalLinkCMS(String publicAccountId, final IResult<String, GzbErrorCode> callback) {
        // Asks the server for the CMS address of one public account with a single-field IQ. Reply
        // and failure handling match getExternalUrl.
        ExternalLinkCmsIQ externalLinkCmsIQ = new ExternalLinkCmsIQ();
        externalLinkCmsIQ.setPublicAccountId(publicAccountId);

        GzbIMClient.getInstance().sendStanza(externalLinkCmsIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza result) {
                if(result instanceof ExternalLinkCmsIQ){
                    String url = ((ExternalLinkCmsIQ)result).getUrl();

                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG,"getExternalLinkCMS " + error);
                if (callback != null) {
                    GzbErrorCode mErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    mErrorCode.setDescription(error.getMessage());
                    callback.onError(mErrorCode);
                }
            }
        });
    }

    /**
     * General form of the builders: the caller supplies the whole properties JSON. It is turned
     * into text only when the identity arrives, so changes made to it before then end up in the
     * URL.
     */
    public void getExternalLink(final JSONObject properties, final IResult<String, GzbErrorCode> callback) {

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(properties.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

    /**
     * Opens the online client management page by passing the fixed service ext.client and action
     * online to getExternalLink. The callback behaves exactly as it does there.
     */
    public void getClientManagerPageUrl(IResult<String, GzbErrorCode> result) {
        JSONObject extra = new JSONObject();
        extra.put("service", "ext.client");
        extra.put("actionKey", "online");

        getExternalLink(extra, result);
    }

    /**
     * Builds the binding URL at once from an identity the caller already has, with no server call,
     * so the callback runs before this method returns.
     */
    public void bindClient(final String account, final String serviceName, final String actionKey, final String userIdentify,
            final IResult<String, GzbErrorCode> callback) {

        final JSONObject extra = new JSONObject();
        extra.put("service", serviceName);
        extra.put("actionKey", actionKey);
        extra.put("account", account);
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("https://").append(GzbIMClient.mServerAddr.getEimHttpsIP(mContext)).append(":").append(GzbIMClient.mServerAddr.getEimHttpsPort(mContext));

            // A null or empty userIdentify leaves the parameter out. With identity u1 the query is
            // ?userIdentify=u1&properties=<E>; without it, it is just ?properties=<E>.
            if (!TextUtils.isEmpty(userIdentify)){
                sb.append("/eim/client/pages").append("?").append("userIdentify=").append(userIdentify).append("&");
            }else {
                sb.append("/eim/client/pages").append("?");
            }

            sb.append("properties=").append(BytesUtils.encode(extra.toString().getBytes(), 16));

            if (callback != null) {
                callback.onSuccess(sb.toString());
            }

        } catch (IOException e){
            e.printStackTrace();
            if (callback != null) {
                callback.onSuccess("");
            }
        }
    }

    /**
     * Fetches the identity and hands it to the five-argument overload, so both paths share one URL
     * layout. An empty identity there leads to the shorter query.
     */
    public void bindClient(final String account, final String serviceName, final String actionKey, final IResult<String, GzbErrorCode> callback) {

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        bindClient(account,serviceName,actionKey,result,callback);
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        // Only a failed identity lookup reaches onError; URL building failures
                        // still come back as "".
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

    /**
     * The fixed service ext.client.chatroom and action showQrCode select the QR code page, and
     * only chatroomId comes from the caller.
     */
    public void showChatRoomQrCode(String chatroomId, final IResult<String, GzbErrorCode> callback) {
        final JSONObject extra = new JSONObject();
        extra.put("service", "ext.client.chatroom");
        extra.put("actionKey", "showQrCode");
        extra.put("chatroomId", chatroomId);

        GzbIMClient.getInstance().privacyModule().getSystemProperty(
                "client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            String urlStr = "https://"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsIP(mContext)
                                    + ":"
                                    + GzbIMClient.mServerAddr
                                    .getEimHttpsPort(mContext)
                                    + "/eim/client/pages"
                                    + "?" + "userIdentify=" + result + "&"
                                    + "properties=" + BytesUtils.encode(extra.toString().getBytes(), 16);
                            if (callback != null) {
                                callback.onSuccess(urlStr);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                });
    }

    /**
     * Builds the file preview URL directly, without fetching the client.oauth.userIdentify
     * property. The userId argument is carried inside the JSON together with the message id, file
     * id and file name.
     */
    public void showFileMsgOnlinePreview(String messageId,String fileId,String filename,String userid, IResult<String, GzbErrorCode> result) {
        JSONObject extra = new JSONObject();
        extra.put("service", "ext.online.device");
        extra.put("actionKey", "onlinePreview");
        extra.put("messageId", messageId);
        extra.put("fileId", fileId);
        extra.put("fileName", filename);
        extra.put("userId", userid);
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("https://").append(GzbIMClient.mServerAddr.getEimHttpsIP(mContext)).append(":").append(GzbIMClient.mServerAddr.getEimHttpsPort(mContext));

            // Because # comes right after ?, the query string is empty.
            // chat_redirect&properties=<E> forms the URL fragment, as the URL standard defines it.
            sb.append("/eim/client/pages").append("?#chat_redirect&").append("properties=").append(BytesUtils.encode(extra.toString().getBytes(), 16));

            if (result != null) {
                result.onSuccess(sb.toString());
            }

        }catch (Exception e){
            if (result != null) {
                result.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
            }
        }
    }
}
