package com.ralnebex.redpacketsdk;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

/**
 * Result of sending a red packet: the id it gets, then the packet once it is paid for.
 */
public interface RPSendPacketCallback {

    void onGenerateRedPacketId(String redPacketId);

    void onSendPacketSuccess(RedPacketInfo redPacketInfo);
}
