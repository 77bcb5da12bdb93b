package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * This user withdrew an application to the user from another client (&lt;doCancelApplyFriend&gt;).
 */
public class FriendDoCancelEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "doCancelApplyFriend";
}
