/*
 * Notice that an administrator gave up the role, holding the room and the operator's jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 放弃管理员
 */
public class RoomGiveUpAdminEvent extends RoomEvent {

    /**
     * Hides RoomEvent.room; the overriding getChatRoom returns this field.
     */
    ChatRoom room;
    String operatorJid;

    @Override
    public ChatRoom getChatRoom() {
        return room;
    }

    public String getOperator() {
        return operatorJid;
    }

    public RoomGiveUpAdminEvent(ChatRoom room, String operator) {
        this.room = room;
        this.operatorJid = operator;
    }

}
