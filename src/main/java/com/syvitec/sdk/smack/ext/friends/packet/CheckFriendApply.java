package com.syvitec.sdk.smack.ext.friends.packet;

import com.syvitec.sdk.friends.FriendApplyMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Friend applications this user has looked at. Sent in a message to the jeprivatecontact service,
 * which passes it on to the user's other clients, where it arrives as a push so they mark the same
 * applications read:
 * <pre>
 * &lt;jeEvent xmlns="je:eim:friend"&gt;&lt;checkFriendApply&gt;
 *   &lt;apply from="applicant@D" to="me@D"/&gt;...
 * &lt;/checkFriendApply&gt;&lt;/jeEvent&gt;
 * </pre>
 */
public class CheckFriendApply extends FriendEvent {

    public static final String CHILD_ELEMENT = "checkFriendApply";

    private final List<FriendApplyMessage> mFriendApplyList = new ArrayList<>();

    public void addFriendApply(FriendApplyMessage message) {
        mFriendApplyList.add(message);
    }

    public void addFriendApplyList(List<FriendApplyMessage> messages) {
        if (messages != null) {
            mFriendApplyList.addAll(messages);
        }
    }

    public List<FriendApplyMessage> getFriendApplyList() {
        return mFriendApplyList;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.openElement(CHILD_ELEMENT);
        for (FriendApplyMessage message : mFriendApplyList) {
            xml.halfOpenElement("apply");
            xml.optAttribute("from", message.getFrom());
            xml.optAttribute("to", message.getTo());
            xml.closeEmptyElement();
        }
        xml.closeElement(CHILD_ELEMENT);
        xml.closeElement(this);
        return xml;
    }
}
