/*
 * Base for private-config requests: it fixes the jeExtension element in the je:eim:config
 * namespace and addresses the IQ to the "config." subdomain of the client's domain, while
 * subclasses write the child XML.
 */
package com.syvitec.sdk.smack.ext.privateconfig.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 私有配置基础IQ
 *
 */
public class PrivateConfigIQ extends IQ {
    public PrivateConfigIQ() {
        super("jeExtension", "je:eim:config");
        try {
            this.setTo(JidCreate.from("config." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            // If the JID is rejected, only the stack trace is printed and the IQ keeps no
            // recipient.
            e.printStackTrace();
        }
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
