/*
 * Accepts any stanza that is a Presence or a PresenceSubscribeIQ, so both plain presence updates
 * and subscription IQs reach the paired presence listener.
 */
package com.syvitec.sdk.contact.data;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeIQ;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceFilterImpl implements IPacketFilter
{
    @Override
    public boolean accept(Stanza packet)
    {
        return packet instanceof PresenceSubscribeIQ || packet instanceof Presence;
    }
}
