package com.syvitec.sdk.smack.ext.organization.packet;

/**
 * Push saying a user's vCard changed (vCardUpdated); carries the user's jid and new versions.
 */
public class VcardUpdatedEvent extends OrgEvent {
    private String mJid;
    private String mMainVersion;
    private String mSubVersion;

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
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

    @Override
    public String toString() {
        return "VcardUpdatedEvent{jid=" + mJid + ", mainVersion=" + mMainVersion + ", version=" + mSubVersion + '}';
    }
}
