/*
 * Custom-message extension, element x in je:x:customMsg, that carries a data payload and an
 * optional type. toXML writes both as child text.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 自定义消息Event
 *
 */
public class CustomMsgEvent implements ExtensionElement {
	
	public String type;
	public String data;
	
	public CustomMsgEvent() {
		super();
	}

	@Override
	public String getNamespace() {
		return "je:x:customMsg";
	}

	@Override
	public String getElementName() {
		return "x";
	}

	
	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		
		  xml.halfOpenElement(getElementName())
		     .xmlnsAttribute(getNamespace())
		     .rightAngleBracket();

		  xml.halfOpenElement("data");
		  xml.rightAngleBracket();
		  // Appended raw, without escaping, so data must already be valid XML content.
		  xml.append(data);
		  xml.closeElement("data");
		  
		  // Example: a null or empty type writes just <x
		  // xmlns='je:x:customMsg'><data>…</data></x>.
		  if (!TextUtils.isEmpty(type)) {
			  xml.halfOpenElement("type");
			  xml.rightAngleBracket();
			  xml.append(type);
			  xml.closeElement("type");
		  }
		  xml.closeElement(getElementName());
		return xml.toString();
	}

}
