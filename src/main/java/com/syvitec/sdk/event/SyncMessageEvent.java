/*
 * Reports whether a message sync succeeded or failed, optionally with the GzbId it concerns.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.gzbId.GzbId;

/**
 * @TODO : 同步离线消息通知
 */
public class SyncMessageEvent {

    public enum Status{
        SUCCESS,FAIL
    }

    private Status mStatus;
    private GzbId mGzbId;

    /**
     * Leaves the GzbId null; use the two-argument constructor when an id is involved.
     */
    public SyncMessageEvent(Status status) {
        this.mStatus = status;
    }

    public SyncMessageEvent(Status status, GzbId gzbId) {
        this.mStatus = status;
        this.mGzbId = gzbId;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status mStatus) {
        this.mStatus = mStatus;
    }

    public GzbId getGzbId() {
        return mGzbId;
    }

    public void setGzbId(GzbId gzbId) {
        this.mGzbId = gzbId;
    }
}
