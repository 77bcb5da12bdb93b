/*
 * Models a delivery-receipt "received" element in the urn:xmpp:receipts namespace that carries the
 * id of the acknowledged message, and builds its XML by hand as a self-closing tag.
 */
package com.syvitec.sdk.smack.ext;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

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
        // Example: id abc produces <received xmlns='urn:xmpp:receipts' id='abc'/>.
        buf.append("<").append(getElementName()).append(" xmlns='").append(getNamespace()).append("'");
        // The id is escaped for XML; a null id is written as the text "null".
        buf.append(" ").append("id").append("='").append(StringUtils.escapeForXmlAttributeApos(id)).append("'");
        buf.append("/>");
		return buf.toString();
	}
}
