/*
 * Event carrying a tenement ID and the JID of the user who turned down an invitation. Each value
 * is set through a chained method that returns this; the capitalised RefuseInvitedUser method
 * stores the JID that getRefuseInvitedUserJid returns.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class RefuseInvitedUserNotifyEvent extends OrgEvent {
    private String mTenementID;

    private String mRefuseInvitedUserJid;

    public RefuseInvitedUserNotifyEvent tenementID(String tenemneID){
        mTenementID = tenemneID;
        return this;
    }

    public RefuseInvitedUserNotifyEvent RefuseInvitedUser(String refuseInvitedUserJid){
        mRefuseInvitedUserJid = refuseInvitedUserJid;
        return this;
    }

    public String getRefuseInvitedUserJid() {
        return mRefuseInvitedUserJid;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
