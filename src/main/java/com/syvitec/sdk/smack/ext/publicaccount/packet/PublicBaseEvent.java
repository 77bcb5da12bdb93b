/*
 * Parent for the public-account event extensions. It fixes their element name to jeEvent and their
 * namespace to the one BaseIQ uses.
 */
package com.syvitec.sdk.smack.ext.publicaccount.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * All Public event extensions should extend
 * 
 */
public abstract class PublicBaseEvent implements ExtensionElement {

	@Override
	public String getNamespace() {
		return "http://ejiahe.com/eim/public";
	}

	@Override
	public String getElementName() {
		return "jeEvent";
	}
	
}
