package com.syvitec.sdk.smack.ext.friends.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Base of the friend pushes, &lt;jeEvent xmlns="je:eim:friend"&gt; in a message. The child
 * element names the event; for most of them a &lt;user jid="..."/&gt; child names the other
 * party (the applicant, the user applied to, the friend accepted/refused/deleted...).
 * "Received*" events are what another user did to this user, "FriendDo*" events tell this
 * user's other clients what this user did.
 */
public class FriendEvent implements ExtensionElement {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:friend";

    private String mUserJid;

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    /**
     * @return the bare jid of the other party, null when the event names none
     */
    public String getUserJid() {
        return mUserJid;
    }

    public void setUserJid(String userJid) {
        mUserJid = userJid;
    }

    /**
     * Empty serialization; the pushes are only received.
     */
    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().toString();
    }
}
