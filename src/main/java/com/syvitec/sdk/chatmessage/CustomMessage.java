/*
 * Base for application-defined custom messages. The constructor marks the message as CUSTOM and at
 * once calls the subclass's decode on the raw bytes. Subclasses supply encoding, a description and
 * their CustomType. createForRecv takes an already-decoded message and fills in addressing,
 * direction, status and unread state from the received stanza.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 自定义消息基类。
 */
public abstract class CustomMessage extends BaseMessage {


    public CustomMessage(byte[] messageData) {
        super(MessageType.CUSTOM);
        // decode runs inside the super constructor, before subclass field initializers and
        // constructor bodies. Values it stores in subclass fields can be overwritten by those
        // initializers.
        decode(messageData);
    }

    /**
     * <p>
     * 自定义消息类型
     */
    public enum CustomType {
        NONE("custom_none", 0),
        NOTIFICATION("custom_notification", 1),
        CONTENT("custom_content", 2);

        private final String name;
        private final int value;

        private CustomType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Searches the constants in order; a value with no match, such as 5, returns null instead
         * of throwing.
         */
        public static CustomType fromInt(int value) {
            CustomType[] types = values();
            int length = types.length;
            for (int index = 0; index < length; ++index) {
                CustomType type = types[index];
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "CustomMessage.CustomType{value=" + this.value + ", name=\'" + this.name + '\'' + '}';
        }
    }

    public abstract CustomType getCustomType();

    public abstract CharSequence getContentDescription();

    public abstract void decode(byte[] data);

    public abstract byte[] encode();

    public abstract <M extends CustomMessage> M createForSend(CustomMessage message,final String senderJid, final GzbConversationType type);

    public final Stanza toStanza(){ return null;}

    /**
     * 自定义消息收
     */
    static CustomMessage createForRecv(Message stanza, CustomMessage message) {
        // Both addresses are reduced to bare JIDs, which drops any resource part.
        final String fromJid = stanza.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        final String toJid = stanza.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        message.setStanzaId(stanza.getStanzaId());
        message.setFrom(new GzbId(fromJid));
        message.setTo(new GzbId(toJid));
        // A message that is not a sync copy has the sender as peer and direction RECEIVE. A sync
        // copy has the recipient as peer and direction SEND.
        message.setChatWithId(!message.isSync() ? new GzbId(fromJid) : new GzbId(toJid));
        message.setDirection(!message.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        message.setStatus(MessageStatus.SUCCESS);
        final MsgStateEvent msgStateEvent = (MsgStateEvent) stanza.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        // A message without a state event, synced or not, is treated as read.
        boolean unread = msgStateEvent == null ? false : msgStateEvent.isRequest();
        message.setUnread(unread);
        return message;
    }
}
