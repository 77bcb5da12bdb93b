/*
 * Syncs a tenement exit to the account's other clients. The tenement ID is kept here, while the
 * operator's from and JID go to the parent through its setters.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class ExitTenementSyncOtherClientEvent extends OrgSyncOtherClientEvent {
    private String mTenementID;

    public ExitTenementSyncOtherClientEvent operator(String from, String jid) {
        setFrom(from);
        setJid(jid);
        return this;
    }

    public ExitTenementSyncOtherClientEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public String getTenementID() {
        return mTenementID;
    }
}
