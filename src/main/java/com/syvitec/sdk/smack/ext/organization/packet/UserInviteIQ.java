/*
 * Invitation request for a tenement. Instances come only from two factories because the
 * constructor is private: createRequest sets the tenement ID and users, and createResponse sets
 * only users. The body is an invite element holding a tenement element and then one user element
 * for each user with a JID or mobile number. getInvitedUsers returns the list reference as given.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

import com.syvitec.sdk.contact.User;

import java.util.List;

public class UserInviteIQ extends OrgIQ {
    private String mTenementID;

    private List<User> mInvitedUsers;

    private UserInviteIQ() {
        super();
    }

    public static UserInviteIQ createRequest(String tenementID, List<User> inviteUsers) {
        UserInviteIQ iq = new UserInviteIQ();
        iq.mTenementID = tenementID;
        iq.mInvitedUsers = inviteUsers;
        return iq;
    }

    /**
     * Only the user list is stored here; the tenement ID stays null.
     */
    public static UserInviteIQ createResponse(List<User> inviteUsers) {
        UserInviteIQ iq = new UserInviteIQ();
        iq.mInvitedUsers = inviteUsers;
        return iq;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket()
                .halfOpenElement("invite").rightAngleBracket()
                .halfOpenElement("tenement")
                .attribute("id", mTenementID)
                .rightAngleBracket()
                .closeElement("tenement");
        if(mInvitedUsers != null && !mInvitedUsers.isEmpty()){
            for(User user : mInvitedUsers){
                // A JID takes precedence over a mobile number. For example, a user with JID "a@x"
                // becomes <user jid="a@x">. A user with no JID but mobile "m1" and name "n1"
                // becomes <user mobile="m1" name="n1">. A user with neither is left out.
                if(!TextUtils.isEmpty(user.getInvitedUserJid())){
                    xml.halfOpenElement("user")
                            .attribute("jid", user.getInvitedUserJid())
                            .rightAngleBracket()
                            .closeElement("user");
                } else {
                    if(!TextUtils.isEmpty(user.getInvitedUserMobile())){
                        xml.halfOpenElement("user")
                                .attribute("mobile", user.getInvitedUserMobile())
                                .attribute("name", user.getInvitedUserName())
                                .rightAngleBracket()
                                .closeElement("user");
                    }
                }
            }
        }
        xml.closeElement("invite");
        return xml;
    }

    public List<User> getInvitedUsers() {
        return mInvitedUsers;
    }
}
