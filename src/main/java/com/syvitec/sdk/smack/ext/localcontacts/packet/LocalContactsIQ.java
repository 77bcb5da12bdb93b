/*
 * Serves as the base for local-contacts IQs: each is a jeExtension child in je:x:localContacts,
 * addressed to the jeprivacy subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.localcontacts.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class LocalContactsIQ extends IQ {

    public LocalContactsIQ() {
        super("jeExtension", "je:x:localContacts");
        try {
            // If stringprep rejects the built address, the stack trace is printed and this
            // constructor leaves the recipient unset.
            setTo(JidCreate.from("jeprivacy." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }
}
