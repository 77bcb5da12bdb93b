/*
 * Requests the top-contact list with an empty queryTopContact element. When a reply is parsed,
 * TopContactIQProvider fills the two public lists with contact and chat-room JIDs.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class TopContactQueryIQ extends TopContactIQ {
	public List<String> topContacts;
	public List<String> topChatRooms;

	public TopContactQueryIQ() {
		super();
		setType(IQ.Type.get);
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.emptyElement("queryTopContact");
		return xml;
	}
}
