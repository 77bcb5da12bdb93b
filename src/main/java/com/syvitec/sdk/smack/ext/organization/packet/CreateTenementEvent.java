/*
 * Describes a created tenement: its ID, name and creation date, plus the operator's from and JID.
 * Unlike the sync-event classes, this class keeps the operator values in its own fields, and both
 * setters are chainable.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class CreateTenementEvent extends OrgEvent {
    private String mId;
    private String mName;
    private String mCreateDate;
    /**
     * Set only through operator, together with mJid.
     */
    private String mFrom;
    private String mJid;

    public CreateTenementEvent operator(String from, String jid) {
        mFrom = from;
        mJid = jid;
        return this;
    }

    public CreateTenementEvent tenement(String id, String name, String createDate) {
        this.mId = id;
        this.mName = name;
        this.mCreateDate = createDate;
        return this;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getId() {
        return mId;
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    public String getCreateDate() {
        return mCreateDate;
    }
}
