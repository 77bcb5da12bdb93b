package com.syvitec.sdk.smack.ext.friends.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除好友（可批量）: &lt;deleteFriends&gt;&lt;user jid="..."/&gt;...&lt;/deleteFriends&gt;.
 */
public class DeleteFriendsIQ extends FriendIQ {

    public static final String CHILD_ELEMENT = "deleteFriends";

    private final List<String> mUserIds = new ArrayList<>();

    public DeleteFriendsIQ() {
        super();
        setType(Type.set);
    }

    public void addUserId(String userId) {
        mUserIds.add(userId);
    }

    public void addAllUserId(List<String> userIds) {
        if (userIds != null) {
            mUserIds.addAll(userIds);
        }
    }

    public List<String> getUserIds() {
        return mUserIds;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement(CHILD_ELEMENT);
        for (String userId : mUserIds) {
            xml.halfOpenElement("user").attribute("jid", toUserJid(userId)).closeEmptyElement();
        }
        xml.closeElement(CHILD_ELEMENT);
        return xml;
    }
}
