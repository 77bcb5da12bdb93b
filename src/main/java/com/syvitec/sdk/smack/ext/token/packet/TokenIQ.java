/*
 * Base for token IQs: it creates a jeExtension element in the je:eim:token namespace, addressed to
 * the token subdomain of the client singleton's domain, and subclasses supply the child content.
 */
package com.syvitec.sdk.smack.ext.token.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class TokenIQ extends IQ {
    public TokenIQ() {
        super("jeExtension", "je:eim:token");
        try {
            setTo(JidCreate.from("token." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // This base returns null instead of a builder; GetTokenIQ overrides it to write its own
        // child element.
        return null;
    }
}
