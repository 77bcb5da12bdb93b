/*
 * Asks for the presence of a set of public accounts. Inside getPresences, each JID in accountJids
 * becomes an empty publicAccount element with a jid attribute. On the reply object a status map
 * per JID is set, and a result IQ writes no child content.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PublicAccountPresencesGet extends BaseIQ {
	
	private List<String> accountJids = new ArrayList<String>();
	/**
	 * Stays null until setStatusMap is called, and getStatusMap returns it as is.
	 */
	private Map<String, Integer> mStatusMap;
	
	public void setStatusMap(Map<String, Integer> statusMap) {
		mStatusMap = statusMap;
	}

	public Map<String, Integer> getStatusMap() {
		return mStatusMap;
	}

	public List<String> getAccountJids() {
		return accountJids;
	}

	public void setAccountJids(List<String> accountJids) {
		this.accountJids = accountJids;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		if(!IQ.Type.result.equals(this.getType())){
		    xml.halfOpenElement("getPresences").rightAngleBracket();
			for(String item : accountJids){
			    xml.halfOpenElement("publicAccount").attribute("jid", item).rightAngleBracket().closeElement("publicAccount");
			}
			xml.closeElement("getPresences");
		}
		return xml;
	}
	
}
