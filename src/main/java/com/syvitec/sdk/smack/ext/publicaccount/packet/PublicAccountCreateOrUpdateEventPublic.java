package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.publicaccount.PublicAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * A public account was created (type 1, createPublicAccount) or updated (type 2,
 * updatePublicAccount); carries the account(s) as sent by the server.
 */
public class PublicAccountCreateOrUpdateEventPublic extends PublicBaseEvent {

	public static final int TYPE_CREATE = 1;
	public static final int TYPE_UPDATE = 2;

	private int type;
	private String jid = "";
	private List<PublicAccount> accounts = new ArrayList<>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public List<PublicAccount> getAccounts() {
		return accounts;
	}

	public void addAccount(PublicAccount account) {
		accounts.add(account);
	}

	/**
	 * The event is only read after parsing, never written out, so it serializes to an empty
	 * string.
	 */
	@Override
	public String toXML() {
		return "";
	}
}
