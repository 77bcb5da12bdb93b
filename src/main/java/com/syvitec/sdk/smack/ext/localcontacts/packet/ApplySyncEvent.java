/*
 * Holds the fields of a server-pushed applySync notice: the local version plus the operator's
 * origin and JID. The event provider fills them while parsing, and they are read back through the
 * plain getters.
 */
package com.syvitec.sdk.smack.ext.localcontacts.packet;

public class ApplySyncEvent extends LocalContactsEvent {
    private String mVersion;
    private String mOperatorFrom;
    private String mOperatorJid;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getOperatorFrom() {
        return mOperatorFrom;
    }

    public void setOperatorFrom(String operatorFrom) {
        mOperatorFrom = operatorFrom;
    }

    public String getOperatorJid() {
        return mOperatorJid;
    }

    public void setOperatorJid(String operatorJid) {
        mOperatorJid = operatorJid;
    }
}
