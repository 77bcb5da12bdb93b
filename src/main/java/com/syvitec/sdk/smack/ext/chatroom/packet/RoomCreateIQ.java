/*
 * Builds the set request that creates a chat room. The constructor stores the subject,
 * description, tenement id and invited users' jids, and getIQChildElementBuilder writes them out
 * in that order.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import com.syvitec.utils.StringUtils2;

import java.util.List;

/**
 * 创建讨论组
 */

public class RoomCreateIQ extends RoomIQ {

    protected String subject;
    protected String description;
    protected List<String> inviteUsers;
    protected String tenementId;

    /**
     * Delegates with an empty tenement id, so the tenement element is still written, only with an
     * empty id attribute.
     */
    public RoomCreateIQ(String subject, String description, List<String> inviteUsers) {
        this(subject, description, "", inviteUsers);
    }

    public RoomCreateIQ(String subject, String description, String id, List<String> inviteUsers) {
        setType(Type.set);
        this.subject = subject;
        this.description = description;
        this.tenementId = id;
        this.inviteUsers = inviteUsers;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // For inviteUsers [a, b] the body becomes createChatRoom holding subject, description,
        // tenement, an inviteUsers element with two user children, then applyAdmin.
        xml.rightAngleBracket();
        xml.openElement("createChatRoom");
        // Subject and description pass through StringUtils2.removeControlChars only when written;
        // the stored fields keep the text as given.
        xml.element("subject", StringUtils2.removeControlChars(subject));
        xml.element("description", StringUtils2.removeControlChars(description));
        xml.halfOpenElement("tenement");
        xml.attribute("id", tenementId);
        xml.closeEmptyElement();
        xml.openElement("inviteUsers");
        // The list is read as given: an empty list gives an empty inviteUsers element, and a null
        // list throws NullPointerException here.
        for (String userJid : inviteUsers) {
            xml.halfOpenElement("user");
            xml.attribute("jid", userJid);
            xml.closeEmptyElement();
        }
        xml.closeElement("inviteUsers");
        xml.element("applyAdmin", "true");// 创建者申请成为讨论组管理员
        xml.closeElement("createChatRoom");
        return xml;
    }

}
