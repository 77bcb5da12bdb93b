/*
 * Describes a member removal: the tenement's ID and name, the removed user's JID, and the
 * administrator's JID and name. The chained setters admin, tenement and removeUser each overwrite
 * one group of fields and return this. A group that was never set reads back as null through its
 * getters.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class RemoveMemberEvent extends OrgEvent{

    private String mTenementID;

    private String mTenementName;

    private String mRemovedUserJid;

    private String mAdminJid;

    private String mAdminName;

    public RemoveMemberEvent admin(String adminJid, String adminName){
        this.mAdminJid = adminJid;
        this.mAdminName = adminName;
        return this;
    }

    public RemoveMemberEvent tenement(String tenementID, String tenementName){
        this.mTenementID = tenementID;
        this.mTenementName = tenementName;
        return this;
    }

    public RemoveMemberEvent removeUser(String removedUserJid){
        this.mRemovedUserJid = removedUserJid;
        return this;
    }

    public String getAdminJid() {
        return mAdminJid;
    }

    public String getAdminName() {
        return mAdminName;
    }

    public String getRemovedUserJid() {
        return mRemovedUserJid;
    }

    public String getTenementID() {
        return mTenementID;
    }

    public String getTenementName() {
        return mTenementName;
    }
}
