/*
 * Holds the data of a jeEvent extension in the jemessage namespace: a single BaseMessage, a list
 * of archive messages and a list of base messages. toXML yields an empty string, and the delete
 * and cancel archive events extend this class.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.ArchiveMessage;
import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ArchiveMessageEvent implements ExtensionElement {

	private BaseMessage mBaseMessage;
	/**
	 * Created on the first add; while it is null, getArchiveMessageList substitutes an immutable
	 * empty list.
	 */
	private List<ArchiveMessage> mArchiveMessageList;
	/**
	 * Starts empty, but setBaseMessageList may replace it, even with null, which the getter maps
	 * to an immutable empty list.
	 */
	private List<BaseMessage> mBaseMessageList;
	

	public ArchiveMessageEvent() {
		super();
		mBaseMessageList = new ArrayList<BaseMessage>();
	}

	public BaseMessage getBaseMessage() {
		return mBaseMessage;
	}

	public void setBaseMessage(BaseMessage mBaseMessage) {
		this.mBaseMessage = mBaseMessage;
	}

	public void addArchiveMessageList(ArchiveMessage msg) {
		if(mArchiveMessageList == null) {
			mArchiveMessageList = new ArrayList<ArchiveMessage>();
		}
		mArchiveMessageList.add(msg);
	}
	
	public List<ArchiveMessage> getArchiveMessageList() {
		// Once something is added, this returns the live backing list, so callers' changes reach
		// this object; the empty fallback rejects additions.
		return mArchiveMessageList == null ? Collections.<ArchiveMessage>emptyList() : mArchiveMessageList;
	}
	
	public void setBaseMessageList(List<BaseMessage> mBaseMessageList) {
		this.mBaseMessageList = mBaseMessageList;
	}

	public List<BaseMessage> getBaseMessageList() {
		return mBaseMessageList == null ? Collections.<BaseMessage>emptyList() : mBaseMessageList;
	}
	

	@Override
	public String getNamespace() {
		return "http://ejiahe.com/eim/jemessage";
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
