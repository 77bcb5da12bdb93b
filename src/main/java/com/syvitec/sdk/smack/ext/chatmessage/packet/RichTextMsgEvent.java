/*
 * Builds the rich-message XML for a text message: the inherited element name and namespace wrap a
 * single item of type "text" whose content child carries the text body of the attached base
 * message.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.TextMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * <Message id='0800200c9a66' type='chat'>
 * 	<x xmlns='je:x:richMsg'>
 * 		<item type="text">
 * 			<content>
 * 			</content>
 * 		</item>
 * 	</x>
 * </Message> 
 * 
 *
 */
public class RichTextMsgEvent extends RichMsgEvent {
    
    @Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
		xml.halfOpenElement("item");
		xml.attribute("type", "text");
		xml.rightAngleBracket();
		// The cast assumes the base message is a TextMessage; any other kind fails here with
		// ClassCastException.
		TextMessage textMessage = (TextMessage) this.getBaseMessage();
		xml.element("content", textMessage.getTextBody());
		xml.closeElement("item");
		xml.closeElement(this.getElementName());
		
		return xml.toString();
	}

}
