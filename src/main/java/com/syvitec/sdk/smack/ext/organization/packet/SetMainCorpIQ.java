/*
 * Set-type request naming one tenement by ID, sent as a setMainCorp element wrapping a single
 * empty tenement element with that id.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class SetMainCorpIQ extends OrgIQ {

    private String mTenementId;

    public SetMainCorpIQ(String tenementId) {
        setType(Type.set);
        mTenementId = tenementId;
    }

    public String getTenementId() {
        return mTenementId;
    }

    public void setTenementId(String tenementId) {
        mTenementId = tenementId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Closes the jeExtension start tag before the child is written; for example id "t1" gives
        // <setMainCorp><tenement id="t1"/></setMainCorp>.
        xml.rightAngleBracket();
        xml.openElement("setMainCorp");
        xml.halfOpenElement("tenement").attribute("id", mTenementId).closeEmptyElement();
        xml.closeElement("setMainCorp");
        return xml;
    }
}
