/*
 * Event carrying one tenement ID, set through the chained tenementID method and read with
 * getTenementID.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class UpdateTenementEvent extends OrgEvent {
    /**
     * 企业ID
     */
    private String mTenementID;

    public UpdateTenementEvent tenementID(String jid){
        mTenementID = jid;
        return this;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
