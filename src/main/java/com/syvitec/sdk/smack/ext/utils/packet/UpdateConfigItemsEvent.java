package com.syvitec.sdk.smack.ext.utils.packet;

import com.syvitec.sdk.contact.data.ConfigItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Push telling that the configured "me" page entries changed (updateConfigItems), with the new
 * version and the full list of items.
 */
public class UpdateConfigItemsEvent extends UtilsEvent {

	private String mVersion;
	private List<ConfigItem> mConfigItems = new ArrayList<>();

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public void addConfigItem(ConfigItem configItem) {
		mConfigItems.add(configItem);
	}

	public List<ConfigItem> getConfigItems() {
		return mConfigItems;
	}
}
