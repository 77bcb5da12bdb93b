package com.syvitec.sdk.smack.ext.publicaccount.packet;

/**
 * The publicAccount be callback to delete a publicAccount.
 * jid : publicAccount jid
 */
public class PublicAccountDeleteEventPublic extends PublicBaseEvent {

    private String mJid = "";

    public void setJid(String jid) {
        mJid = jid;
    }

    public String getJid() {
        return mJid;
    }

    /**
     * It is only used when received, so its XML form is empty.
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

}
