/*
 * Fetches the main-tab configuration from the IM server and caches it per user. pullMainTabsConfig
 * reads the stored value for the current user's JID, pulls a version out of it with
 * extractVersion, and sends that version in a GetMainTabsIQ. On a reply with a non-empty value it
 * saves the value, calls the callback and posts RestartMainUIEvent. readMainTabsConfigs returns
 * the same stored value without any network request.
 */
package com.renlelia.gzb.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.event.RestartMainUIEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.client.config.packet.GetMainTabsIQ;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.BytesUtils;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Stanza;

public class ClientConfigUtils {
    private static final String TAG = "ClientConfigUtils";

    /**
     * The callback may be null. It runs only after a successful reply whose value is non-empty; a
     * failure, an empty value or an unexpected stanza type is only logged and never reaches it.
     */
    public static void pullMainTabsConfig(final Context context, final IResult<Void, Exception> callback) {
        final String myJid = GzbIMClient.getInstance().getCurrentUserJid();
        // A missing or unparseable cached value does not block the request; extractVersion then
        // returns an empty version instead of throwing.
        final String version = extractVersion(UserPreHelper.getMainTab(context, myJid));
        GetMainTabsIQ iq = new GetMainTabsIQ();
        iq.setVersion(version);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof GetMainTabsIQ) {
                    String value = ((GetMainTabsIQ) stanza).getValue();
                    Logger.d(TAG, "onGetMainTabIQ need update:"
                            + ((GetMainTabsIQ) stanza).isNeedUpdate());
                    // An empty value keeps the existing cached config and skips the callback and
                    // the UI restart event.
                    if (TextUtils.isEmpty(value)) {
                        return;
                    }
                    // The value is saved before the callback and the event, so anything they
                    // trigger that calls readMainTabsConfigs already sees the new config.
                    UserPreHelper.saveMainTab(context, myJid, value);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    EventBus.getDefault().post(new RestartMainUIEvent());
                    Logger.i(TAG, "pullMainTabsConfig handle response success");
                } else {
                    Logger.e(TAG, "pullMainTabsConfig response not GetMainTabsIQ");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "pullMainTabsConfig error:" + e);
            }
        });
    }

    /**
     * The stored value is decoded with BytesUtils.decode and then parsed as MainTabExtraInfo. Any
     * failure is caught and logged, whether it is a decode error, a JSON error, or a null tabs
     * object dereferenced by getVersion, and the method returns the initial empty string.
     */
    private static String extractVersion(String value) {
        String version = "";
        try {
            String realStr = BytesUtils.decode(value);
            MainTabExtraInfo tabsForTabConfiguration = JSON.parseObject(
                    realStr, MainTabExtraInfo.class);
            version = tabsForTabConfiguration.getTabs().getVersion();
        } catch (Exception e) {
            Logger.e(TAG, "error while extract version:" + e);
        }
        return version;
    }

    public static String readMainTabsConfigs(Context context) {
        return UserPreHelper.getMainTab(context,
                GzbIMClient.getInstance().getCurrentUserJid());
    }
}
