package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * This user deleted the friend from another client (&lt;doDeleteFriend&gt;).
 */
public class FriendDoDeleteEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "doDeleteFriend";
}
