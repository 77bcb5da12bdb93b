/*
 * Requests the list of public accounts of one type and carries the returned accounts and their
 * per-JID info maps. The request writes type and subscribeEnabled as attributes of an empty
 * getPublicAccounts element. A result IQ writes no child content.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.publicaccount.PublicAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PublicAccountListGet extends BaseIQ {

	private String jid;
	private String type;
	/**
	 * Defaults to both, and that value is sent unless setSubscribeEnabled replaces it.
	 */
	private String subscribeEnabled = "both";
	private List<PublicAccount> accounts = new ArrayList<PublicAccount>();
	private Map<String, Map<String, String>> mAccountsMap = new HashMap<String, Map<String, String>>();

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getAccountsType() {
		return type;
	}

	public void setAccountsType(String type) {
		this.type = type;
	}
	
	public String getSubscribeEnabled() {
		return subscribeEnabled;
	}

	public void setSubscribeEnabled(String flag) {
		subscribeEnabled = flag;
	}

	public List<PublicAccount> getAccounts() {
		return accounts;
	}

	public void addAccount(PublicAccount account) {
		accounts.add(account);
	}
	
	public void addAllAccounts(List<PublicAccount> publicAccounts) {
		accounts.addAll(publicAccounts);
	}
	
	public Map<String, Map<String, String>> getAccountsMap() {
		return mAccountsMap;
	}

	/**
	 * Stores one info map under jid and overwrites any earlier map for that JID.
	 */
	public void setAccountsMap(String jid, Map<String, String> info) {
		mAccountsMap.put(jid, info);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		if(!IQ.Type.result.equals(this.getType())){
			xml.halfOpenElement("getPublicAccounts");
			// For example, with type x and the default flag, the child is getPublicAccounts with
			// type x and subscribeEnabled both, opened and then closed with nothing inside.
			xml.attribute("type", type);
			xml.attribute("subscribeEnabled", subscribeEnabled);
			xml.rightAngleBracket();
			xml.closeElement("getPublicAccounts");
		}
		return xml;
	}
}
