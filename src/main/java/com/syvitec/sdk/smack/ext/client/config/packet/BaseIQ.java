/*
 * Base for client-config IQs: each is a jeExtension element in the je:x:client:config namespace,
 * addressed to the jeprivacy subdomain of the client's domain; a malformed address leaves no
 * recipient set.
 */
package com.syvitec.sdk.smack.ext.client.config.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {
    protected BaseIQ() {
        super("jeExtension", "je:x:client:config");
        try {
            this.setTo(JidCreate.from("jeprivacy." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

}
