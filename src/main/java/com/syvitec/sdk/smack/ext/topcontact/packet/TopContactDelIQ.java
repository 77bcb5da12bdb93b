/*
 * Builds a set-type IQ that removes JIDs from the top-contact list, laid out like the add request
 * but under deleteTopContacts. A JID containing jeconference becomes topChatRoom, and any other
 * becomes topContact.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class TopContactDelIQ extends TopContactIQ {
	private List<String> mJids;
	
	public TopContactDelIQ(List<String> jids) {
		super();
		setType(IQ.Type.set);
		mJids = jids;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Closes the jeExtension start tag so the children follow it.
		xml.rightAngleBracket();
		xml.openElement("deleteTopContacts");
		for (String jid : mJids) {
			if (jid.contains("jeconference")) {
                xml.halfOpenElement("topChatRoom").attribute("jid", jid).closeEmptyElement();
            } else {
            	xml.halfOpenElement("topContact").attribute("jid", jid).closeEmptyElement();
            }
		}
		xml.closeElement("deleteTopContacts");
		return xml;
	}
}
