/*
 * Event variant for deleted archive messages that adds nothing to ArchiveMessageEvent; its toXML
 * also returns an empty string.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 删除归档消息Event
 *
 */
public class DelArchiveMessageEvent extends ArchiveMessageEvent {
	
	public DelArchiveMessageEvent() {
		super();
	}
	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		return xml.toString();
	}
	
}
