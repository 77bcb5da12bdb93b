/*
 * Base of every conference IQ. It sets the jeExtension child element in the conference namespace
 * and addresses the IQ to "cti." plus the client's domain. If the domain fails stringprep, the
 * error is only printed and the recipient stays unset.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class ConfIQ extends IQ {

    protected ConfIQ() {
        super("jeExtension", "http://ejiahe.com/eim/cti");

        try {
            setTo(JidCreate.from("cti." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }
}
