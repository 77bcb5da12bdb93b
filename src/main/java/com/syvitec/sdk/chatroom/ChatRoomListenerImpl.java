/*
 * For each incoming stanza that carries a chat-room jeEvent extension, passes the message to the
 * client's chat-room module along with that namespace.
 */
package com.syvitec.sdk.chatroom;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ChatRoomListenerImpl implements IPacketListener{
    private static final String TAG = "ChatRoomListenerImpl";

    @Override
    public void onReceive(Stanza stanza) {
        // The cast comes before the extension check, so a stanza that is not a Message throws
        // ClassCastException here. ChatRoomFilterImpl admits only Message stanzas.
        Message message = (Message)stanza;
        if(null == stanza.getExtension("jeEvent", "http://ejiahe.com/eim/chatRoom")) return;

        GzbIMClient.getInstance().chatRoomModule().onReceiveChatMessage("http://ejiahe.com/eim/chatRoom", message);
    }
}
