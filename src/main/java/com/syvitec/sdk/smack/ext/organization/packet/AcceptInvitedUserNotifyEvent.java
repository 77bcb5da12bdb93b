/*
 * Carries the tenement ID and the invited user's JID for a notice that an invitation was accepted.
 * Both setters return the same instance, so a parser can chain them before the getters are read.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class AcceptInvitedUserNotifyEvent extends OrgEvent {
    private String mTenementID;

    private String mInvitedUserJid;

    public AcceptInvitedUserNotifyEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public AcceptInvitedUserNotifyEvent invitedUser(String invitedUserJid) {
        mInvitedUserJid = invitedUserJid;
        return this;
    }

    public String getInvitedUserJid() {
        return mInvitedUserJid;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
