package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import org.jivesoftware.smack.packet.Message;

/**
 * 文本消息
 */
public class TextMessage extends BaseMessage {

    /**
     * 文本内容; starts empty, but may be set to null (a cancelled message keeps no body).
     */
    String textBody = "";

    public TextMessage() {
        super(MessageType.TEXT);
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    /**
     * Builds an outgoing, read message in SENDING state. The id and stanza id share one UUID so
     * the receipt for the stanza matches the stored row; the timestamp is shifted by the server
     * time offset.
     */
    static TextMessage createForSend(String receiverId, String content, GzbConversationType receiverType) {
        TextMessage textMessage = new TextMessage();
        textMessage.setTextBody(content);
        textMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        textMessage.setTo(new GzbId(receiverId, receiverType));
        textMessage.setChatWithId(new GzbId(receiverId, receiverType));
        textMessage.setConversationType(receiverType);
        textMessage.setDirection(MessageDirection.SEND);
        textMessage.setStatus(MessageStatus.SENDING);
        textMessage.setUnread(false);
        textMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());

        String generateUuid = StringUtils2.generateUuid();
        textMessage.setId(generateUuid);
        textMessage.setStanzaId(generateUuid);
        return textMessage;
    }

    /**
     * isSync must already be set on baseMessage: a synced copy is outgoing, read, and belongs to
     * the chat with the recipient (to); otherwise it is incoming, unread, and belongs to the chat
     * with the sender (from). Throws IllegalArgumentException if baseMessage is not a
     * TextMessage.
     */
    static TextMessage createForRecv(Message message, BaseMessage baseMessage) {
        if (!(baseMessage instanceof TextMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof TextMessage");
        }
        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        TextMessage textMessage = (TextMessage) baseMessage;
        textMessage.setStanzaId(message.getStanzaId());
        textMessage.setFrom(new GzbId(from));
        textMessage.setTo(new GzbId(to));
        textMessage.setChatWithId(!textMessage.isSync() ? new GzbId(from) : new GzbId(to));
        textMessage.setDirection(!textMessage.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        textMessage.setStatus(MessageStatus.SUCCESS);
        textMessage.setUnread(!textMessage.isSync());
        return textMessage;
    }

    @Override
    public String toString() {
        return "TextMessage{" +
                "textBody='" + textBody + '\'' +
                ", " + super.toString() +
                '}';
    }
}
