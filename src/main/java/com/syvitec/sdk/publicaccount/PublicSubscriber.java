package com.syvitec.sdk.publicaccount;

/**
 * One subscriber of a public account as listed by getSubscribers: jid, name and type.
 */
public class PublicSubscriber {
    private String jid;
    private String name;
    private String type;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "PublicSubscriber{jid=" + jid + ", name=" + name + ", type=" + type + '}';
    }
}
