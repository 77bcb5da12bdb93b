/*
 * Builds the set IQ that cancels presence subscriptions. It writes an unSubscribe element with a
 * chatRoom entry, present only when chatRoomJid is non-empty, followed by one user element per jid
 * in userJids, in list order.
 */
package com.syvitec.sdk.smack.ext.presence.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class PresenceUnSubscribeIQ extends PresenceIQ {

    public PresenceUnSubscribeIQ() {
        super();
        setType(IQ.Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("unSubscribe");
        if (!TextUtils.isEmpty(chatRoomJid)) {
            xml.halfOpenElement("chatRoom");
            xml.attribute("jid", chatRoomJid);
            xml.closeEmptyElement();
        }

        for (String userJid : userJids) {
            xml.halfOpenElement("user");
            xml.attribute("jid", userJid);
            xml.closeEmptyElement();
        }

        xml.closeElement("unSubscribe");
        return xml;
    }

}
