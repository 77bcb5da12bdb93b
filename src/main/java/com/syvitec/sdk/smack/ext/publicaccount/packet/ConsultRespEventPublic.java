/*
 * Holds a consult-response event received for a public account: the answerer's JID, a type string
 * and a consult flag, all set through plain accessors. Its element name and namespace come from
 * PublicBaseEvent.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

/**
 * The publicAccount be callback with a consult response event.
 * 
 */
public class ConsultRespEventPublic extends PublicBaseEvent {
	
	public static final int TYPE_CREATE = 1;
	public static final int TYPE_UPDATE = 2;
	
	private String answererJID;
	private String type;
	private boolean isConsult;
	
	public String getAnswererJID() {
		return answererJID;
	}
	public void setAnswererJID(String answererJID) {
		this.answererJID = answererJID;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isConsult() {
		return isConsult;
	}
	public void setConsult(boolean isConsult) {
		this.isConsult = isConsult;
	}
	
	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

}
