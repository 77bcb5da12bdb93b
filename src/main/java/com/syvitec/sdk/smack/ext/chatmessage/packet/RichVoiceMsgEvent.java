/*
 * Builds the rich-message XML for a voice clip: the inherited element name and namespace wrap one
 * item of type "voice" holding the clip's id, name, length, file size, download URL and digest,
 * taken in that order from the attached base message.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.VoiceMessage;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * <Message id="xxxx125" type="chat">
	<x xmlns="je:x:richMsg">
		<item type="voice">
			<id>a33d8450-e5ae-4a9f-a9a3-b166b43fadab</id> 
			<name>LINVOICE.wav</name>
			<length>5</length>
			<size>32000</size>
			<downloadURL></downloadURL>
			<digest></digest>
		</item>
	</x>	
 * </Message> 
 *
 */
public class RichVoiceMsgEvent extends RichMsgEvent {
	private static final String TAG = "RichVoiceMsgEvent";


	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
		xml.halfOpenElement("item");
		xml.attribute("type", "voice");
		xml.rightAngleBracket();
		// The base message must be a VoiceMessage, otherwise this cast throws ClassCastException.
		VoiceMessage voiceMessage = (VoiceMessage) this.getBaseMessage();
		
		xml.element("id", voiceMessage.getVoiceId());
		xml.element("name", voiceMessage.getName());
		// Length and file size go through String.valueOf, so a size of 32000 becomes the text
		// 32000.
		xml.element("length", String.valueOf(voiceMessage.getLength()));
		xml.element("size", String.valueOf(voiceMessage.getFileSize()));
		xml.element("downloadURL", voiceMessage.getVoiceUrl());
		xml.element("digest", voiceMessage.getDigest());
		xml.closeElement("item");
		xml.closeElement(this.getElementName());
		
		return xml.toString();
	}

}
