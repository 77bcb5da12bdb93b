/*
 * Set-type request that writes an updateVCard element with one attr element per VcardItem. Each
 * attr carries the item's id and tenement id as attributes and its value as escaped text. The
 * version field is only stored and read through its accessors and is not serialized.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.contact.vcard.VcardItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class UpdateVcardIQ extends OrgIQ {
    private List<VcardItem> mVcardItems;
    private String mVersion;
    public UpdateVcardIQ() {
        setType(Type.set);
        mVcardItems = new ArrayList<>();
    }

    public void setVcardMetaItems(List<VcardItem> list){
        mVcardItems = list;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("updateVCard");
        // Items are written in list order, and an empty list gives an empty updateVCard element.
        // Values are XML-escaped, so "A&B" is sent as A&amp;B. A null list passed to
        // setVcardMetaItems makes this loop throw NullPointerException.
        for(VcardItem item : mVcardItems){
            xml.halfOpenElement("attr");
            xml.attribute("id", item.getId());
            xml.attribute("tenementId", item.getTid());
            xml.rightAngleBracket();
            xml.append(StringUtils.escapeForXML(item.getValue()));
            xml.closeElement("attr");
        }
        xml.closeElement("updateVCard");
        return xml;
    }

}
