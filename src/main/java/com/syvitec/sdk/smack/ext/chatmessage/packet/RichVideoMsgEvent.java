/*
 * Builds the rich-message XML for a short video. The inherited element name and namespace wrap one
 * item of type "shortvideo", whose children copy the video's id, size, download URL, length,
 * digest and thumbnail details from the attached base message in a fixed order. The finished
 * string is logged at debug level before it is returned.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.utils.log.Logger;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * <Message id="xxxx123" type="chat">
 * 	<x xmlns="je:x:richMsg">
 * 		<item type="shortvideo">
 * 			<id>97275d0b-ea8e-41b3-ad4c-90a4ac87c9ed</id>
 * 			<size>
 * 				770700
 * 			</size>
 * 			<downloadURL>
 * 			</downloadURL>
 * 			<length>328</length>
 * 			<digest></digest>
 * 			<thumbnailId>c17f4444-e268-4228-bb26-3480c5aba298</thumbnailId>
 * 			<thumbnailURL>
 * 			</thumbnailURL>
 * 			<thumbnailSize>0</thumbnailSize>
 * 			<thumbnailWidth>160</thumbnailWidth>
 * 			<thumbnailHeight>96</thumbnailHeight>
 * 		</item>
 * 	</x>
 * </Message>  
 *
 *
 */
public class RichVideoMsgEvent extends RichMsgEvent {
	/**
	 * Tag passed to Logger.d so that the debug line from toXML can be told apart from other log
	 * output.
	 */
	private static final String TAG = "RichVideoMsgEvent";

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
		xml.halfOpenElement("item");
		xml.attribute("type", "shortvideo");
		xml.rightAngleBracket();
		// Requires the base message to be a VideoMessage; any other type throws ClassCastException
		// here.
		VideoMessage videoMessage = (VideoMessage) this.getBaseMessage();
		
		xml.element("id", videoMessage.getVideoId());
		// Numeric getters are turned into text with String.valueOf, so a size of 770700 is written
		// as <size>770700</size>.
		xml.element("size", String.valueOf(videoMessage.getVideoSize()));
		xml.element("downloadURL", videoMessage.getVideoUrl());
		xml.element("length", String.valueOf(videoMessage.getVideoLength()));
		xml.element("digest", videoMessage.getVideoDigest());
		xml.element("thumbnailId", videoMessage.getThumbnailId());
		xml.element("thumbnailURL", videoMessage.getThumbnailUrl());
		xml.element("thumbnailSize", String.valueOf(videoMessage.getThumbnailSize()));
		xml.element("thumbnailWidth", String.valueOf(videoMessage.getThumbnailWidth()));
		xml.element("thumbnailHeight", String.valueOf(videoMessage.getThumbnailHeight()));
		xml.closeElement("item");
		xml.closeElement(this.getElementName());
		
		Logger.d(TAG, "------toXML: "+xml.toString());
		return xml.toString();
	}

}
