package com.syvitec.sdk.smack.ext.version.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Push announcing a new client version (clientVersionUpdate): the client type it is for, the
 * version, the download URL, the update control (default|force) and the change log lines.
 */
public class VersionEvent implements ExtensionElement {

	private String mUpdateObject;
	private String mVersion;
	private String mDownloadUrl;
	private String mUpdateType;
	private List<String> mUpdateItems = new ArrayList<>();

	@Override
	public String getNamespace() {
		return "http://ejiahe.com/eim/version";
	}

	@Override
	public String getElementName() {
		return "jeEvent";
	}

	/**
	 * Empty serialization; this event is only received.
	 */
	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder().toString();
	}

	public String getUpdateObject() {
		return mUpdateObject;
	}

	public void setUpdateObject(String updateObject) {
		mUpdateObject = updateObject;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		mDownloadUrl = downloadUrl;
	}

	public String getUpdateType() {
		return mUpdateType;
	}

	public void setUpdateType(String updateType) {
		mUpdateType = updateType;
	}

	public List<String> getUpdateItems() {
		return mUpdateItems;
	}

	public void addUpdateItem(String item) {
		mUpdateItems.add(item);
	}
}
