/*
 * Subscribes to one public account by sending a set IQ. Its subscribe element holds an empty
 * publicAccount element that carries the JID from setJid.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

public class SubscribePublicAccountIQ extends BaseIQ {

	private String jid;

	public SubscribePublicAccountIQ() {
		super();
		setType(Type.set);
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.openElement("subscribe");
		xml.halfOpenElement("publicAccount").attribute("jid", jid).closeEmptyElement();
		xml.closeElement("subscribe");
		return xml;
	}

}
