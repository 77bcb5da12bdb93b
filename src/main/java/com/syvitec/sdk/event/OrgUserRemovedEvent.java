package com.syvitec.sdk.event;

/**
 * A member was removed from a tenement by an administrator (removeMember push).
 */
public class OrgUserRemovedEvent {
    private String mUserJid;
    private String mAdminName;
    private String mTenemnetName;

    public String getUserJid() {
        return mUserJid;
    }

    public void setUserJid(String userJid) {
        mUserJid = userJid;
    }

    public String getAdminName() {
        return mAdminName;
    }

    public void setAdminName(String adminName) {
        mAdminName = adminName;
    }

    public String getTenemnetName() {
        return mTenemnetName;
    }

    public void setTenemnetName(String tenemnetName) {
        mTenemnetName = tenemnetName;
    }
}
