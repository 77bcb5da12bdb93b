/*
 * Delete-archive request that writes every queued archive message as an empty archive element
 * inside delArchive. Each element carries id, type and with attributes.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.ArchiveMessage;

/**
 * 删除归档消息IQ协议
 *
 */
public class DelArchiveMessageIQ extends ArchiveMessageIQ {
	
	public DelArchiveMessageIQ() {
		super();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.openElement("delArchive");
		
		
		for (ArchiveMessage bean : mArchiveMessageList) {
			// Example: type message writes only id, type and with; any other type also writes
			// delLocalFile. A null type throws here.
			if(bean.getType().equals("message")) {
				xml.halfOpenElement("archive");
				xml.attribute("id", bean.getId());
				xml.attribute("type", bean.getType());
				xml.attribute("with", bean.getWith());
				xml.closeEmptyElement();
			} else {
				xml.halfOpenElement("archive");
				xml.attribute("id", bean.getId());
				xml.attribute("type", bean.getType());
				xml.attribute("delLocalFile", Boolean.toString(bean.isDelLocalFile()));
				xml.attribute("with", bean.getWith());
				xml.closeEmptyElement();
			}
		}
		
		xml.closeElement("delArchive");
		
		return xml;
	}
}
