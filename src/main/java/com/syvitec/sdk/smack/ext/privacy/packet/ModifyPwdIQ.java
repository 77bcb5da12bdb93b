/*
 * Requests a password change by sending the old and new passwords as text inside a modifyPwd
 * element of the privacy extension.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

/**
 * 修改密码IQ
 *
 */
public class ModifyPwdIQ extends BaseIQ {
    private String mOldPwd;
    private String mNewPwd;

    public ModifyPwdIQ(){
        super();
    }


    public ModifyPwdIQ(String oldPwd, String newPwd){
        super();
        mOldPwd = oldPwd;
        mNewPwd = newPwd;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("modifyPwd");
        // escape keeps markup characters in a password, such as < or &, from breaking the XML.
        xml.openElement("oldPwd").escape(mOldPwd).closeElement("oldPwd");
        xml.openElement("newPwd").escape(mNewPwd).closeElement("newPwd");
        xml.closeElement("modifyPwd");
        return xml;
    }
}
