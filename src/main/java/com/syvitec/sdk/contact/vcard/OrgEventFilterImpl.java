package com.syvitec.sdk.contact.vcard;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Accepts only Message stanzas that carry the organisation push (jeEvent in je:eim:org).
 */
public class OrgEventFilterImpl implements IPacketFilter {
    @Override
    public boolean accept(Stanza packet) {
        return packet instanceof Message && packet.getExtension("jeEvent", "je:eim:org") != null;
    }
}
