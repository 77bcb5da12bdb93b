/*
 * Requests the subscriber list of one public account. The request side writes the account JID, and
 * the reply side collects PublicSubscriber entries that are added one at a time.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.publicaccount.PublicSubscriber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GetPublicSubscribers extends BaseIQ {

	private String jid = "";
	private List<PublicSubscriber> mSubscriberList;

	/**
	 * Creates the list on the first add, so an IQ that received no subscribers keeps it null.
	 */
	public void addPublicSubscribers(PublicSubscriber account) {
		if (null == mSubscriberList) {
			mSubscriberList = new ArrayList<PublicSubscriber>();
		}
		mSubscriberList.add(account);
	}

	/**
	 * Never returns null. When no subscriber was added, a fresh empty list is returned and is not
	 * stored, so anything added to it is lost.
	 */
	public List<PublicSubscriber> getPublicSubscribers() {
		return null == mSubscriberList ? new LinkedList<PublicSubscriber>() : mSubscriberList;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

		xml.rightAngleBracket();
		xml.halfOpenElement("getSubscribers").rightAngleBracket();

		xml.halfOpenElement("publicAccount").attribute("jid", jid).rightAngleBracket();
		xml.closeElement("publicAccount");

		xml.closeElement("getSubscribers");
		return xml;
	}
	
}
