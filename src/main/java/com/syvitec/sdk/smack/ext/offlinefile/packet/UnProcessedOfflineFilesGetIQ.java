/*
 * Offline-file request IQ whose child content is one empty getUnProcessedOfflineFiles element; it
 * also keeps a FileMessage list, and getFileMessageList returns that list itself, not a copy.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.FileMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class UnProcessedOfflineFilesGetIQ extends OfflineFileIQ
{
	List<FileMessage> fileMessageList = new ArrayList<FileMessage>();

	public void addFileMessage(FileMessage fileMessage)
	{
		fileMessageList.add(fileMessage);
	}

	public List<FileMessage> getFileMessageList()
	{
		return fileMessageList;
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml)
	{
		// Closes the start tag of the IQ's child element so the empty element is written inside
		// it.
		xml.rightAngleBracket();
		xml.emptyElement("getUnProcessedOfflineFiles");
		return xml;
	}
}
