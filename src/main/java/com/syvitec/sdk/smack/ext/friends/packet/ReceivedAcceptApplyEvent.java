package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * The user accepted this user's application (&lt;acceptFriend&gt;).
 */
public class ReceivedAcceptApplyEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "acceptFriend";
}
