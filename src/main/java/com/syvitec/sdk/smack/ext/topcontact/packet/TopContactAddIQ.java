/*
 * Builds a set-type IQ that asks the top-contact service to add each given JID, writing a JID
 * containing jeconference as topChatRoom and any other as topContact.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class TopContactAddIQ extends TopContactIQ {
	
	private List<String> mJids;
	
	public TopContactAddIQ(List<String> jids) {
		super();
		setType(IQ.Type.set);
		mJids = jids;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Closes the jeExtension start tag before child elements are appended.
		xml.rightAngleBracket();
		xml.openElement("addTopContacts");
		// An empty list still produces an empty addTopContacts element.
		for (String jid : mJids) {
			if (jid.contains("jeconference")) {
				xml.halfOpenElement("topChatRoom").attribute("jid", jid).closeEmptyElement();
			} else {
				xml.halfOpenElement("topContact").attribute("jid", jid).closeEmptyElement();
			}
		}
		xml.closeElement("addTopContacts");
		return xml;
	}

}
