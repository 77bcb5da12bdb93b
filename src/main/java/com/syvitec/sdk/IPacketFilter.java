package com.syvitec.sdk;

import org.jivesoftware.smack.packet.Stanza;

/**
 * xmpp包过滤器接口.
 */
public interface IPacketFilter {

    /**
     * 匹配对应的xmpp包，由此包来决定在当前监听器中是否处理该stanza.
     * @param stanza 待匹配的stanza
     * @return true 接受该stanza，false 不接受该stanza
     */
    boolean accept(Stanza stanza);
}
