/*
 * Asks whether the user must change the password; sends an empty isForcePwdChange element, and
 * PrivacyInfoIQProvider fills the flag and prompt text from the reply.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

/**
 * 判断是否需要强制修改密码
 *
 */
public class IsForcePwdChangeIQ extends BaseIQ {
    private boolean mIsForce;
    private String mText;

    public IsForcePwdChangeIQ(){
        super();
        // Starts as an empty string, so getText returns non-null when a reply carries no text
        // element.
        mText = "";
    }

    public void setIsForce(boolean isForce){mIsForce = isForce;}
    public boolean isForce(){return mIsForce;}

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("isForcePwdChange").closeEmptyElement();
        return xml;
    }
}
