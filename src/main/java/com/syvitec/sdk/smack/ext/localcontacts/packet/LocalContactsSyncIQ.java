/*
 * Builds the sync IQ the client sends: a sync element holding an operator tag with from and jid
 * attributes, then version, id and downloadURL children. Fields start as empty strings, with from
 * set to "client" and jid to the current user's JID. Each setter ignores null, so a field keeps
 * its earlier value.
 */
package com.syvitec.sdk.smack.ext.localcontacts.packet;

import com.syvitec.sdk.im.GzbIMClient;

/**
 * 客户端向服务器发送同步通知的IQ包
 */
public class LocalContactsSyncIQ extends LocalContactsIQ {
    private String mDownloadUrl;
    private String mVersion;

    private String mId;
    private String mOperatorFrom;
    private String mOperatorJid;

    public LocalContactsSyncIQ() {
        super();
        this.mDownloadUrl = "";
        this.mVersion = "";
        this.mId = "";
        mOperatorFrom = "client";
        mOperatorJid = GzbIMClient.getInstance().getCurrentUserJid();
    }

    /**
     * A null argument leaves the previous value, initially the empty string, in place.
     */
    public void setDownloadURL(String downloadUrl) {
        if (downloadUrl != null) {
            this.mDownloadUrl = downloadUrl;
        }
    }

    public void setVersion(String version) {
        if (version != null) {
            this.mVersion = version;
        }
    }

    public void setId(String id) {
        if (id != null) {
            this.mId = id;
        }
    }

    public void setOperatorFrom(String operatorFrom) {
        if (operatorFrom != null) {
            this.mOperatorFrom = operatorFrom;
        }
    }

    public void setOperatorJid(String operatorJid) {
        if (operatorJid != null) {
            this.mOperatorJid = operatorJid;
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buff) {
        // Closes the jeExtension start tag that Smack has already opened with its namespace, so
        // the children below can follow.
        buff.rightAngleBracket();
        buff.openElement("sync");
        // Attributes are written before closeEmptyElement, which produces a self-closing operator
        // tag.
        buff.halfOpenElement("operator").attribute("from", mOperatorFrom).attribute("jid", mOperatorJid).closeEmptyElement();
        // escape turns characters such as < and & in the values into entities, so they cannot
        // break the XML.
        buff.openElement("version").escape(mVersion).closeElement("version");
        buff.openElement("id").escape(mId).closeElement("id");
        buff.openElement("downloadURL").escape(mDownloadUrl).closeElement("downloadURL");
        buff.closeElement("sync");
        return buff;
    }
}
