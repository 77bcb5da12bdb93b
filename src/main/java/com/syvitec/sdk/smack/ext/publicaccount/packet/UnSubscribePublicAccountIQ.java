/*
 * Unsubscribes from one public account by sending a set IQ. Its unSubscribe element holds an empty
 * publicAccount element with the JID given to setJid.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

public class UnSubscribePublicAccountIQ extends BaseIQ {

	private String jid;

	public UnSubscribePublicAccountIQ() {
		super();
		setType(Type.set);
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.openElement("unSubscribe");
		xml.halfOpenElement("publicAccount").attribute("jid", jid).closeEmptyElement();
		xml.closeElement("unSubscribe");
		return xml;
	}

}
