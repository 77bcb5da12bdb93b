/*
 * Base for the strategy IQs: each one is built as a jeExtension element in the strategy namespace,
 * is typed set, and is addressed to the jeprivacy subdomain of the client singleton's domain.
 */
package com.syvitec.sdk.smack.ext.strategy.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {
    public BaseIQ() {
        super("jeExtension", "http://messaging.example/eim/client/strategy");
        try {
            setTo(JidCreate.from("jeprivacy." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        setType(Type.set);
    }
}
