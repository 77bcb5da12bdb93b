/*
 * Adds a tenement ID and an administrator JID to the inherited sender and target. operator writes
 * the inherited pair through setFrom and setJid, while tenementID and admin fill this class's own
 * fields. All three return this, so a parser can chain them in one expression.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class RefuseInvitedUserSyncOtherClientEvent extends OrgSyncOtherClientEvent {
    private String mTenementID;

    private String mAdminJid;

    public RefuseInvitedUserSyncOtherClientEvent operator(String from, String toJid){
        setFrom(from);
        setJid(toJid);
        return this;
    }

    public RefuseInvitedUserSyncOtherClientEvent tenementID(String tenemnetID){
        mTenementID = tenemnetID;
        return this;
    }

    public RefuseInvitedUserSyncOtherClientEvent admin(String adminJid){
        mAdminJid = adminJid;
        return this;
    }

    public String getAdminJid() {
        return mAdminJid;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
