/*
 * Tags a friend-related notice with its event type and the user id involved; the user id is null
 * until set.
 */
package com.syvitec.sdk.event;

/**
 * @TODO : friendMsgEvent
 */
public class FriendMsgEvent {

    private String mUserId;

    /**
     * Six FRIEND_ constants come first, then five RECEIVED_ constants; inserting a member shifts
     * the ordinals of those after it.
     */
    public enum EventType{
        FRIEND_DOAPPLY_MSG,
        FRIEND_DOCANCEL_MSG,
        FRIEND_DOACCEPT_MSG,
        FRIEND_DOREFUSE_MSG,
        FRIEND_DODELETE_MSG,
        FRIEND_CHECKAPPLY_MSG,

        RECEIVED_APPLY_MSG,
        RECEIVED_CANCELAPPLYMSG,
        RECEIVED_ACCEPTAPPLY_MSG,
        RECEIVED_REFUSEAPPLY_MSG,
        RECEIVED_DELETE_MSG,
    }

    private EventType mEvent;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public FriendMsgEvent(EventType event) {
        this.mEvent = event;
    }

    public EventType getEvent() {
        return mEvent;
    }

    public void setEvent(EventType event) {
        this.mEvent = event;
    }

}
