package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * 接受好友申请 (accept a friend application): &lt;acceptFriend&gt;&lt;user jid="..."/&gt;&lt;/acceptFriend&gt;.
 */
public class AcceptFriendIQ extends UserFriendIQ {

    public static final String CHILD_ELEMENT = "acceptFriend";

    public AcceptFriendIQ() {
        super();
    }

    @Override
    protected String getRequestElementName() {
        return CHILD_ELEMENT;
    }
}
