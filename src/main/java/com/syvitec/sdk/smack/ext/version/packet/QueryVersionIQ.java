/*
 * A get-type version query that sends the local version with the platform fixed as android. It
 * also holds the reply fields that the version IQ parser fills: version, download URL, update type
 * and the list of update items.
 */
package com.syvitec.sdk.smack.ext.version.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class QueryVersionIQ extends VersionIQ {

	private String version;
	private String downloadUrl;
	private String updateType;
	/**
	 * Starts empty; items build up in arrival order until clearUpdateItem is called.
	 */
	private ArrayList<String> updateItems = new ArrayList<String>();

	public QueryVersionIQ() {
		super();
		setType(IQ.Type.get);
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	
	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	
	public ArrayList<String> getUpdateItems() {
		return updateItems;
	}

	public void addUpdateItem(String updateItem) {
		this.updateItems.add(updateItem);
	}
	
	public void clearUpdateItem() {
		this.updateItems.clear();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		buf.rightAngleBracket();
		buf.halfOpenElement("queryVersion");
		buf.attribute("type", "android");
		buf.attribute("localVersion", this.version);
		buf.closeEmptyElement();
		return buf;
	}

}
