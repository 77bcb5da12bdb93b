/*
 * Notice that a user left a tenement, holding the tenement ID and the departed user's JID. Each is
 * set through a chainable setter and read through its getter.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class ExitTenementUserNotifyEvent extends OrgEvent {
    private String mTenementID;

    // 退出企业的用户 jid
    private String mExitedUserJid;

    public ExitTenementUserNotifyEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public ExitTenementUserNotifyEvent exitedUser(String exitedUserJid) {
        mExitedUserJid = exitedUserJid;
        return this;
    }

    public String getExitedUserJid() {
        return mExitedUserJid;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
