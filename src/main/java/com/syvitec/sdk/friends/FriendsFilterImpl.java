/*
 * Packet filter that accepts only Message stanzas carrying a jeEvent extension in the
 * je:eim:friend namespace; it rejects every other stanza.
 */
package com.syvitec.sdk.friends;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class FriendsFilterImpl implements IPacketFilter {
    private final static String TAG = FriendsFilterImpl.class.getSimpleName();
    @Override
    public boolean accept(Stanza packet) {
        return packet instanceof Message && (null != packet.getExtension("jeEvent", "je:eim:friend"));
    }
}
