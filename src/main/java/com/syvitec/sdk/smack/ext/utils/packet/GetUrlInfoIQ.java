/*
 * Asks the utils service about a URL. Only mUrl is serialised, as the url attribute of an empty
 * getUrlInfo element. Title, description and picture URL are fields set through their setters. The
 * constructor sets no type, so the IQ keeps the Smack default.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import org.jivesoftware.smack.packet.IQ;

public class GetUrlInfoIQ extends UtilsIQ {
	private String mUrl;
	private String mTitle;
	private String mDesc;
	private String mPicUrl;

	public GetUrlInfoIQ() {
		super();
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setPicUrl(String picUrl) {
		this.mPicUrl = picUrl;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		// Set mUrl before serialising, because it is the only value sent.
		xml.halfOpenElement("getUrlInfo");
		xml.attribute("url", mUrl);
		xml.closeEmptyElement();
		return xml;
	}

}
