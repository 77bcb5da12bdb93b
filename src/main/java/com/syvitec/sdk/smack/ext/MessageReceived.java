package com.syvitec.sdk.smack.ext;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Delivery receipt element, serialized as a self-closing received tag carrying the id attribute.
 */
public class MessageReceived implements ExtensionElement {

	private String id;

	public MessageReceived(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String getElementName() {
		return "received";
	}
	
	@Override
	public CharSequence toXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns='").append(getNamespace()).append("'");
        // The id is appended without escaping, so a null id is written as the text "null".
        buf.append(" ").append("id").append("='").append(id).append("'");
        buf.append("/>");
		return buf.toString();
	}
}
