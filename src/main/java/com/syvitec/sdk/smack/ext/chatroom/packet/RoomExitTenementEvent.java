/*
 * Notice about a department removed from a room, carrying the department's id and name, the
 * member's jid and role, and the room jid.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

/**
 * 移除部门
 */
public class RoomExitTenementEvent extends RoomEvent {
    private String tenementId;  // 部门id
    private String tenementName;    // 部门名
    private String userJid; // 成员jid
    private String chatRoomRole;    // 角色

    public String getTenementId() {
        return tenementId;
    }

    public String getTenementName() {
        return tenementName;
    }

    public String getUserJid() {
        return userJid;
    }

    public String getChatRoomRole() {
        return chatRoomRole;
    }

    /**
     * Sets chatRoomJid but not room, so getChatRoom stays null unless setChatRoom is called; the
     * room jid is the third argument.
     */
    public RoomExitTenementEvent(String id, String name, String roomJid, String jid, String role) {
        tenementId = id;
        tenementName = name;
        chatRoomJid = roomJid;
        userJid = jid;
        chatRoomRole = role;
    }
}
