/*
 * Set-type request whose body is a createTenement element holding a name element with the text
 * given to setTenementName. The Tenement field is a separate slot that callers fill and read
 * through setTenement and getTenement; it is not serialized.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.contact.data.Tenement;

public class TenementCreateIQ extends OrgIQ {

    private String mTenementName;

    private Tenement mTenement;

    public Tenement getTenement() {
        return mTenement;
    }

    public void setTenement(Tenement tenement) {
        mTenement = tenement;
    }

    public TenementCreateIQ() {
        setType(Type.set);
    }

    public void setTenementName(String tenementName){
        this.mTenementName = tenementName;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // mTenementName is read only here, at serialization time, so setTenementName must be
        // called before the IQ is sent.
        xml.rightAngleBracket()
                .halfOpenElement("createTenement")
                .rightAngleBracket()
                .element("name", mTenementName)
                .closeElement("createTenement");
        return xml;
    }
}
