/*
 * Applies property updates that the server pushes inside a jeEvent privacy extension. accept and
 * onReceive look up the same extension, so only stanzas carrying it are delivered, and onReceive
 * also requires it to be an UpdatePropertyEvent. Each entry is then either copied into the client
 * key, used to start a general-config reload, or saved as general config, and theme or UI
 * listeners are notified through EventBus.
 */
package com.syvitec.sdk.privacy;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.event.UpdateThemeEvent;
import com.syvitec.sdk.event.UpdateUIConfigEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.privacy.packet.UpdatePropertyEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

public class PrivacyHandler implements IPacketFilter, IPacketListener {
    private static final String TAG = "PrivacyHandler";

    private Context mContext;

    public PrivacyHandler(Context context){
        this.mContext = context;
    }

    @Override
    public boolean accept(Stanza packet) {
        // Matches on element name and namespace only; the UpdatePropertyEvent type check happens
        // in onReceive.
        ExtensionElement extension = packet.getExtension("jeEvent", "http://ejiahe.com/eim/privacy");
        return extension != null;
    }

    @Override
    public void onReceive(Stanza packet) {
        ExtensionElement extension = packet.getExtension("jeEvent", "http://ejiahe.com/eim/privacy");
        if(extension != null && extension instanceof UpdatePropertyEvent){
            onReceiveMessage((UpdatePropertyEvent) extension);
        }
    }

    private void onReceiveMessage(UpdatePropertyEvent event){
        Map<String, String> map = event.getPropertys();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            // A non-empty skin color is parsed with Color.parseColor, which throws
            // IllegalArgumentException on an unknown format, and is saved before UpdateThemeEvent
            // is posted.
            if(entry.getKey().equals("client.ui.skin.color")){
                if(!TextUtils.isEmpty(entry.getValue())) {
                    UserPreHelper.saveThemeColorToPreferece(mContext, Color.parseColor(entry.getValue()));
                    EventBus.getDefault().post(new UpdateThemeEvent());
                }
            }
            // The secret key and the config version are not saved as general config; every other
            // key is, including the skin color.
            if(entry.getKey().equals("client.secretKey")){
                //更新登录密钥
                GzbIMClient.mClientKey = entry.getValue();
            } else if(entry.getKey().equals("general.config.version")){
                Logger.e(TAG, "notify GeneralConfig version: " + entry.getValue());
                String httpAddr = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
                int port = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
                // A version change starts a new general-config fetch over HTTPS with an empty
                // third argument and no callback.
                GzbIMClient.getInstance().loginModule().getGeneralConfig(httpAddr, port,"",null);
            } else {
                SharePreHelper.saveGeneralConfig(mContext, entry.getKey(), entry.getValue());
            }
            // Posted after the value has been saved, so listeners reading the config see the new
            // value.
            if(entry.getKey().equals("client.ui.dynamic.config") || "client.ui.dynamic.mainTabConfig".equals(entry.getKey())){
                EventBus.getDefault().post(new UpdateUIConfigEvent());
            }
        }
    }
}
