package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * This user refused the user's application from another client (&lt;doRefuseFriend&gt;).
 */
public class FriendDoRefuseEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "doRefuseFriend";
}
