package com.syvitec.sdk.smack.ext.organization.packet;

/**
 *
 请求：     <iq from="server@org.example/0105bf0d" to="jeorganization.org.example" type="get" id="66488">
 <jeExtension xmlns="je:eim:org">
 <downloadOrg3 type='all'></downloadOrg3>
 </jeExtension>
 </iq>
 type可取值：（默认查询all）
 all-所有组织架构以及人员数据，
 user-用户信息，
 dep-部门信息，
 share-我分享的Vcard业务
 应答：        <iq to="server@org.example/0105bf0d" from="jeorganization.org.example" type="result" id="66488">
 <jeExtension xmlns="je:eim:org">
 <downloadOrgResult3 downloadUrl="http://files.example/dynamic/download/0/..."/>
 </jeExtension>
 </iq>
 */
public class OrgDownloadUrl extends OrgIQ {

    /**
     * Export scope. The constructor fixes it at "all", and no setter is shown.
     */
    private String mType;
    /**
     * Sent as the isGzip attribute. It is always "true", since nothing here changes it.
     */
    private boolean mIsGzip = true;
    private String downloadUrl;

    /**
     * get request for an organisation download URL. The URL from the result is stored through
     * setDownloadUrl.
     */
    public OrgDownloadUrl() {
        setType(Type.get);
        this.mType = "all";
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("downloadOrg3");
        xml.attribute("type", mType);
        xml.attribute("isGzip", String.valueOf(mIsGzip));
        xml.rightAngleBracket();
        xml.closeElement("downloadOrg3");
        return xml;
    }
}
