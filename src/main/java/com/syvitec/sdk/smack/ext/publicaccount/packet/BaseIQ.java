/*
 * Common parent for the public-account IQs, which gives each one a jeExtension child element in
 * the public namespace.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * All Public command IQ must extend
 * 
 */
public abstract class BaseIQ extends IQ {

	protected BaseIQ() {
		super("jeExtension", "http://ejiahe.com/eim/public");
		try {
			// For a domain example.com the recipient is jepublic.example.com. If stringprep
			// rejects that JID, the stack trace is printed, the constructor returns normally and
			// no recipient is set.
			setTo(JidCreate.from("jepublic." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
 			e.printStackTrace();
		}
	}
	
}
