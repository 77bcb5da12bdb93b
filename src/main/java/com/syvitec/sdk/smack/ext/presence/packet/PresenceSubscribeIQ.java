package com.syvitec.sdk.smack.ext.presence.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

/**
 * this iq is used to subscribe user presence info
 * <p>
 * <iq type="set" to="jesubscribe.{domain}">
 * <subscribe xmlns='http://ejiahe.com/eim/subscribe'>
 * <chatRoom jid="..." />
 * <user jid="..." />
 * </subscribe>
 * </iq>
 */
public class PresenceSubscribeIQ extends PresenceIQ {

    /**
     * A set IQ. Fill chatRoomJid and/or userJids before sending.
     */
    public PresenceSubscribeIQ() {
        super();
        setType(IQ.Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("subscribe");
        // The room element is skipped when the jid is null or empty. With no room and no users, an
        // empty subscribe element is sent.
        if (!TextUtils.isEmpty(chatRoomJid)) {
            xml.halfOpenElement("chatRoom");
            xml.attribute("jid", chatRoomJid);
            xml.closeEmptyElement();
        }

        for (String userJid : getUserJids()) {
            xml.halfOpenElement("user");
            xml.attribute("jid", userJid);
            xml.closeEmptyElement();
        }

        xml.closeElement("subscribe");
        return xml;
    }
}
