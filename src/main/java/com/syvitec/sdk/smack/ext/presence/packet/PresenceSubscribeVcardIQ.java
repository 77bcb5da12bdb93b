/*
 * Requests vCard subscriptions for the jids in userJids. When the provider builds it from a
 * result, it also carries each user's main version. The version map is filled only from responses;
 * toXML writes just the user jids, never the versions.
 */
package com.syvitec.sdk.smack.ext.presence.packet;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PresenceSubscribeVcardIQ extends PresenceIQ {

    protected Map<String, String> mVcardVersionMap = new HashMap<>();

    public PresenceSubscribeVcardIQ() {
        super();
        setType(IQ.Type.set);
    }

    public void addUserAndVersion(String userJid, String version) {
        // A repeated jid overwrites the earlier version.
        this.mVcardVersionMap.put(userJid, version);
    }

    public Map<String, String> getVcardVersionMap() {
        return mVcardVersionMap;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("subscribeVCard");
        for (String userJid : userJids) {
            xml.halfOpenElement("user");
            xml.attribute("jid", userJid);
            xml.closeEmptyElement();
        }

        xml.closeElement("subscribeVCard");
        return xml;
    }
}
