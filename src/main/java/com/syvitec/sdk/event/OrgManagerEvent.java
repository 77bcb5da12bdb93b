package com.syvitec.sdk.event;

import com.syvitec.sdk.GzbErrorCode;

/**
 * Result of leaving (exit) or dissolving (delete) a tenement, posted on the EventBus both for the
 * user's own request and for the matching pushes from the server.
 */
public class OrgManagerEvent {

    public enum EventType {
        exit,
        delete
    }

    private final EventType mEventType;
    private boolean mResult;
    private String mTid;
    private String mTname;
    private GzbErrorCode mErrorCode;

    public OrgManagerEvent(EventType eventType) {
        mEventType = eventType;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public boolean isSuccess() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        mTid = tid;
    }

    public String getTname() {
        return mTname;
    }

    public void setTname(String tname) {
        mTname = tname;
    }

    /**
     * Set only for a failed request; null otherwise.
     */
    public GzbErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(GzbErrorCode errorCode) {
        mErrorCode = errorCode;
    }
}
