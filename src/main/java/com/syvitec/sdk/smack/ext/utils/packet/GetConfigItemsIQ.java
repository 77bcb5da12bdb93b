/*
 * Requests configuration items through a get IQ that carries the caller's localVersion as an
 * attribute of getConfigItems. Only localVersion is serialised. isNeedUpdate, version and the item
 * list are filled through the setters and addConfigItem.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import com.syvitec.sdk.contact.data.ConfigItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 获取配置项
 */

public class GetConfigItemsIQ extends UtilsIQ {
    /**
     * Sent as the localVersion attribute; set it before the IQ is serialised.
     */
    private String localVersion;
    private boolean isNeedUpdate;
    private String version;
    private List<ConfigItem> configItems;

    public GetConfigItemsIQ() {
        super();
        setType(IQ.Type.get);
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        isNeedUpdate = needUpdate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The list is created on first use, so getConfigItems returns null until at least one item has
     * been added.
     */
    public void addConfigItem(ConfigItem configItem) {
        if (configItems == null) {
            configItems = new ArrayList<>();
        }

        configItems.add(configItem);
    }

    public List<ConfigItem> getConfigItems() {
        return configItems;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("getConfigItems");
        xml.attribute("localVersion", localVersion);
        // getConfigItems is written as separate open and close tags with no content.
        xml.rightAngleBracket();
        xml.closeElement("getConfigItems");
        return xml;
    }
}
