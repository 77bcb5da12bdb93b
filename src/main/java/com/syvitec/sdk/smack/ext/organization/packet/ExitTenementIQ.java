/*
 * SET IQ for leaving a tenement. It is built the same way as the delete request but wrapped in
 * exitTenement, with one self-closing tenement element carrying the constructor's ID.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class ExitTenementIQ extends OrgIQ {
    private String mTenementId;

    public ExitTenementIQ(String tenementId) {
        setType(Type.set);
        mTenementId = tenementId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("exitTenement");
        buf.halfOpenElement("tenement");
        buf.attribute("id", mTenementId);
        buf.closeEmptyElement();

        buf.closeElement("exitTenement");
        return buf;
    }

}
