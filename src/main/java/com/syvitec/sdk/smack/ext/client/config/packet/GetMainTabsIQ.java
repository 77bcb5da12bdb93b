/*
 * Requests the main tab configuration by sending the locally held version, and also holds the
 * reply's update flag and value text, which ClientConfigProvider fills in.
 */
package com.syvitec.sdk.smack.ext.client.config.packet;

import android.text.TextUtils;

public class GetMainTabsIQ extends BaseIQ {
    private boolean mIsNeedUpdate = false;
    private String mValue;
    private String mVersion = "0";
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the jeExtension start tag so getMainTabs is written as its child, e.g.
        // <getMainTabs localVersion="0"/>.
        xml.rightAngleBracket();
        xml.halfOpenElement("getMainTabs");
        xml.attribute("localVersion", mVersion);
        xml.closeEmptyElement();
        return xml;
    }
    public void setVersion(String version) {
        this.mVersion = version;
        // A null or empty version falls back to "0", the same default the field starts with.
        if (TextUtils.isEmpty(mVersion)){
            mVersion = "0";
        }
    }
    public void setIsNeedUpdate(boolean isNeedUpdate) {
        mIsNeedUpdate = isNeedUpdate;
    }
    public boolean isNeedUpdate() {
        return mIsNeedUpdate;
    }
    public String getValue() {
        return mValue;
    }
    public void setValue(String json) {
        mValue = json;
    }

}
