/*
 * Accepts only Message stanzas that carry a jeEvent extension in the version namespace, which lets
 * VersionListenerImpl cast every stanza it receives to Message.
 */
package com.syvitec.sdk.version;

import com.syvitec.sdk.IPacketFilter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class VersionFilterImpl implements IPacketFilter{
    @Override
    public boolean accept(Stanza stanza) {
        if(stanza instanceof Message
                && stanza.getExtension("jeEvent","http://ejiahe.com/eim/version") != null){
            return true;
        }
        return false;
    }
}
