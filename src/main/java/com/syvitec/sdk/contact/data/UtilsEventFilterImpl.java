/*
 * Accepts only Message stanzas that carry a jeEvent extension in the utils namespace read by
 * UtilsEventListenerImpl. Every other stanza, presences included, is rejected.
 */
package com.syvitec.sdk.contact.data;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class UtilsEventFilterImpl implements IPacketFilter
{
    @Override
    public boolean accept(Stanza packet)
    {
        if (packet instanceof Message)
        {
            Message msg = (Message) packet;
            if (msg.getExtension("jeEvent", "http://ejiahe.com/eim/utils") != null)
            {
                return true;
            }
        }
        return false;
    }
}
