/*
 * GET IQ asking whether a user holds a privilege in a tenement. Both constructors set the type to
 * get. The three values are written as attributes of one empty user element inside checkPrivilege,
 * and the answer is stored afterwards through setResult and read with getResult.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class CheckPrivilegeIQ extends OrgIQ {

    public static final String CONFERENCE = "conference";

    private String mTenementId;// 企业组织架构的 ID
    private String mJid;// 用户 JID
    private String mPrivilege;// 用户要拥有的权限

    /**
     * False until setResult is called, so on its own it does not separate a denied check from an
     * unanswered one.
     */
    private boolean result;

    public CheckPrivilegeIQ(){
        setType(Type.get);
    }

    public CheckPrivilegeIQ(String tenementId, String jid, String privilege) {
        setType(Type.get);
        mTenementId = tenementId;
        mJid = jid;
        mPrivilege = privilege;
    }

    public boolean getResult(){
        return result;
    }

    public void setResult(boolean ret){
        result = ret;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("checkPrivilege");
        buf.halfOpenElement("user");
        buf.attribute("jid", mJid);
        buf.attribute("tenementId", mTenementId);
        buf.attribute("privilege", mPrivilege);
        buf.closeEmptyElement();
        buf.closeElement("checkPrivilege");
        return buf;
    }

}
