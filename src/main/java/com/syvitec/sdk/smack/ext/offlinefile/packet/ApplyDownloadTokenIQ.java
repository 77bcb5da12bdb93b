package com.syvitec.sdk.smack.ext.offlinefile.packet;

/**
 * <applyDownloadToken> 节点: asks the file system (jeVFS) for the token that file download URLs
 * carry; the result holds it in a <token> child.
 */
public class ApplyDownloadTokenIQ extends OfflineFileIQ {

    private String token = "";

    public ApplyDownloadTokenIQ() {
        super();
        setType(Type.get);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("applyDownloadToken");
        return xml;
    }
}
