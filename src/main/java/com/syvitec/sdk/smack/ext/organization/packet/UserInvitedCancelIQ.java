/*
 * Set-type IQ for withdrawing an invitation. createRequest names the tenement and the invited
 * user's JID, sent as a cancelInvite element holding one tenement element and one user element.
 * createOkResponse and createErrorResponse instead record an outcome, read back with isSuccess and
 * getErrorReason.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class UserInvitedCancelIQ extends OrgIQ {
    private boolean isSuccess;

    private String mTenementID;

    private String mErrorReason;
    /**
     *  撤销发送给被邀请用户的Jid
     */
    private String mCancelInvitedUserJid;


    /**
     * Private, so instances come only from the three factories; each starts as a set IQ with
     * isSuccess false.
     */
    private UserInvitedCancelIQ() {
        super();
        setType(Type.set);
        isSuccess = false;
    }

    public static UserInvitedCancelIQ createRequest(String tenementID, String cancelInvitedUserJid){
        UserInvitedCancelIQ iq = new UserInvitedCancelIQ();
        iq.mTenementID = tenementID;
        iq.mCancelInvitedUserJid = cancelInvitedUserJid;
        return iq;
    }

    public static UserInvitedCancelIQ createOkResponse(){
        UserInvitedCancelIQ iq = new UserInvitedCancelIQ();
        iq.isSuccess = true;
        return iq;
    }

    public static UserInvitedCancelIQ createErrorResponse(String errorReason){
        UserInvitedCancelIQ iq = new UserInvitedCancelIQ();
        iq.isSuccess = false;
        iq.mErrorReason = errorReason;
        return iq;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // For example tenement "t1" and JID "u@x" give <cancelInvite><tenement
        // id="t1"></tenement><user jid="u@x"></user></cancelInvite>.
        xml.rightAngleBracket()
                .halfOpenElement("cancelInvite")
                .rightAngleBracket()
                .halfOpenElement("tenement")
                .attribute("id", mTenementID)
                .rightAngleBracket()
                .closeElement("tenement")
                .halfOpenElement("user")
                .attribute("jid", mCancelInvitedUserJid)
                .rightAngleBracket()
                .closeElement("user")
                .closeElement("cancelInvite");
        return xml;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getErrorReason() {
        return mErrorReason;
    }
}
