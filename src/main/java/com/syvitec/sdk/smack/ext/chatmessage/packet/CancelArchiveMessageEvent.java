/*
 * Event variant for cancelled archive messages that reuses ArchiveMessageEvent's fields; its toXML
 * also yields an empty string.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 取消归档消息
 *
 */
public class CancelArchiveMessageEvent extends ArchiveMessageEvent {
	
	public CancelArchiveMessageEvent() {
		super();
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		return xml.toString();
	}
	
}
