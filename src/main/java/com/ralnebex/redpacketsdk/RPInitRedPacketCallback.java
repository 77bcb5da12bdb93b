package com.ralnebex.redpacketsdk;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;

/**
 * Supplied by the app to {@link RedPacket#initRedPacket}: who the current user is, and how to get
 * the red packet service credentials (asked of the IM server).
 */
public interface RPInitRedPacketCallback {

    RedPacketInfo initCurrentUserSync();

    void initTokenData(RPValueCallback<TokenData> callback);
}
