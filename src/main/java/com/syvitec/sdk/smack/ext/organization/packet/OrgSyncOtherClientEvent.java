/*
 * Base event holding a sender value and a target JID. Subclasses fill both through setFrom and
 * setJid in their chained operator methods. toString prints the two values for logging.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class OrgSyncOtherClientEvent extends OrgEvent {
    private String mFrom;
    private String mJid;

    public OrgSyncOtherClientEvent(){

    }

    public OrgSyncOtherClientEvent(String from, String toJid){
        mFrom = from;
        mJid = toJid;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    @Override
    public String toString() {
        return "OrgSyncOtherClientEvent{" +
                "mFrom='" + mFrom + '\'' +
                ", mJid='" + mJid + '\'' +
                '}';
    }
}
