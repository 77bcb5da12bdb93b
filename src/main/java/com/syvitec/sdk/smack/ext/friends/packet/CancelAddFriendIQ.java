package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * 取消好友申请 (withdraw an own friend application): &lt;cancelApplyFriend&gt;&lt;user jid="..."/&gt;&lt;/cancelApplyFriend&gt;.
 */
public class CancelAddFriendIQ extends UserFriendIQ {

    public static final String CHILD_ELEMENT = "cancelApplyFriend";

    public CancelAddFriendIQ() {
        super();
    }

    @Override
    protected String getRequestElementName() {
        return CHILD_ELEMENT;
    }
}
