/*
 * Asks the top-contact service for its list version with an empty queryVersion element. The
 * version string held here is not serialised; TopContactIQProvider sets it from the reply's
 * version element.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import org.jivesoftware.smack.packet.IQ;

public class TopContactQueryVersionIQ extends TopContactIQ {
	private String mQueryVersion;
	
	public TopContactQueryVersionIQ() {
	    super();
	    setType(IQ.Type.get);
	    mQueryVersion = "";
	}
	
	public TopContactQueryVersionIQ(String version) {
		super();
		setType(IQ.Type.get);
		this.mQueryVersion = version;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		// mQueryVersion is not written, so both constructors send the same request.
		xml.emptyElement("queryVersion");
		return xml;
	}

	public String getQueryVersion() {
		return mQueryVersion;
	}

	public void setQueryVersion(String version) {
		this.mQueryVersion = version;
	}
}
