/*
 * Base extension for utils-namespace jeEvent elements. toXML returns the text of a fresh, empty
 * builder, so subclass fields are not serialised.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class UtilsEvent implements ExtensionElement {

	public UtilsEvent() {
		super();
	}

	public String getNamespace() {
		return "http://ejiahe.com/eim/utils";
	}

	public String getElementName() {
		return "jeEvent";
	}

	public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
	}

}
