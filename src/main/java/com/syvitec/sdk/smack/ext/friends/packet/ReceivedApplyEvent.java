package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * The user applied to add this user as a friend (&lt;applyFriend&gt;&lt;user jid="..."/&gt;
 * &lt;desc&gt;text&lt;/desc&gt;&lt;/applyFriend&gt;).
 */
public class ReceivedApplyEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "applyFriend";

    private String mApplyDesc = "";

    public String getApplyDesc() {
        return mApplyDesc;
    }

    public void setApplyDesc(String applyDesc) {
        mApplyDesc = applyDesc == null ? "" : applyDesc;
    }
}
