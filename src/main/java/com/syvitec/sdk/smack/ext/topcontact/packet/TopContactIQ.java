/*
 * Base for every top-contact IQ: it uses child element jeExtension in the topContact namespace and
 * addresses the jeprivatecontact subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class TopContactIQ extends IQ {

	public TopContactIQ() {
	    super("jeExtension", "http://ejiahe.com/eim/topContact");
	    try {
			setTo(JidCreate.from("jeprivatecontact" + "." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
			// If stringprep rejects the JID, setTo is not called and the recipient stays unset.
			e.printStackTrace();
		}
	}

}
