/*
 * Sends push-strategy settings to the server as SetPacketStrategy stanzas through the shared
 * GzbIMClient and reports the outcome. The badge and digest shortcuts fill the other fields from
 * fixed constants and stored preferences, then go through setPacketStrategy. When the reply
 * carries a push key, setPacketStrategy stores it in UserPreHelper preferences and flags the
 * current user for push reconnection before calling back. disablePushService builds its own stanza
 * and only logs the result. Each request method reads preferences through mContext.
 */
package com.syvitec.sdk.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.strategy.packet.SetPacketStrategy;
import com.syvitec.sdk.utils.log.Logger;

import org.jivesoftware.smack.packet.Stanza;

public class GzbStrategyModule {

    private static final String TAG = "GzbStrategyModule";

    private IMLib imLib;

    private Context mContext;

    public GzbStrategyModule(Context context) {
        mContext = context;
    }

    /**
     * 初始化IMLib
     * @param imLib
     */
    public void onBind(IMLib imLib) {
        this.imLib = imLib;
    }

    /**
     * 禁用推送服务
     * @param strategyType
     * @param platform
     * @param pushToken
     */
    public void disablePushService(String strategyType, String platform, String pushToken) {
        // Disabling sends active false with an empty badge base and no token update, together with
        // the user's stored digest preference.
        SetPacketStrategy setPacketStrategy = new SetPacketStrategy();
        setPacketStrategy.setStrategyType(strategyType);
        setPacketStrategy.setPushType(platform);
        setPacketStrategy.setActive(false);
        setPacketStrategy.setDeviceToken(pushToken);
        setPacketStrategy.setBadgeBase("");
        setPacketStrategy.setShowMsgDigest(UserPreHelper.getShowMsgDigest(mContext));
        setPacketStrategy.setUpdatePushToken(false);
        GzbIMClient.getInstance().sendStanza(setPacketStrategy, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if(stanza instanceof SetPacketStrategy) {
                    // No callback is taken, so success and failure are only logged, and a reply of
                    // another stanza type is ignored.
                    Logger.e(TAG, "disablePushService success.");
                }
            }

            @Override
            public void onFailure(PacketException packetException) {
                Logger.e(TAG, "activatePushService " + packetException);
            }
        });
    }

    /**
     * 设置角标基数
     * @param messageBadgeBase
     */
    public void setMessageBadgeBase(String messageBadgeBase, final IResult<Void, GzbErrorCode> callback) {
        // Uses the GZB_PUSH strategy and the APNS_DEV push type, keeps the stored digest
        // preference and device token, and asks for no token update.
        setPacketStrategy(SetPacketStrategy.StrategyType.GZB_PUSH.getName(), SetPacketStrategy.PushType.APNS_DEV.getName(),
                true, UserPreHelper.getShowMsgDigest(mContext), UserPreHelper.getDeviceTokenFromPreference(mContext), messageBadgeBase, false, callback);
    }

    /**
     * 设置推送策略是否显示消息摘要
     * @param isShow
     */
    public void setShowMessageDigest(boolean isShow, final IResult<Void, GzbErrorCode> callback) {
        // Same fixed strategy, push type and stored token as the badge call, but with an empty
        // badge base and the given digest flag.
        setPacketStrategy(SetPacketStrategy.StrategyType.GZB_PUSH.getName(), SetPacketStrategy.PushType.APNS_DEV.getName(),
                true, isShow, UserPreHelper.getDeviceTokenFromPreference(mContext), "", false, callback);
    }

    /**
     * 消息推送策略设置
     * @param strategyType
     * @param platform
     * @param active whether active this strategy
     * @param isShow whether show message digest
     * @param pushToken push token
     * @param badgeBase
     * @param updatePushToken whether update token
     * @param callback
     */
    public void setPacketStrategy(String strategyType, String platform, boolean active, final boolean isShow,
                                  final String pushToken, String badgeBase, boolean updatePushToken, final IResult<Void, GzbErrorCode> callback) {
        // Each argument is copied onto the stanza unchanged; the shortcut methods pass an empty
        // badgeBase when they are not setting it.
        SetPacketStrategy setPacketStrategy = new SetPacketStrategy();
        setPacketStrategy.setStrategyType(strategyType);
        setPacketStrategy.setPushType(platform);
        setPacketStrategy.setActive(active);
        setPacketStrategy.setDeviceToken(pushToken);
        setPacketStrategy.setBadgeBase(badgeBase);
        setPacketStrategy.setShowMsgDigest(isShow);
        setPacketStrategy.setUpdatePushToken(updatePushToken);
        GzbIMClient.getInstance().sendStanza(setPacketStrategy, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                // The callback fires only when the reply is a SetPacketStrategy; any other reply
                // type leaves it uncalled.
                if(stanza instanceof SetPacketStrategy) {
                    String pushKey = ((SetPacketStrategy) stanza).getPushToken();
                    if (!TextUtils.isEmpty(pushKey)) {
                        Logger.d(TAG, "onSuccess: pushToken received");
                        // The server-returned key is stored under the token that was sent, then
                        // that token is marked new and push may connect again for this user. An
                        // empty returned key leaves the preferences untouched.
                        UserPreHelper.savePushTokenToPreference(mContext, pushToken, pushKey);
                        UserPreHelper.markPushTokenNew(mContext, pushToken);
                        UserPreHelper.saveIsNeedReconnect(mContext, UserPreHelper.getXmppUserIdFromPreference(mContext), true);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(PacketException packetException) {
                Logger.e(TAG, "setPacketStrategy " + packetException);
                if (callback != null) {
                    // Failures are reported as ERROR_REQUEST_FAILED with the exception message as
                    // the description; without a callback they are only logged.
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(packetException.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }
}
