package com.syvitec.sdk;

import org.jivesoftware.smack.packet.Stanza;

/**
 * xmpp包监听器接口.
 */
public interface IPacketListener {

    /**
     * 接受并处理该stanza.
     * @param stanza 待处理的stanza
     */
    void onReceive(Stanza stanza);
}
