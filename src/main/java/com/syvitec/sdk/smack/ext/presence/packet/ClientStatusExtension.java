/*
 * Builds a stanza extension element that describes the client. Callers fill in version, status,
 * network and device strings through the setters, and toXML writes them as children of jeExtension
 * under a fixed namespace. Version, qxStatus and network are always written. deviceId, device,
 * deviceName and system are written only when non-empty. A fixed features block closes the
 * content.
 */
package com.syvitec.sdk.smack.ext.presence.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ClientStatusExtension implements ExtensionElement {

    public static final String TAG_VERSION = "qxVersion";
    public static final String TAG_LOGINTYPE = "qxStatus";

    /**
     * Every field starts as the empty string, so an unset version, qxStatus or network value gives
     * an empty element, and unset device fields are left out.
     */
    private String mVersionInfo = "";
    private String mLoginType = "";
    private String mNetWorkType = "";
    private String mDeviceId = "";
    private String mDevice = "";
    private String mDeviceName = "";
    private String mSystem = "";

    public void setVersionInfo(String version) {
        this.mVersionInfo = version;
    }

    public String getVersionInfo() {
        return mVersionInfo;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public void setLoginType(String value) {
        mLoginType = value;
    }

    public String getNetWorkType() {
        return mNetWorkType;
    }

    public void setNetWorkType(String value) {
        mNetWorkType = value;
    }
    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setDevice(String device) {
        this.mDevice = device;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setSystem(String system) {
        this.mSystem = system;
    }

    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/client-info";
    }

    @Override
    public String getElementName() {
        return "jeExtension";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Produces the start tag with its xmlns attribute, such as <jeExtension xmlns='...'>,
        // which the closeElement at the end matches.
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();

        // escape turns XML special characters into entities, so a version such as a<b cannot break
        // the markup.
        xml.openElement(TAG_VERSION).escape(this.mVersionInfo).closeElement(TAG_VERSION);

        xml.openElement(TAG_LOGINTYPE).escape(this.mLoginType).closeElement(TAG_LOGINTYPE);

        xml.openElement("network").escape(this.mNetWorkType).closeElement("network");
        // TextUtils.isEmpty is true for both null and "", so either value drops the element.
        if (!TextUtils.isEmpty(this.mDeviceId)) {
            xml.openElement("deviceId").escape(this.mDeviceId).closeElement("deviceId");
        }
        if (!TextUtils.isEmpty(this.mDevice)) {
            xml.openElement("device").escape(this.mDevice).closeElement("device");
        }

        if (!TextUtils.isEmpty(this.mDeviceName)) {
            xml.openElement("deviceName").escape(this.mDeviceName).closeElement("deviceName");
        }

        if (!TextUtils.isEmpty(this.mSystem)) {
            xml.openElement("system").escape(this.mSystem).closeElement("system");
        }

        // Writes a features element holding one inner features element whose text is the receipts
        // namespace string; append writes that text without escaping.
        xml.openElement("features");
        xml.openElement("features").append("urn:xmpp:receipts").closeElement("features");
        xml.closeElement("features");

        xml.closeElement(getElementName());
        return xml.toString();
    }
}
