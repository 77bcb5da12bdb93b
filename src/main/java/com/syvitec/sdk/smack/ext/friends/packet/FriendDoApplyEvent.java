package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * This user applied to add the user as a friend from another client (&lt;doApplyFriend&gt;).
 */
public class FriendDoApplyEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "doApplyFriend";
}
