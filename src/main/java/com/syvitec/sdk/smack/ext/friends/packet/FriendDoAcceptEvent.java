package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * This user accepted the user's application from another client (&lt;doAcceptFriend&gt;).
 */
public class FriendDoAcceptEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "doAcceptFriend";
}
