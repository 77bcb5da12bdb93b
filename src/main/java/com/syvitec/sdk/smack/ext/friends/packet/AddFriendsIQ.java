package com.syvitec.sdk.smack.ext.friends.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友: applies to users given by id/jid or by mobile number.
 * <pre>
 * &lt;addFriends returnDetail="true"&gt;&lt;user jid="..."/&gt;&lt;mobile&gt;...&lt;/mobile&gt;&lt;/addFriends&gt;
 * </pre>
 * With returnDetail the reply lists one &lt;user jid="..." isDone="true|false"/&gt; per user;
 * isDone is false when the application was not allowed.
 */
public class AddFriendsIQ extends FriendIQ {

    public static final String CHILD_ELEMENT = "addFriends";

    private List<String> mUserIdList = new ArrayList<>();
    private List<String> mUserMobiles = new ArrayList<>();
    private boolean mReturnDetail;
    private final List<AddFriendResult> mResultList = new ArrayList<>();

    public AddFriendsIQ() {
        super();
        setType(Type.set);
    }

    public void setUserIdList(List<String> userIdList) {
        mUserIdList = userIdList == null ? new ArrayList<String>() : userIdList;
    }

    public List<String> getUserIdList() {
        return mUserIdList;
    }

    public void setUserMobiles(List<String> mobiles) {
        mUserMobiles = mobiles == null ? new ArrayList<String>() : mobiles;
    }

    public List<String> getUserMobiles() {
        return mUserMobiles;
    }

    public void setReturnDetail(boolean returnDetail) {
        mReturnDetail = returnDetail;
    }

    public boolean isReturnDetail() {
        return mReturnDetail;
    }

    /**
     * @return the per-user results of a reply, empty for a request
     */
    public List<AddFriendResult> getResultList() {
        return mResultList;
    }

    public void addResult(AddFriendResult result) {
        mResultList.add(result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement(CHILD_ELEMENT);
        if (mReturnDetail) {
            xml.attribute("returnDetail", "true");
        }
        xml.rightAngleBracket();
        for (String userId : mUserIdList) {
            xml.halfOpenElement("user").attribute("jid", toUserJid(userId)).closeEmptyElement();
        }
        for (String mobile : mUserMobiles) {
            xml.element("mobile", mobile);
        }
        xml.closeElement(CHILD_ELEMENT);
        return xml;
    }

    /**
     * Outcome of the application to one user.
     */
    public static class AddFriendResult {
        private final String mUserId;
        private final boolean mDone;

        public AddFriendResult(String userId, boolean done) {
            mUserId = userId;
            mDone = done;
        }

        /**
         * @return the jid of the user applied to
         */
        public String getUserId() {
            return mUserId;
        }

        public boolean isDone() {
            return mDone;
        }
    }
}
