/*
 * Represents a notification-type chat message holding only a text body. createForRecv converts an
 * incoming stanza into one: its id and stanza id both take the stanza id, sender and recipient
 * become bare addresses, and the chat partner is the sender. The message is marked as received,
 * unread and successfully delivered, and the caller decides whether it shows in the recent list.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.gzbId.GzbId;

import org.jivesoftware.smack.packet.Message;

/**
 * 通知消息
 */
public class NotifyMessage extends BaseMessage {

    /**
     * Empty only until set; createForRecv replaces it with the stanza body.
     */
    String textBody = "";

    public NotifyMessage() {
        super(MessageType.NOTIFY);
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }


    static NotifyMessage createForRecv(Message message, boolean isShowInRecent) {
        NotifyMessage entity = new NotifyMessage();
        entity.setTextBody(message.getBody());
        entity.setIsShowInRecent(isShowInRecent);
        entity.setId(message.getStanzaId());
        entity.setStanzaId(message.getStanzaId());
	    entity.setFrom(new GzbId(message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString()));
        entity.setTo(new GzbId(message.getTo().asEntityBareJidIfPossible().asEntityBareJidString()));
        entity.setChatWithId(new GzbId(message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString()));
        entity.setDirection(MessageDirection.RECEIVE);
        //notify message normally is not read
        entity.setUnread(true);
        entity.setStatus(MessageStatus.SUCCESS);
        return entity;
    }

}
