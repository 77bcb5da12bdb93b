/*
 * Requests details of chosen public accounts and carries the answer. The caller fills accountJids
 * before sending, and a result IQ writes no child content. On the reply side the same object holds
 * the parsed accounts, a per-JID info map and the admin JIDs.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.publicaccount.PublicAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PublicAccountGet extends BaseIQ {

	private String jid;
	private String type;
	/**
	 * Starts empty, so a request with no JIDs sends an empty getPublicAccount element.
	 */
	private List<String> accountJids = new ArrayList<String>();
	private List<String> adminJids = new ArrayList<String>();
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

	public List<String> getAccountJids() {
		return accountJids;
	}

	public void setAccountJids(List<String> accountJids) {
		this.accountJids = accountJids;
	}

	public List<PublicAccount> getAccounts() {
		return accounts;
	}
	
	public List<String> getAdminJids() {
		return adminJids;
	}

	public void setAdminJids(List<String> adminJids) {
		this.adminJids = adminJids;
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
	 * Puts one entry keyed by jid. It replaces any map already stored for that JID and leaves
	 * other entries alone.
	 */
	public void setAccountsMap(String jid, Map<String, String> info) {
		mAccountsMap.put(jid, info);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		// For example, a get IQ with JIDs a and b writes getPublicAccount with two jid children. A
		// result IQ writes only the closing bracket of jeExtension.
		if(!IQ.Type.result.equals(this.getType())){
			xml.halfOpenElement("getPublicAccount").rightAngleBracket();
			for(String item : accountJids){
				xml.element("jid",item);
			}
			xml.closeElement("getPublicAccount");
		}
		return xml;
	}
}
