/*
 * Accepts a stanza only when it is a Message carrying the jeEvent extension in the cti namespace;
 * other stanzas are rejected.
 */
package com.syvitec.sdk.conf;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ConfEventFilterImpl implements IPacketFilter
{
    @Override
    public boolean accept(Stanza stanza)
    {
        return stanza instanceof Message &&
                stanza.getExtension("jeEvent", "http://ejiahe.com/eim/cti") != null;
    }
}
