/*
 * GET IQ that names a user JID and a tenement ID inside getFullDepartment. The reply's department
 * strings are added one at a time with addDeparts and read with getDeparts.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetFullDepartmentIQ extends OrgIQ{

    private String tid;
    private String jid;

    private List<String> mDeparts;

    /**
     * Leaves the type unset and tid and jid null; only the two-argument constructor sets the type
     * to get.
     */
    public GetFullDepartmentIQ() {
    }

    public GetFullDepartmentIQ(String newTid, String newJid) {
        setType(Type.get);
        tid = newTid;
        jid = newJid;
    }

    public List<String> getDeparts(){
        // Returns the shared immutable empty list while nothing has been added, so callers must
        // not add to this result.
        return mDeparts == null ? Collections.<String>emptyList() : mDeparts;
    }

    public void addDeparts(String depart){
        // The list is created on the first add.
        if(mDeparts == null){
            mDeparts = new ArrayList<>();
        }
        mDeparts.add(depart);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();

        buf.openElement("getFullDepartment");
        buf.halfOpenElement("user");
        buf.attribute("jid", jid);
        buf.closeEmptyElement();

        buf.halfOpenElement("tenement");
        buf.attribute("id", tid);
        buf.closeEmptyElement();
        buf.closeElement("getFullDepartment");
        return buf;
    }
}
