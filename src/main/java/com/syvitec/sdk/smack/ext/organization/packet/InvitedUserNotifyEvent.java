/*
 * Carries an invitation notice: the inviting administrator's JID and name, plus the tenement's ID,
 * name, creation-date string and user count. The chained setters admin and tenement each fill one
 * group of fields and return this, so a parser can build the event in one expression. The getters
 * read the fields back. Any group that was never set stays null, or 0 for the count.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class InvitedUserNotifyEvent extends OrgEvent {
    /**
     * 管理员JID
     */
    private String mAdminJid;

    /**
     * 管理员姓名
     */
    private String mAdminName;

    /**
     * 企业ID
     */
    private String mTenementID;

    /**
     * 企业名称
     */
    private String mTenementName;

    /**
     * 企业创建时间
     */
    private String mTenementCreateDate;

    /**
     * 企业用户数
     */
    private long mUserCount;

    public InvitedUserNotifyEvent admin(String adminJid, String adminName){
        mAdminJid = adminJid;
        mAdminName = adminName;
        return this;
    }

    public InvitedUserNotifyEvent tenement(String tenementId, String tenementName, String tenementCreateDate, long userCount){
        mTenementID = tenementId;
        mTenementName = tenementName;
        mTenementCreateDate = tenementCreateDate;
        mUserCount = userCount;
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
