package com.ralnebex.redpacketsdk.bean;

/**
 * Data of one red packet exchanged between the app and the red packet module: sender, receiver
 * (a user or a group), the packet itself and, when opening one, the direction of its message and
 * the conversation type (1 single chat, 2 group chat).
 */
public class RedPacketInfo {
    public String fromUserId;
    public String fromNickName;
    public String fromAvatarUrl;

    public String toUserId;
    public String toNickName;
    public String toAvatarUrl;
    public String toGroupId;
    public int groupMemberCount;

    public String redPacketId;
    public String redPacketType;
    public String redPacketGreeting;

    public String messageDirect;
    public int chatType;

    @Override
    public String toString() {
        return "RedPacketInfo{fromUserId=" + fromUserId + ", toUserId=" + toUserId + ", toGroupId=" + toGroupId
                + ", redPacketId=" + redPacketId + ", redPacketType=" + redPacketType + ", chatType=" + chatType + '}';
    }
}
