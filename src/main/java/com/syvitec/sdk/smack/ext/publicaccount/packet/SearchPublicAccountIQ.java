/*
 * Searches public accounts. The constructor marks the IQ as a get. The child element sends the
 * subscribeEnabled value and the filterSubscribed flag as text elements, and matching accounts are
 * collected through addAccount.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import com.syvitec.sdk.publicaccount.PublicAccount;

import java.util.ArrayList;
import java.util.List;

public class SearchPublicAccountIQ extends BaseIQ {

	private String mSubscribeEnabled = "both";
	private boolean isFilterSubscribed = true; // 是否过滤已订阅
	
	private List<PublicAccount> accounts = new ArrayList<PublicAccount>();
	
	public SearchPublicAccountIQ() {
		super();
		setType(Type.get);
	}
	
	public void setSubscribeEnabled(String subscribeEnabled) {
		mSubscribeEnabled = subscribeEnabled;
	}
	
	public void setFilterSubscribed(boolean filterSubscribed) {
		isFilterSubscribed = filterSubscribed;
	}

    public List<PublicAccount> getAccounts() {
        return accounts;
    }
    
    public void addAccount(PublicAccount account) {
        accounts.add(account);
    }

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.openElement("searchPublicAccount");
		xml.element("subscribeEnabled", mSubscribeEnabled);
		// The flag is sent as the text true or false and defaults to true, while subscribeEnabled
		// defaults to both.
		xml.element("filterSubscribed", String.valueOf(isFilterSubscribed));
		xml.closeElement("searchPublicAccount");
		return xml;
	}
	
}
