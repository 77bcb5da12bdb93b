package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * The user removed this user from their friends (&lt;deleteFriend&gt;).
 */
public class ReceivedDeleteEvent extends FriendEvent {

    public static final String CHILD_ELEMENT = "deleteFriend";
}
