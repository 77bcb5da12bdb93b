/*
 * Base for utils IQs: each uses child element jeExtension in the utils namespace and addresses the
 * jeutils subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class UtilsIQ extends IQ {

	public UtilsIQ() {
		super("jeExtension", "http://ejiahe.com/eim/utils");
		try {
            setTo(JidCreate.from("jeutils" + "." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            // If stringprep rejects the JID, the recipient is left unset.
            e.printStackTrace();
        }
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// The base returns no builder; each subclass overrides this to write its own request
		// element.
		return null;
	}

}
