/*
 * Accepts only Message stanzas that carry a jeEvent extension in the chat-room namespace; every
 * other stanza is rejected.
 */
package com.syvitec.sdk.chatroom;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ChatRoomFilterImpl implements IPacketFilter {
    private static final String TAG = "ChatRoomFilterImpl";

    @Override
    public boolean accept(Stanza packet) {
        return packet instanceof Message
                    && null != packet.getExtension("jeEvent", "http://ejiahe.com/eim/chatRoom");
    }
}
