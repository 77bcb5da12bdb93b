/*
 * Event holding a tenement ID and a list of invited user JIDs on top of the sender and target kept
 * by OrgSyncOtherClientEvent. operator writes the sender and target through the inherited setters.
 * Every setter returns this so calls can be chained.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import java.util.List;

public class InvitedUserSyncOtherCilentEvent extends OrgSyncOtherClientEvent{
    private String mTenementID;

    private List<String> mInvitedUserJids;

    public InvitedUserSyncOtherCilentEvent operator(String from, String toJid){
        setFrom(from);
        setJid(toJid);
        return this;
    }

    public InvitedUserSyncOtherCilentEvent tenementID(String tenementID){
        mTenementID = tenementID;
        return this;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getInvitedUserJids.
     */
    public InvitedUserSyncOtherCilentEvent invitedUsers(List<String> users){
        mInvitedUserJids = users;
        return this;
    }

    public List<String> getInvitedUserJids() {
        return mInvitedUserJids;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
