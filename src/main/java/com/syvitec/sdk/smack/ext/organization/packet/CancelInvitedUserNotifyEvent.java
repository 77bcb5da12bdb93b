/*
 * Carries a cancelled-invitation notice: the tenement's ID, name, creation date and user count,
 * plus the admin's JID and name. Values are set through two chainable group setters, admin and
 * tenement, and read back through plain getters. Any group that is never set stays null, or 0 for
 * the count.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class CancelInvitedUserNotifyEvent extends OrgEvent {
    private String mTenementID;
    private String mTenementName;
    private String mTenementCreateDate;
    private long mUserCount;

    private String mAdminName;
    private String mAdminJid;

    public CancelInvitedUserNotifyEvent admin(String adminJid, String adminName) {
        mAdminJid = adminJid;
        mAdminName = adminName;
        return this;
    }

    /**
     * All four tenement values are replaced together, so a later call overwrites each one,
     * including with nulls.
     */
    public CancelInvitedUserNotifyEvent tenement(String tenementID, String tenementName, String tenementCreateDate, long UserCount) {
        mTenementID = tenementID;
        mTenementName = tenementName;
        mTenementCreateDate = tenementCreateDate;
        mUserCount = UserCount;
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
