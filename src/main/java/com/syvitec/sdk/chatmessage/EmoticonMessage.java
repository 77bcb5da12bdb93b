/*
 * Emoticon chat message holding the emoticon content, id and package id, with factories that
 * prepare an outgoing message or complete an incoming one from its stanza. The sync flag set
 * before createForRecv decides whether a received one counts as incoming or as the user's own
 * message from another device.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import org.jivesoftware.smack.packet.Message;

public class EmoticonMessage extends BaseMessage {
    String content;//字符串，表情内容
    String emoticonId;//表情id
    String emoticonPkgId;//字符串，表情包id

    /**
     * Fields start as empty strings rather than null, so toString and callers see blanks until
     * they are set.
     */
    public EmoticonMessage() {
        super(MessageType.EMOTICON);
        content = "";
        emoticonId = "";
        emoticonPkgId = "";
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmoticonId() {
        return emoticonId;
    }

    public void setEmoticonId(String emoticonId) {
        this.emoticonId = emoticonId;
    }

    public String getEmoticonPkgId() {
        return emoticonPkgId;
    }

    public void setEmoticonPkgId(String emoticonPkgId) {
        this.emoticonPkgId = emoticonPkgId;
    }

    /**
     * The timestamp adds the server time offset to local time, so ordering follows the server
     * clock; one UUID serves as both the row id and the stanza id.
     */
    static EmoticonMessage createForSend(String emoticonId, String emoticonPkgId, String content, String receiverId, GzbConversationType receiverType) {
        EmoticonMessage emoticonMessage = new EmoticonMessage();
        emoticonMessage.setContent(content);
        emoticonMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        emoticonMessage.setTo(new GzbId(receiverId, receiverType));
        emoticonMessage.setChatWithId(new GzbId(receiverId, receiverType));
        emoticonMessage.setDirection(MessageDirection.SEND);
        emoticonMessage.setStatus(MessageStatus.SENDING);
        emoticonMessage.setUnread(false);
        emoticonMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());
        emoticonMessage.setEmoticonId(emoticonId);
        emoticonMessage.setEmoticonPkgId(emoticonPkgId);

        String generateUuid = StringUtils2.generateUuid();
        emoticonMessage.setId(generateUuid);
        emoticonMessage.setStanzaId(generateUuid);
        return emoticonMessage;
    }

    static EmoticonMessage createForRecv(Message message, BaseMessage baseMessage) {
        // Any other message type throws IllegalArgumentException.
        if (!(baseMessage instanceof EmoticonMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof EmoticonMessage");
        }
        // Bare JIDs drop the resource, so messages from any device of a peer land in one
        // conversation.
        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        EmoticonMessage chatMessage = (EmoticonMessage) baseMessage;
        chatMessage.setStanzaId(message.getStanzaId());
        chatMessage.setFrom(new GzbId(from));
        chatMessage.setTo(new GzbId(to));
        // A normal incoming message uses the sender as the conversation and is RECEIVE and unread;
        // a synced copy (isSync true) uses the recipient and is SEND and read. Status is SUCCESS
        // either way.
        chatMessage.setChatWithId(!chatMessage.isSync() ? new GzbId(from) : new GzbId(to));
        chatMessage.setDirection(!chatMessage.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        chatMessage.setStatus(MessageStatus.SUCCESS);
        chatMessage.setUnread(!chatMessage.isSync());
        return chatMessage;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EmoticonMessage{");
        sb.append("content='").append(content).append('\'');
        sb.append(", emoticonId='").append(emoticonId).append('\'');
        sb.append(", emoticonPkgId='").append(emoticonPkgId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
