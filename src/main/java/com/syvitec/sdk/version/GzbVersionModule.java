/*
 * Fetches the server's latest app version over the IM connection, caches it as JSON in
 * preferences, and reacts to version messages the server pushes. onBind must run first: it stores
 * the IMLib and registers a filter and listener pair. Matching messages come back through
 * onReceiveFriendMessage and go on to VersionHandlerFactory. checkVersion sends a QueryVersionIQ
 * carrying the installed version name, writes the reply to preferences and updates the new-version
 * flags. getVersion later rebuilds a Version from that cached JSON, so both methods must agree on
 * its key names.
 */
package com.syvitec.sdk.version;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.version.packet.QueryVersionIQ;
import com.syvitec.sdk.utils.VersionUtils;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class GzbVersionModule {
    /**
     * 上下文
     */
    private Context mContext;
    private IMLib imLib;

    public GzbVersionModule(Context context) {
        mContext = context;
    }

    /**
     * Called once the IM library is available; from then on, version messages accepted by
     * VersionFilterImpl reach onReceiveFriendMessage through VersionListenerImpl.
     */
    public void onBind(IMLib imLib) {
        this.imLib = imLib;

        GzbIMClient.getInstance().addAsyncPacketListener(new VersionListenerImpl(), new VersionFilterImpl());
    }

    /**
     * 当接收到消息
     *
     * @param ns   命名空间
     * @param msg  消息体
     */
    void onReceiveFriendMessage(String ns, Message msg) {
        // Dispatch is by namespace; VersionListenerImpl only passes the version namespace, which
        // the factory maps to a new VersionMessageHandler.
        VersionHandlerFactory.handlerRecvMessage(mContext, ns, msg);
    }

    /**
     * 主动拉取版本信息
     *
     * @param callback 结果回调
     */
    public void checkVersion(final IResult<Version, GzbErrorCode> callback) {
        QueryVersionIQ queryVersionIQ = new QueryVersionIQ();
        queryVersionIQ.setVersion(VersionUtils.getAppVersionName(mContext));
        GzbIMClient.getInstance().sendStanza(queryVersionIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                QueryVersionIQ versionIQ = (QueryVersionIQ) packet;
                String version = versionIQ.getVersion();
                final String downloadUrl = versionIQ.getDownloadUrl();
                String extControl = versionIQ.getUpdateType();
                List<String> updateItems = versionIQ.getUpdateItems();
                // The true argument keeps keys in insertion order, so the cached string lists
                // version, downloadURL, extControl and versionLog in that order.
                JSONObject jObj = new JSONObject(true);
                jObj.put("version", version);
                jObj.put("downloadURL", downloadUrl);
                // An empty update type is stored as "default", the same substitution Version's
                // constructors make, so cached and live objects agree.
                jObj.put("extControl", TextUtils.isEmpty(extControl) ? "default" : extControl);
                JSONArray jArray = new JSONArray();
                for (String item : updateItems) {
                    jArray.add(item);
                }
                jObj.put("versionLog", jArray);
                Logger.d("checkVersion", "onSuccess: " + jObj.toJSONString());

                // The JSON is saved before the upgrade check, so getVersion returns the latest
                // reply even when no upgrade is needed.
                SharePreHelper.saveVersionJsonString(mContext, jObj.toJSONString());
                // When the server version calls for an upgrade, the flag and the new version are
                // recorded; otherwise the flag is cleared and the delayed version is reset to an
                // empty string. VersionMessageHandler makes the same writes for pushed messages.
                if (VersionUtils.needUpgrade(mContext, version)) {
                    SharePreHelper.setHasNewVersion(mContext, true);
                    SharePreHelper.setNewVersion(mContext, version);
                } else {
                    SharePreHelper.setHasNewVersion(mContext, false);
                    SharePreHelper.setDelayedVersion(mContext, "");
                }

                final Version ver = new Version(version, downloadUrl, versionIQ.getUpdateType(), versionIQ.getUpdateItems());
                if (callback != null) {
                    callback.onSuccess(ver);
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                if (callback != null) {
                    // On failure the request error code carries the exception message as its
                    // description before reaching the caller; with a null callback the failure is
                    // dropped.
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(exception.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * 获取版本配置,如果还没有则返回null
     */
    public Version getVersion() {
        // Rebuilds the reply cached by checkVersion and returns null while nothing is cached.
        // Empty entries in versionLog are skipped, so a log of ["fix", ""] yields a one-item list.
        Version version = null;
        String versionStr = SharePreHelper.getVersionJsonString(mContext);
        if (!TextUtils.isEmpty(versionStr)) {
            JSONObject jsonObject = JSON.parseObject(versionStr);
            JSONArray versionLogArr = jsonObject.getJSONArray("versionLog");
            List<String> versionLog = new ArrayList<String>();
            for (int i = 0; i < versionLogArr.size(); i++) {
                String logItem = versionLogArr.getString(i);
                if (!TextUtils.isEmpty(logItem)) {
                    versionLog.add(logItem);
                }
            }
            // These keys must match those written in checkVersion; extControl is already non-empty
            // there, and Version would turn an empty value into "default" anyway.
            version = new Version(jsonObject.getString("version"), jsonObject.getString("downloadURL"), jsonObject.getString("extControl"), versionLog);
        }
        return version;
    }
}
