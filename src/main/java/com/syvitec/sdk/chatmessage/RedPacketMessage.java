package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import org.jivesoftware.smack.packet.Message;

/**
 * 红包消息; redPacketId is the server id of the red packet, content its greeting text.
 */
public class RedPacketMessage extends BaseMessage {

    String redPacketId = "";
    String content = "";

    public RedPacketMessage() {
        super(MessageType.RED_PACKET);
    }

    public String getRedPacketId() {
        return redPacketId;
    }

    public void setRedPacketId(String redPacketId) {
        this.redPacketId = redPacketId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Builds an outgoing, read message in SENDING state; one UUID serves as id and stanza id, and
     * the timestamp is shifted by the server time offset.
     */
    static RedPacketMessage createForSend(String receiverId, String redPacketId, String greetingText, GzbConversationType receiverType) {
        RedPacketMessage message = new RedPacketMessage();
        message.setRedPacketId(redPacketId);
        message.setContent(greetingText);
        message.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        message.setTo(new GzbId(receiverId, receiverType));
        message.setChatWithId(new GzbId(receiverId, receiverType));
        message.setConversationType(receiverType);
        message.setDirection(MessageDirection.SEND);
        message.setStatus(MessageStatus.SENDING);
        message.setUnread(false);
        message.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());

        String generateUuid = StringUtils2.generateUuid();
        message.setId(generateUuid);
        message.setStanzaId(generateUuid);
        return message;
    }

    /**
     * Fills the routing fields of a parsed RedPacketMessage from its stanza; isSync must already
     * be set. Throws IllegalArgumentException for any other message type.
     */
    static RedPacketMessage createForRecv(Message stanza, BaseMessage baseMessage) {
        if (!(baseMessage instanceof RedPacketMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof RedPacketMessage");
        }
        String from = stanza.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = stanza.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        RedPacketMessage message = (RedPacketMessage) baseMessage;
        message.setStanzaId(stanza.getStanzaId());
        message.setFrom(new GzbId(from));
        message.setTo(new GzbId(to));
        message.setChatWithId(!message.isSync() ? new GzbId(from) : new GzbId(to));
        message.setDirection(!message.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        message.setStatus(MessageStatus.SUCCESS);
        message.setUnread(!message.isSync());
        return message;
    }

    @Override
    public String toString() {
        return "RedPacketMessage{" +
                "redPacketId='" + redPacketId + '\'' +
                ", content='" + content + '\'' +
                ", " + super.toString() +
                '}';
    }
}
