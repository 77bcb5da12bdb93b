/*
 * Builds the set IQ that ends vCard subscriptions: an unSubscribeVCard element with one empty user
 * element per jid in userJids. An empty list gives an empty unSubscribeVCard element.
 */
package com.syvitec.sdk.smack.ext.presence.packet;

import org.jivesoftware.smack.packet.IQ;

public class PresenceUnSubscribeVcardIQ extends PresenceIQ {

    public PresenceUnSubscribeVcardIQ() {
        super();
        setType(IQ.Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("unSubscribeVCard");
        for (String userJid : userJids) {
            xml.halfOpenElement("user");
            xml.attribute("jid", userJid);
            xml.closeEmptyElement();
        }
        xml.closeElement("unSubscribeVCard");
        return xml;
    }
}
