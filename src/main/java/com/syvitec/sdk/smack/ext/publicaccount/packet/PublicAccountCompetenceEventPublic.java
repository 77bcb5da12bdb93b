/*
 * Carries a competence-change event for a public account: the affected JID and an int type. Four
 * TYPE_ constants cover gaining or losing the admin role and gaining or losing the associate role.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

/**
 * The publicAccount be callback with a competence changed event
 * 
 */
public class PublicAccountCompetenceEventPublic extends PublicBaseEvent {

	public static final int TYPE_AS_ADMIN = 1;
	public static final int TYPE_LOSE_ADMIN = 2;
	public static final int TYPE_AS_ASSOCIATE = 3;
	public static final int TYPE_LOSE_ASSOCIATE = 4;

	private int mType;
	/**
	 * Empty by default, so getJid returns non-null unless null is set.
	 */
	private String mJid = "";

	public void setJid(String jid) {
		mJid = jid;
	}

	public String getJid() {
		return mJid;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

}
