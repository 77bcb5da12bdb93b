/*
 * Notice that an administrator removed the user, carrying only the room jid and operator id; room
 * stays null.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 被管理员移除讨论组通知
 */

public class RoomRemoveEvent extends RoomEvent {

    private String operatorId = "";

    public RoomRemoveEvent(String chatRoomJid, String operatorId) {
        this.chatRoomJid = chatRoomJid;
        this.operatorId = operatorId;
    }

    public String getOperatorId() {
        return operatorId;
    }
}
