package com.syvitec.sdk.smack.ext.presence.packet;

import android.text.TextUtils;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents a extension to Smack that defines a way to get the presence to the
 * requesting party.
 * <iq type="set" to="jesubscribe.{domain}">
 * <getPresences xmlns='http://ejiahe.com/eim/subscribe' withClientInfo='false'>
 * <user jid="..." />
 * </getPresences>
 * </iq>
 */
public class PresenceGetIQ extends PresenceIQ {

    /**
     * Takes the list by reference, so later changes to userJids by the caller show up in the
     * request. A null list makes serialization throw.
     */
    public PresenceGetIQ(String chatRoomJid, List<String> userJids) {
        super();
        setType(IQ.Type.set);
        this.chatRoomJid = chatRoomJid;
        this.userJids = userJids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the IQ child start tag. The getPresences element goes inside it.
        xml.rightAngleBracket();
        xml.halfOpenElement("getPresences");
        // XmlStringBuilder writes this attribute wherever it is called. Here that is inside the
        // still open getPresences start tag.
        xml.attribute("withClientInfo", "false");
        xml.rightAngleBracket();
        // The chatRoom element is written only when a room jid is set. A user element follows for
        // each listed jid.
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

        xml.closeElement("getPresences");
        return xml;
    }

}
