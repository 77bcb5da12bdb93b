/*
 * Base IQ for the callback extension, whose child element is jeExtension in je:eim:callback,
 * addressed to the callback subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.callback.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 回调事件Packet
 *
 */
public class CallbackIQ extends IQ {

	public CallbackIQ() {
		super("jeExtension", "je:eim:callback");
		try {
			// Example: domain example.com gives callback.example.com. A stringprep failure is only
			// printed, and the recipient is left unset.
			this.setTo(JidCreate.from("callback." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		return null;
	}
}
