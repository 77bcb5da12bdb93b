package com.syvitec.sdk.contact.vcard;

/**
 * What a getVCard request asks for: a user by jid, or by key (e.g. a mobile number) when the jid
 * is unknown, together with the locally cached version ("0" when there is none), so the server can
 * leave out cards that have not changed.
 */
public class VcardMeta {
    private String mJid;
    private String mKey;
    private String mVersion = "0";

    public VcardMeta() {
    }

    public VcardMeta(String jid, String version) {
        mJid = jid;
        mVersion = version;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return "VcardMeta{jid=" + mJid + ", key=" + mKey + ", version=" + mVersion + '}';
    }
}
