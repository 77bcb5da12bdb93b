package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * The user withdrew the application made to this user (&lt;cancelApplyFriend&gt;).
 */
public class ReceivedCancelApplyEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "cancelApplyFriend";
}
