/*
 * Holds a tenement deletion: the deleted tenement's ID and the operator's from and JID, each set
 * through a chainable setter.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class DeleteTenementEvent extends OrgEvent {

    private String mFrom;
    private String mJid;
    private String mTenementID;

    public DeleteTenementEvent operator(String from, String jid) {
        mFrom = from;
        mJid = jid;
        return this;
    }

    public DeleteTenementEvent tenementID(String tenementID) {
        mTenementID = tenementID;
        return this;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getJid() {
        return mJid;
    }

    public String getTenementID() {
        return mTenementID;
    }

    @Override
    public String toString() {
        return "DeleteTenementEvent{" +
                "mFrom='" + mFrom + '\'' +
                ", mJid='" + mJid + '\'' +
                ", mTenementID='" + mTenementID + '\'' +
                '}';
    }
}
