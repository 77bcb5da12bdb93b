/*
 * Base for app IQ requests. The constructor fixes the child element jeExtension in namespace
 * je:eim:app and addresses the IQ to "jeapp." plus the client's current domain.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {

    protected BaseIQ(){
        super("jeExtension", "je:eim:app");

        // If the JID cannot be built, the exception is only printed and setTo is skipped.
        try {
            setTo(JidCreate.from("jeapp." +
                    GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

    }

}
