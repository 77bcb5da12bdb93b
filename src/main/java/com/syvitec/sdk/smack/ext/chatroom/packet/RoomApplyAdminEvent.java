/*
 * Holds the chat room and operator jid of an apply-admin notice, both set once by the constructor.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 申请管理员(本人成为管理员)
 */
public class RoomApplyAdminEvent extends RoomEvent {

    /**
     * Hides RoomEvent.room, so getChatRoom below reads this field, not the inherited one.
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

    public RoomApplyAdminEvent(ChatRoom room, String operator) {
        this.room = room;
        this.operatorJid = operator;
    }


}
