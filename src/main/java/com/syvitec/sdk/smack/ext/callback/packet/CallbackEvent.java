/*
 * Base extension element for callback events, named jeEvent in the je:eim:callback namespace. Its
 * toXML returns the text of an empty builder, and subclasses such as SubscribeEventModify add the
 * parsed fields.
 */
package com.syvitec.sdk.smack.ext.callback.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class CallbackEvent implements ExtensionElement {

	@Override
	public String getNamespace() {
		return "je:eim:callback";
	}

	@Override
	public String getElementName() {
		return "jeEvent";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		return xml.toString();
	}

}
