/*
 * Carries the dissolved room and the jid of whoever dissolved it; the room goes into RoomEvent's
 * own field, so the inherited getChatRoom returns it.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 删除讨论组（讨论组解散）
 */
public class RoomDelEvent extends RoomEvent {

    String operatorJid;

    public String getOperator() {
        return operatorJid;
    }

    public RoomDelEvent(ChatRoom room, String operator) {
        this.room = room;
        this.operatorJid = operator;
    }
}
