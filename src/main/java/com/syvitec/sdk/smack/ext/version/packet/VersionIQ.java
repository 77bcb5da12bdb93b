/*
 * Base for version extension IQs: it fixes the jeExtension element and version namespace, and
 * addresses the IQ to "jeversion." joined to the client's current domain. If the JID cannot be
 * built, the stack trace is printed and no recipient is set.
 */
package com.syvitec.sdk.smack.ext.version.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class VersionIQ extends IQ {

	public VersionIQ() {
		super("jeExtension", "http://vendor.example/eim/version");
		try {
			setTo(JidCreate.from("jeversion." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
	}

}
