/*
 * Requests an external link for a contact, chat room or visitor from a named service. The request
 * XML is built from service, actionKey and jid, and the reply's url is set by the simple-service
 * provider.
 */
package com.syvitec.sdk.smack.ext.simple.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class ExternalLinkIQ extends BaseIQ {
    private String jid;// 联系人jid
    private String url; // 外链通知地址
    private String serviceName; // 服务
    private String actionKey; // 操作类型

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("externalLink");
        xml.attribute("service", getServiceName());
        xml.rightAngleBracket();
        xml.openElement("actionKey").append(getActionKey()).closeElement("actionKey");
        // The jid's text picks the element: a jid containing jeconference goes out as chatRoomJID,
        // otherwise one containing jevisitor goes out as visitorJID, and any other jid is left out
        // here.
        if (!TextUtils.isEmpty(jid) && jid.contains("jeconference")) {
            xml.openElement("chatRoomJID").append(getJid()).closeElement("chatRoomJID");
        } else if (!TextUtils.isEmpty(jid) && jid.contains("jevisitor")) {
            xml.openElement("visitorJID").append(getJid()).closeElement("visitorJID");
        }
        // Added independently of the branch above, so with actionKey openWhiteboard and a
        // jeconference jid, both chatRoomJID and sessionJID carry the same jid.
        if ("openWhiteboard".equals(getActionKey())) {
            xml.openElement("sessionJID").append(getJid()).closeElement("sessionJID");
        }
        xml.closeElement("externalLink");
        return xml;
    }
}
