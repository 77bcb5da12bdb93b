/*
 * Carries the newly created room and the jid of the user who created it, both fixed by the
 * constructor.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 讨论组创建相关通知
 */
public class RoomCreateEvent extends RoomEvent {
    /**
     * Hides RoomEvent.room; the overriding getChatRoom returns this field.
     */
    ChatRoom room;
    /**
     * 操作人
     */
    String operatorJid;

    @Override
    public ChatRoom getChatRoom() {
        return room;
    }

    public String getOperator() {
        return operatorJid;
    }

    public RoomCreateEvent(ChatRoom room, String operator) {
        this.room = room;
        this.operatorJid = operator;
    }
}
