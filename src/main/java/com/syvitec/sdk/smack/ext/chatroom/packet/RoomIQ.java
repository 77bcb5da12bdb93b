/*
 * Base for every chat-room request: sets the jeExtension child element in the chat-room namespace
 * and addresses the IQ to the jeconference subdomain of the client's domain.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class RoomIQ extends IQ {
    public RoomIQ() {
        super("jeExtension", "http://ejiahe.com/eim/chatRoom");
        try {
            this.setTo(JidCreate.from("jeconference." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            // If the address cannot be built, the exception is only printed and the recipient
            // stays unset.
            e.printStackTrace();
        }
    }
}
