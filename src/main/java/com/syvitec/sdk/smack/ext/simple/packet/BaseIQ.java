/*
 * Base for simple-service IQs. Each construction sets the jeExtension element and namespace,
 * addresses the stanza to jeutils.<domain> and makes it a get; a JID failure only prints the
 * trace.
 */
package com.syvitec.sdk.smack.ext.simple.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {

    public BaseIQ() {
        super("jeExtension", "http://ejiahe.com/eim/simpleservice");
       try {
            setTo(JidCreate.from("jeutils." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        setType(Type.get);
    }
}
