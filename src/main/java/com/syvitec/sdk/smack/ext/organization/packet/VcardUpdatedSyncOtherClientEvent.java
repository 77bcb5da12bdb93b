package com.syvitec.sdk.smack.ext.organization.packet;

/**
 * Tells this user's other clients that they updated their own vCard (doUpdateVCard); the
 * operator's jid is the user whose card changed.
 */
public class VcardUpdatedSyncOtherClientEvent extends OrgSyncOtherClientEvent {
    private String mMainVersion;
    private String mSubVersion;

    public VcardUpdatedSyncOtherClientEvent operator(String from, String jid) {
        setFrom(from);
        setJid(jid);
        return this;
    }

    public String getMainVersion() {
        return mMainVersion;
    }

    public void setMainVersion(String mainVersion) {
        mMainVersion = mainVersion;
    }

    public String getSubVersion() {
        return mSubVersion;
    }

    public void setSubVersion(String subVersion) {
        mSubVersion = subVersion;
    }
}
