/*
 * Reports a vcard update either by user id or by the full Vcard.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.contact.vcard.Vcard;

/**
 * @TODO : 更新VCard事件通知
 */
public class VCardUpdateEvent {
    private String userId;
    private Vcard vcard;

    /**
     * Each constructor fills one field and leaves the other null, so readers must check which is
     * present.
     */
    public VCardUpdateEvent(String userId) {
        this.userId = userId;
    }

    public VCardUpdateEvent(Vcard vcard){
        this.vcard = vcard;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Vcard getVcard() {
        return vcard;
    }

    public void setVcard(Vcard vcard) {
        this.vcard = vcard;
    }
}
