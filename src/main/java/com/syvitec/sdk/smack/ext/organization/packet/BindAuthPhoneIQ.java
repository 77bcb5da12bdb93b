/*
 * Builds the child XML of an IQ that binds a new phone number or email using an auth code. The
 * values come from the constructor or the setters and are written only when the builder runs. The
 * phone and email elements are each left out when null or empty.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

public class BindAuthPhoneIQ extends OrgIQ {
    private String mAuthPhone;
    private String mAuthEmail;
    private String mAuthCode;

    public BindAuthPhoneIQ() {
    }

    public BindAuthPhoneIQ(String authPhone, String authCode) {
        mAuthPhone = authPhone;
        mAuthCode = authCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public void setAuthCode(String authCode) {
        mAuthCode = authCode;
    }

    public String getAuthPhone() {
        return mAuthPhone;
    }

    public void setAuthPhone(String authPhone) {
        mAuthPhone = authPhone;
    }

    public String getAuthEmail() {
        return mAuthEmail;
    }

    public void setAuthEmail(String authEmail) {
        mAuthEmail = authEmail;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder buf) {
        // Closes the parent's open tag before child elements are appended; without it the children
        // would be written inside the opening tag.
        buf.rightAngleBracket();

        buf.openElement("bindAuthKey");
        if (!TextUtils.isEmpty(mAuthPhone)) {
            buf.openElement("newMobile").append(mAuthPhone).closeElement("newMobile");
        }
        if (!TextUtils.isEmpty(mAuthEmail)) {
            buf.openElement("newEmail").append(mAuthEmail).closeElement("newEmail");
        }
        // Unlike phone and email, authCode has no emptiness check, so this element is emitted on
        // every build.
        buf.openElement("authCode").append(mAuthCode).closeElement("authCode");
        buf.closeElement("bindAuthKey");
        return buf;
    }
}
