/*
 * Event carrying only a tenement ID, set through a chainable setter and read back through its
 * getter.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class AsAdminEvent extends OrgEvent {
    private String mTenementID;

    public AsAdminEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
