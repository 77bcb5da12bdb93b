/*
 * Notice that a member left a room, holding the room in RoomEvent's field and the leaving
 * operator's jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatroom.ChatRoom;

/**
 * 成员退出讨论组通知
 */

public class RoomExitEvent extends RoomEvent {

    String operatorJid;

    public RoomExitEvent(ChatRoom room, String operatorJid) {
        this.room = room;
        this.operatorJid = operatorJid;
    }

    public String getOperatorJid() {
        return operatorJid;
    }
}
