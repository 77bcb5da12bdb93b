/*
 * Serves as the base for notice IQs: each is a get-type jeExtension child in je:x:notice, sent to
 * the jemessage subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.notice.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {

    public BaseIQ() {
        super("jeExtension", "je:x:notice");
        try {
            setTo(JidCreate.from("jemessage." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        this.setType(Type.get);
    }
}
