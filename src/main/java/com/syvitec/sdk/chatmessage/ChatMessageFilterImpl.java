/*
 * Decides which incoming stanzas go on to chat-message handling. Only Message stanzas can pass.
 * Normal messages need a state event, a delivery receipt, a file-system event, a message event or
 * a custom-message extension. Headline messages need a system notification, and every chat message
 * passes. All other stanzas return false, including normal messages with none of those extensions.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ChatMessageFilterImpl implements IPacketFilter {

	private static final String TAG = "ChatMessageFilterImpl";
	
	@Override
	public boolean accept(Stanza packet) {
                // Non-Message stanzas, such as presence or IQ, skip every check and reach the
                // final false.
                if (packet instanceof  Message) {
                    Message msg = (Message) packet;
                    // Each extension test returns as soon as one matches, so the order of the
                    // tests below does not change the result.
                    if (msg.getType().equals(Message.Type.normal)){
                        if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state") != null) {
                            return true;
                        }
                        if (packet.getExtension("received", "urn:xmpp:receipts") != null) {
                            return true;
                        }
                        if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem") != null) {
                            return true;
                        }
                        if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage") != null) {
                            return true;
                        }
                        if (packet.getExtension("x", "je:x:customMsg") != null) {
                            return true;
                        }
                        if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/topContact") != null) {
                            // 置顶联系人消息不在此接收
                        }
                    } else if (msg.getType().equals(Message.Type.headline)) {
                        // Headline messages without the system-notification extension are
                        // rejected.
                        if (packet.getExtension("systemNotify", "je:eim:im") != null) {
                            return true;
                        }
                    } else if (msg.getType().equals(Message.Type.chat)){
                        return true;  //“chat” 的消息全部后期判断
                    }
                }

		return false;
	}

}
