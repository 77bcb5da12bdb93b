/*
 * Holds an accepted invitation as synced to another client of the same account. It stores the
 * operator's from and JID on the parent class, the tenement's ID, name, creation date and user
 * count, and the admin's JID and name. Each setter returns this, so the calls can be chained in
 * any order.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class AcceptInvitedUserSyncOtherClientEvent extends OrgSyncOtherClientEvent {
    private String mTenementID;
    private String mTenementName;
    private String mTenementCreateDate;
    private long mUserCount;

    private String mAdminName;
    private String mAdminJid;

    /**
     * Stores both values in the parent class through its setters rather than in fields of this
     * class.
     */
    public AcceptInvitedUserSyncOtherClientEvent operator(String from, String jid) {
        setFrom(from);
        setJid(jid);
        return this;
    }

    /**
     * The user count is kept as a long and stays 0 until this is called.
     */
    public AcceptInvitedUserSyncOtherClientEvent tenement(String tenementID, String tenementName, String tenementCreateDate, long UserCount) {
        mTenementID = tenementID;
        mTenementName = tenementName;
        mTenementCreateDate = tenementCreateDate;
        mUserCount = UserCount;
        return this;
    }

    public AcceptInvitedUserSyncOtherClientEvent admin(String adminJid, String adminName) {
        mAdminJid = adminJid;
        mAdminName = adminName;
        return this;
    }

    public String getAdminJid() {
        return mAdminJid;
    }

    public String getAdminName() {
        return mAdminName;
    }

    public String getTenementCreateDate() {
        return mTenementCreateDate;
    }

    public String getTenementID() {
        return mTenementID;
    }

    public String getTenementName() {
        return mTenementName;
    }

    public long getUserCount() {
        return mUserCount;
    }
}
