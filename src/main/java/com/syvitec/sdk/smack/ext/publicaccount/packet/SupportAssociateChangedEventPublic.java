/*
 * Carries an event in which a public account's support associate was added or changed. It holds
 * the previous and the new associate as strings and has TYPE_CREATE and TYPE_UPDATE constants, but
 * no type field of its own.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

/**
 * The publicAccount be callback to add associate or change their support associate.
 * 
 */
public class SupportAssociateChangedEventPublic extends PublicBaseEvent {
	
	public static final int TYPE_CREATE = 1;
	public static final int TYPE_UPDATE = 2;
	
	private String fromSupportAssociate;
	private String toSupportAssociate;
	
	public String getFromSupport() {
		return fromSupportAssociate;
	}
	public void setFromSupport(String fromSupport) {
		this.fromSupportAssociate = fromSupport;
	}
	public String getToSupport() {
		return toSupportAssociate;
	}
	public void setToSupport(String toSupport) {
		this.toSupportAssociate = toSupport;
	}
	
	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

}
