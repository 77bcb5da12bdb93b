/*
 * Syncs a cancelled invitation to the account's other clients. It holds the tenement ID and the
 * invited user's JID, while the operator's from and JID are stored on the parent class. Each
 * setter returns this for chaining.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class CancelInvitedUserSyncOtherClientEvent extends OrgSyncOtherClientEvent {
    private String mTenementID;

    private String mInvitedUserJid;

    public CancelInvitedUserSyncOtherClientEvent operator(String from, String jid) {
        setFrom(from);
        setJid(jid);
        return this;
    }

    public CancelInvitedUserSyncOtherClientEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public CancelInvitedUserSyncOtherClientEvent invitedUser(String invitedUserJid) {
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
