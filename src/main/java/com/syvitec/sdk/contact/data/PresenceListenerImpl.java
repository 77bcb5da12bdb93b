/*
 * Passes every stanza it receives to the contact module of the shared GzbIMClient instance, with
 * no filtering or state of its own.
 */
package com.syvitec.sdk.contact.data;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.Stanza;

public class PresenceListenerImpl implements IPacketListener
{
    public PresenceListenerImpl()
    {

    }

    @Override
    public void onReceive(Stanza packet)
    {
        GzbIMClient.getInstance().contactModule().onReceivePresence(packet);
    }
}
