/*
 * Forwards each received stanza's id and its jeEvent extension, cast to ConfEvent, to the
 * conference module of the GzbIMClient singleton.
 */
package com.syvitec.sdk.conf;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.conf.packet.ConfEvent;

import org.jivesoftware.smack.packet.Stanza;

public class ConfEventListenerImpl implements IPacketListener
{
    @Override
    public void onReceive(Stanza stanza)
    {
        GzbIMClient.getInstance().confModule().onReceiveConfEvent(stanza.getStanzaId(),
                (ConfEvent) stanza.getExtension("jeEvent", "http://ejiahe.com/eim/cti"));
    }
}
