/*
 * Notice that the administrator role was transferred, holding the room, the operator's jid and the
 * receiving user's jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 转让管理员(被转让管理员)
 */
public class RoomTransferAdminEvent extends RoomEvent {

    /**
     * Hides RoomEvent.room; the overriding getChatRoom returns this field.
     */
    ChatRoom room;
    String operatorJid;
    String userJid;

    @Override
    public ChatRoom getChatRoom() {
        return room;
    }

    public String getOperator() {
        return operatorJid;
    }

    public String getUserJid() {
        return userJid;
    }

    public RoomTransferAdminEvent(ChatRoom room, String operator, String userJid) {
        this.room = room;
        this.operatorJid = operator;
        this.userJid = userJid;
    }

}
