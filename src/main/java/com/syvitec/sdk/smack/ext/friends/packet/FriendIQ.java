package com.syvitec.sdk.smack.ext.friends.packet;

import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.GzbIdUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Base of the friend requests: &lt;jeExtension xmlns="je:eim:friend"&gt; sent to the
 * jeprivatecontact subdomain (where the friend-apply check messages go too). The server answers in
 * the same namespace and repeats the request element, which the FriendIQProvider turns back into
 * an IQ of the request's class.
 */
public abstract class FriendIQ extends IQ {

    public static final String ELEMENT = "jeExtension";
    public static final String NAMESPACE = "je:eim:friend";
    public static final String SERVICE = "jeprivatecontact";

    public FriendIQ() {
        super(ELEMENT, NAMESPACE);
        try {
            setTo(JidCreate.from(SERVICE + "." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Users are always sent as bare private jids; a plain user id gets the domain appended.
     */
    protected static String toUserJid(String user) {
        return GzbIdUtils.generateJid(user, GzbIdType.PRIVATE);
    }
}
