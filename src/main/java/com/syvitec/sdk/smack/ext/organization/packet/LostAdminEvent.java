/*
 * Event carrying a single tenement ID, set through the chained tenementID method and read back
 * with getTenementID.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class LostAdminEvent extends OrgEvent {
    private String mTenementID;

    public LostAdminEvent tenementID(String tenemnetID){
        mTenementID = tenemnetID;
        return this;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
