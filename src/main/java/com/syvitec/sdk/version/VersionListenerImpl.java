/*
 * Forwards version-namespace messages from the IM client to the version module.
 */
package com.syvitec.sdk.version;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class VersionListenerImpl implements IPacketListener {
    @Override
    public void onReceive(Stanza packet) {
        //处理接收到的消息
        Message message = (Message) packet;
        // The cast above runs before this check and relies on VersionFilterImpl passing only
        // Message stanzas; this check repeats the filter's extension test.
        if(packet.getExtension("jeEvent","http://ejiahe.com/eim/version") != null){
            GzbIMClient.getInstance().versionModule().onReceiveFriendMessage("http://ejiahe.com/eim/version",message);
        }
    }
}
