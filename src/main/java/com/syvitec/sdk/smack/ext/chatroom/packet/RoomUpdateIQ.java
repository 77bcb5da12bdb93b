/*
 * Builds a set-type IQ that asks the server to update one chat room. The constructor fixes the
 * type and room id, the setters fill optional fields, and the child-element builder writes only
 * the fields that are set, nested inside updateChatRoom and chatRoom. Fields left null are left
 * out of the request.
 */
package com.syvitec.sdk.smack.ext.chatroom.packet;

import android.text.TextUtils;

import com.syvitec.utils.StringUtils2;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class RoomUpdateIQ extends RoomIQ
{
    private String subject = null;

    private String desc = null;
    private String roomId;
    private List<String> inviteUsers;
    private List<String> removeUsers;
    /**
     * The three privilege flags are plain strings written as given; a null or empty value leaves
     * the flag out of the request.
     */
    private String isMemberInviteEnabled;
    private String isMemberExitEnabled;
    private String isConfEnabled;
    private String tenementId;

    public RoomUpdateIQ(String roomId)
    {
        // Every instance is a set request, so callers cannot send it as a get.
        this.setType(IQ.Type.set);
        this.roomId = roomId;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public List<String> getInviteUsers()
    {
        return inviteUsers;
    }

    public void setInviteUsers(List<String> inviteUsers)
    {
        this.inviteUsers = inviteUsers;
    }

    public List<String> getRemoveUsers()
    {
        return removeUsers;
    }

    public void setRemoveUsers(List<String> removeUsers)
    {
        this.removeUsers = removeUsers;
    }

    public String getIsMemberInviteEnabled()
    {
        return isMemberInviteEnabled;
    }

    public void setIsMemberInviteEnabled(String isMemberInviteEnabled)
    {
        this.isMemberInviteEnabled = isMemberInviteEnabled;
    }

    public String getIsMemberExitEnabled()
    {
        return isMemberExitEnabled;
    }

    public void setIsMemberExitEnabled(String isMemberExitEnabled)
    {
        this.isMemberExitEnabled = isMemberExitEnabled;
    }

    public String getIsConfEnabled()
    {
        return isConfEnabled;
    }

    public void setIsConfEnabled(String isConfEnabled)
    {
        this.isConfEnabled = isConfEnabled;
    }

    public String getTenementId()
    {
        return tenementId;
    }

    public void setTenementId(String tenementId)
    {
        this.tenementId = tenementId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        // Ends the IQ child element's opening tag so the nested elements below can be appended
        // inside it.
        xml.rightAngleBracket();
        xml.openElement("updateChatRoom");
        xml.halfOpenElement("chatRoom");
        xml.attribute("jid", roomId);
        // Closes the chatRoom start tag with its jid attribute so the optional parts below nest
        // inside chatRoom.
        xml.rightAngleBracket();
        // The tenement element is written only when an id was given, as an empty element carrying
        // just that id.
        if (tenementId != null)
        {
            xml.halfOpenElement("tenement");
            xml.attribute("id", tenementId);
            xml.closeEmptyElement();
        }
        if (subject != null || desc != null)
        {
            if (subject != null)
            {
                // Only null is checked here, so an empty subject or description is still sent,
                // after passing through StringUtils2.removeControlChars.
                xml.element("subject", StringUtils2.removeControlChars(subject));
            }
            if (desc != null)
            {
                xml.element("description", StringUtils2.removeControlChars(desc));
            }
        }
        // A null list omits the block, but an empty list still sends an empty inviteUsers element.
        // For example, two ids give two user elements, each carrying a jid attribute.
        if (inviteUsers != null)
        {
            xml.openElement("inviteUsers");
            for (String user : inviteUsers)
            {
                xml.halfOpenElement("user");
                xml.attribute("jid", user);
                xml.closeEmptyElement();
            }
            xml.closeElement("inviteUsers");
        }
        // Removals follow the same null and empty rules as invites, and both blocks can appear in
        // one request.
        if (removeUsers != null)
        {
            xml.openElement("removeUsers");
            for (String user : removeUsers)
            {
                xml.halfOpenElement("user");
                xml.attribute("jid", user);
                xml.closeEmptyElement();
            }
            xml.closeElement("removeUsers");
        }
        // A privileges block is written only if at least one flag is non-empty. For example,
        // setting only isConfEnabled to "true" yields a block holding a single isCreateConfEnabled
        // element.
        if (!TextUtils.isEmpty(isMemberInviteEnabled) || !TextUtils.isEmpty(isMemberExitEnabled) || !TextUtils.isEmpty(isConfEnabled))
        {
            xml.openElement("privileges");
            if (!TextUtils.isEmpty(isMemberInviteEnabled))
            {
                xml.element("isMemberInviteEnabled", isMemberInviteEnabled);
            }
            if (!TextUtils.isEmpty(isMemberExitEnabled))
            {
                xml.element("isMemberExitEnabled", isMemberExitEnabled);
            }
            if (!TextUtils.isEmpty(isConfEnabled))
            {
                xml.element("isCreateConfEnabled", isConfEnabled);
            }
            xml.closeElement("privileges");
        }
        // Tags are closed in the reverse order they were opened, chatRoom first and then
        // updateChatRoom.
        xml.closeElement("chatRoom");
        xml.closeElement("updateChatRoom");
        return xml;
    }
}
