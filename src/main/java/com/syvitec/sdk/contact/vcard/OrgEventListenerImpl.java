package com.syvitec.sdk.contact.vcard;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.organization.packet.OrgEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Hands organisation pushes accepted by {@link OrgEventFilterImpl} to the contact module. An
 * extension that the provider did not turn into an OrgEvent is ignored.
 */
public class OrgEventListenerImpl implements IPacketListener {
    @Override
    public void onReceive(Stanza packet) {
        ExtensionElement extension = packet.getExtension("jeEvent", "je:eim:org");
        if (extension instanceof OrgEvent) {
            GzbIMClient.getInstance().contactModule().onReceiveOrgEvent((OrgEvent) extension);
        }
    }
}
