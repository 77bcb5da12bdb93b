/*
 * Watches the IM connection for stanzas that carry the callback event extension and hands their
 * event list to the shared client's callback module. accept and onReceive look up the same element
 * name and namespace. The client filters on accept first, then delivers each matching stanza to
 * onReceive.
 */
package com.syvitec.sdk.callback;

import android.content.Context;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.callback.packet.SubscribeEventModify;
import com.syvitec.sdk.utils.log.Logger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

public class GzbCallbackHandler implements IPacketFilter, IPacketListener {
    private static final String TAG = "GzbCallbackHandler";
    private Context mContext;
    public GzbCallbackHandler(Context context) {
          this.mContext = context;
    }

    @Override
    public boolean accept(Stanza packet) {
        return packet.getExtension("jeEvent", "je:eim:callback") != null;
    }

    @Override
    public void onReceive(Stanza packet) {
          ExtensionElement extension = packet.getExtension("jeEvent", "je:eim:callback");
          // A matching extension that is not a SubscribeEventModify is dropped without logging,
          // since only that class exposes an event list.
          if (extension != null && extension instanceof SubscribeEventModify) {
                onReceiveMessage((SubscribeEventModify) extension);
          }
    }

    private void onReceiveMessage(SubscribeEventModify packet) {
        Logger.e(TAG,packet.toString());
        GzbIMClient.getInstance().callbackModule().updateCallbackEventList(packet.getEventTypeList());
    }
}
