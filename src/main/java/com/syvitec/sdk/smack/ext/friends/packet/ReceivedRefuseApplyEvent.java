package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * The user refused this user's application (&lt;refuseFriend&gt;).
 */
public class ReceivedRefuseApplyEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "refuseFriend";
}
