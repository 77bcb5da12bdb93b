package com.syvitec.sdk.smack.ext.friends.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取好友列表, one page: &lt;getFriends startIndex="0" resultRows="1000"/&gt;.
 * The reply lists the friends as &lt;user jid="..."/&gt; children.
 */
public class GetFriendsListIQ extends FriendIQ {

    public static final String CHILD_ELEMENT = "getFriends";

    private int mStartIndex;
    private int mResultRows = 1000;
    private final List<String> mFriendIdList = new ArrayList<>();

    public GetFriendsListIQ() {
        super();
        setType(Type.get);
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public int getResultRows() {
        return mResultRows;
    }

    public void setResultRows(int resultRows) {
        mResultRows = resultRows;
    }

    /**
     * @return the bare jids of the friends in a reply
     */
    public List<String> getFriendIdList() {
        return mFriendIdList;
    }

    public void addFriendId(String jid) {
        mFriendIdList.add(jid);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement(CHILD_ELEMENT)
                .attribute("startIndex", String.valueOf(mStartIndex))
                .attribute("resultRows", String.valueOf(mResultRows))
                .closeEmptyElement();
        return xml;
    }
}
