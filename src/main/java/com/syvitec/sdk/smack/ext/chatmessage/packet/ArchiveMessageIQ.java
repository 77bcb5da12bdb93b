/*
 * Base IQ for message-archive requests in the jemessage namespace, always of type set and
 * addressed to the jemessage subdomain of the client's domain. It gathers archive messages and
 * message ids added one at a time or in bulk, plus start-time, end-time and with values that
 * default to empty strings. Subclasses write the child element from these fields; this class
 * supplies none.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.ArchiveMessage;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 消息归档IQ协议
 *
 */
public class ArchiveMessageIQ extends IQ {
	/**
	 * Protected so subclasses can iterate it when they build XML; both constructors set it to an
	 * empty list.
	 */
	protected List<ArchiveMessage> mArchiveMessageList;
	protected List<String> mMessageIdList;
	protected String startTime, endTime;
	protected String with;
	
	public ArchiveMessageIQ() {
		super("jeExtension", "http://ejiahe.com/eim/jemessage");
		mArchiveMessageList = new ArrayList<ArchiveMessage>();
		mMessageIdList = new ArrayList<String>();
		this.startTime = "";
		this.endTime = "";
		this.with  = "";
		init();
	}
	
	/**
	 * Lets a caller pick a different child element name and namespace while keeping the same type,
	 * recipient and empty defaults.
	 */
	public ArchiveMessageIQ(String at, String addr) {
		super(at, addr);
		mArchiveMessageList = new ArrayList<ArchiveMessage>();
		mMessageIdList = new ArrayList<String>();
		this.startTime = "";
		this.endTime = "";
		this.with  = "";
		init();
	}
	
	private void init() {
		this.setType(IQ.Type.set);
		try {
			// Example: domain example.com addresses the IQ to jemessage.example.com. If the JID
			// fails stringprep, the error is printed and the recipient is left unset.
			this.setTo(JidCreate.from("jemessage." + GzbIMClient.getInstance().getDomain()));
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
	}
	
	
	public void addArchiveMessageList(ArchiveMessage msg) {
		// The constructors never leave the list null; this check only matters if a subclass sets
		// it to null.
		if(mArchiveMessageList == null) {
			mArchiveMessageList = new ArrayList<ArchiveMessage>();
		}
		mArchiveMessageList.add(msg);
	}
	
	public void addArchiveMessageList(List<ArchiveMessage> list) {
		if(mArchiveMessageList == null) {
			mArchiveMessageList = new ArrayList<ArchiveMessage>();
		}
		// Appends in the given order; a null list throws NullPointerException.
		mArchiveMessageList.addAll(list);
	}
	
	public void addMessageId(String mid) {
		if(mMessageIdList == null) {
			mMessageIdList = new ArrayList<String>();
		}
		mMessageIdList.add(mid);
	}
	
	public void addMessageIdList(List<String> list) {
		if(mMessageIdList == null) {
			mMessageIdList = new ArrayList<String>();
		}
		mMessageIdList.addAll(list);
	}
	
	
	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getWith() {
		return with;
	}
	
	public void setWith(String with){
		this.with = with;
	}
	
	

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		return null;
	}

	
}
