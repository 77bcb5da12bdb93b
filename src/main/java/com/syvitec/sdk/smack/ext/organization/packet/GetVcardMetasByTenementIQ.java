/*
 * GET IQ that asks for the vCard Meta entries of a list of tenements and stores the reply grouped
 * by tenement. setTids must be called before the builder runs, and the builder writes one tenement
 * element per ID. addMeta files each Meta under its tid and then under its id.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.contact.vcard.Meta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetVcardMetasByTenementIQ extends OrgIQ {
    private List<String> mTids;
    /**
     * Outer key is a Meta's tid and inner key its id.
     */
    private Map<String, Map<String, Meta>> mMetaMaps;

    public GetVcardMetasByTenementIQ() {
        setType(Type.get);
        mMetaMaps = new HashMap<String, Map<String, Meta>>();
    }

    public void addMeta(Meta meta) {
        // A later Meta with the same tid and id replaces the earlier one.
        Map<String, Meta> map = mMetaMaps.get(meta.getTid());
        if (map == null) {
            map = new HashMap<String, Meta>();
            map.put(meta.getId(), meta);
            mMetaMaps.put(meta.getTid(), map);
        } else {
            map.put(meta.getId(), meta);
        }
    }

    public Map<String, Map<String, Meta>> getMetaMaps() {
        return mMetaMaps;
    }

    public void setTids(List<String> tids) {
        mTids = tids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();

        buf.openElement("getVCardMetasByTenement");
        // Iterates mTids directly, so it must be set first; an empty list yields an empty
        // getVCardMetasByTenement element.
        for (String t : mTids) {
            buf.halfOpenElement("tenement ");
            buf.attribute("id", t);
            buf.closeEmptyElement();
        }
        buf.closeElement("getVCardMetasByTenement");
        return buf;
    }
}
