/*
 * Requests a public account's news page link. The action key is fixed and only publicAccountId
 * goes into the XML, while url is filled in by the provider from the reply.
 */
package com.syvitec.sdk.smack.ext.simple.packet;

import org.jivesoftware.smack.packet.IQ;

public class ExternalLinkCmsIQ extends BaseIQ {
    private String url;
    /**
     * Defaults to empty, so an unset id yields an empty publicAccountId element.
     */
    private String publicAccountId = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublicAccountId() {
        return publicAccountId;
    }

    public void setPublicAccountId(String publicAccountId) {
        this.publicAccountId = publicAccountId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("externalLinkCMS");
        xml.openElement("actionKey").append("publicAccountPushNewsPage").closeElement("actionKey");
        xml.openElement("publicAccountId").append(getPublicAccountId()).closeElement("publicAccountId");
        xml.closeElement("externalLinkCMS");
        return xml;
    }
}
