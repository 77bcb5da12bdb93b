/*
 * Asks whether the user must bind a mobile number; the request is an empty isForceBindMobile
 * element, and PrivacyInfoIQProvider fills the flag and the prompt texts for three locales from
 * the reply.
 */
package com.syvitec.sdk.smack.ext.privacy.packet;

/**
 * 判断是否需要强制绑定手机号码IQ
 *
 */
public class IsForceBindMobileIQ extends BaseIQ {
    private boolean isForce;
    private String text;
    private String textTW;
    private String textUS;

    public IsForceBindMobileIQ(){
        super();
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean isForce) {
        this.isForce = isForce;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextTW() {
        return textTW;
    }

    public void setTextTW(String textTW) {
        this.textTW = textTW;
    }

    public String getTextUS() {
        return textUS;
    }

    public void setTextUS(String textUS) {
        this.textUS = textUS;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the jeExtension start tag before the empty child is added; without this the child
        // would be written inside the still-open tag.
        xml.rightAngleBracket();
        xml.halfOpenElement("isForceBindMobile").closeEmptyElement();
        return xml;
    }
}
