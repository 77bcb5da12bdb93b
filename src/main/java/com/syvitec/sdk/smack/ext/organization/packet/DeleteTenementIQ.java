/*
 * SET IQ that deletes a tenement. The constructor fixes the type and the ID, and the builder
 * writes one empty tenement element with that id inside deleteTenement.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class DeleteTenementIQ extends OrgIQ {
    private String mTenementId;

    public DeleteTenementIQ(String tenementId) {
        setType(Type.set);
        mTenementId = tenementId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("deleteTenement");
        buf.halfOpenElement("tenement");
        buf.attribute("id", mTenementId);
        // Ends the tenement tag as self-closing, e.g. <tenement id="t1"/>.
        buf.closeEmptyElement();

        buf.closeElement("deleteTenement");
        return buf;
    }

}
