/*
 * Base for the privacy-extension requests: each instance is a get IQ with a fixed child element
 * and namespace, addressed to the "jeprivacy." subdomain of the client's domain.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {
	
	public BaseIQ() {
        super("jeExtension", "http://ejiahe.com/eim/privacy");
		try {
			setTo(JidCreate.from("jeprivacy." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
        setType(Type.get);
    }
}
