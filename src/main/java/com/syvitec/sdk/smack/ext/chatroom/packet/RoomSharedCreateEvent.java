/*
 * Notice that a file was shared in a room, carrying the message and the room jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

/**
 * 讨论组分享文件通知。
 */
public class RoomSharedCreateEvent extends RoomEvent {

    private BaseMessage mBaseMessage;

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    public void setBaseMessage(BaseMessage message) {
        mBaseMessage = message;
    }

    /**
     * Both overrides read and write the same inherited field as RoomEvent's versions.
     */
    @Override
    public String getChatRoomJid() {
        return chatRoomJid;
    }

    @Override
    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }
}
