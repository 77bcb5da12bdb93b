package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * 拒绝好友申请 (refuse a friend application): &lt;refuseFriend&gt;&lt;user jid="..."/&gt;&lt;/refuseFriend&gt;.
 */
public class RefuseFriendIQ extends UserFriendIQ {

    public static final String CHILD_ELEMENT = "refuseFriend";

    public RefuseFriendIQ() {
        super();
    }

    @Override
    protected String getRequestElementName() {
        return CHILD_ELEMENT;
    }
}
