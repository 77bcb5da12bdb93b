package com.syvitec.sdk.smack.ext.friends.packet;

/**
 * A friend request about one other user: &lt;ELEMENT&gt;&lt;user jid="..."/&gt;&lt;/ELEMENT&gt;.
 */
public abstract class UserFriendIQ extends FriendIQ {

    private String mUserId;

    protected UserFriendIQ() {
        super();
        setType(Type.set);
    }

    /**
     * @return the child element name of the request
     */
    protected abstract String getRequestElementName();

    public String getUserId() {
        return mUserId;
    }

    /**
     * @param userId a user id or jid
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement(getRequestElementName());
        if (mUserId != null) {
            xml.halfOpenElement("user").attribute("jid", toUserJid(mUserId)).closeEmptyElement();
        }
        xml.closeElement(getRequestElementName());
        return xml;
    }
}
