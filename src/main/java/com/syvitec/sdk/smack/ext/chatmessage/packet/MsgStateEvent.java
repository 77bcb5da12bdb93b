/*
 * Builds a message-state extension element that reports which chat messages have been processed.
 * Callers fill the fields through the setters and add methods, then Smack calls toXML. toXML picks
 * exactly one child form by a fixed order of precedence: a list of ids for a peer, a peer with its
 * last message, a peer alone, a single message id, or, when none of those apply, the request,
 * resend and recent-list flags. The nested MarkReadMsg holds the read state of one conversation.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MsgStateEvent implements ExtensionElement {
    private static final String TAG = MsgStateEvent.class.getSimpleName();
    /**
     * toXML does not write content, unReadNum or the mark-read list; these values are reached only
     * through their getters.
     */
    private String content = "";
    /**
     * Peer address; a non-empty value selects one of the three peer-based forms in toXML and takes
     * precedence over messageId.
     */
    private String with = "";
    private String messageId = "";
    private boolean isRequest = false;
    private boolean isShowInRecent = true;
    /**
     * Holds -1 until setUnReadNum supplies a count.
     */
    private int unReadNum = -1;
    private List<MarkReadMsg> mMarkReadMsgs = new ArrayList<>();
    /**
     * Filled by addMessageId and addMessageIds. Duplicates are kept, and when the list has at most
     * 100 entries each one is written as its own messageId element.
     */
    private List<String> msgIdList = new ArrayList<>();
    /**
     * toXML reads this only when with is set and msgIdList is empty; its id and timestamp then
     * become attributes.
     */
    private BaseMessage lastMessage = null;
    private boolean isResend = false;

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getWith() {
        return this.with;
    }

    public void setWith(String chatWithJid) {
        this.with = chatWithJid;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void addMessageId(String messageId) {
        this.msgIdList.add(messageId);
    }

    /**
     * Appends every id of msgIds in their order; a null argument makes ArrayList.addAll throw
     * NullPointerException.
     */
    public void addMessageIds(List<String> msgIds) {
        this.msgIdList.addAll(msgIds);
    }

    public void setLastMessage(BaseMessage message) {
        this.lastMessage = message;
    }

    /**
     * Creates the list if it is null, then appends; the same entry may be added more than once.
     */
    public void addMarkRead(MarkReadMsg markReadMsg) {
        if (this.mMarkReadMsgs == null) {
            this.mMarkReadMsgs = new ArrayList<>();
        }
        this.mMarkReadMsgs.add(markReadMsg);
    }

    /**
     * Returns the field's own list, so a caller's changes to it show up in this event.
     */
    public List<MarkReadMsg> getMarkReadMsgs() {
        return this.mMarkReadMsgs;
    }

    public boolean isRequest() {
        return this.isRequest;
    }

    public void setRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }

    public boolean isShowInRecent() {
        return this.isShowInRecent;
    }

    public void setShowInRecent(boolean showInRecent) {
        this.isShowInRecent = showInRecent;
    }

    public int getUnReadNum() {
        return this.unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    @Override
    public String getNamespace() {
        return "http://ejiahe.com/eim/jemessage/state";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

    public boolean isResend() {
        return this.isResend;
    }

    public void setResend(boolean resend) {
        this.isResend = resend;
    }

    @Override
    public CharSequence toXML() {
        // Opens the root element with its namespace. Each branch below writes one child form, and
        // the root is closed once at the end.
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngleBracket();
        // Branches are tried in order, so an id list wins over lastMessage, and any non-empty with
        // wins over messageId and over the flag form.
        if (!TextUtils.isEmpty(this.with) && !this.msgIdList.isEmpty()) {
            // Too many ids: mark the whole conversation as processed instead
            if (this.msgIdList.size() > 100) {
                xml.halfOpenElement("processed");
                xml.attribute("with", this.with);
                xml.closeEmptyElement();
            } else {
                xml.openElement("processed");
                for (String s : this.msgIdList) {
                    xml.element("messageId", s);
                }
                xml.closeElement("processed");
            }
        } else if (!TextUtils.isEmpty(this.with) && this.lastMessage != null) {
            xml.halfOpenElement("processed");
            xml.attribute("with", this.with);
            // This is the only place lastMessage is read. Its id and its timestamp, formatted by
            // DateTimeUtils.formatIsoMillis, go out as attributes of the same empty processed
            // element.
            xml.attribute("lastMsg", this.lastMessage.getId());
            xml.attribute("timestamp", DateTimeUtils.formatIsoMillis(this.lastMessage.getTimestamp()));
            xml.closeEmptyElement();
        } else if (!TextUtils.isEmpty(this.with)) {
            xml.halfOpenElement("processed");
            xml.attribute("with", this.with);
            xml.closeEmptyElement();
        } else if (!TextUtils.isEmpty(this.messageId)) {
            xml.halfOpenElement("processed");
            xml.attribute("messageId", this.messageId);
            xml.closeEmptyElement();
        } else {
            if (this.isRequest) {
                xml.halfOpenElement("request");
                xml.closeEmptyElement();
            }
            if (this.isResend) {
                xml.element("resend",String.valueOf(isResend()));
            }
            xml.openElement("isShowInRecent");
            xml.append(String.valueOf(this.isShowInRecent));
            xml.closeElement("isShowInRecent");
        }
        xml.closeElement(getElementName());
        return xml.toString();
    }

    /**
     * Value holder for one conversation's read state. Each constructor sets only the fields it
     * takes, so type and chatWithJid stay empty strings and unReadNum and timestamp stay 0.
     */
    public static class MarkReadMsg {
        private String id = "";
        private String type = "";
        private int unReadNum = 0;
        private long timestamp = 0;
        private String chatWithJid = "";

        public MarkReadMsg(String id) {
            this.id = id;
        }

        public MarkReadMsg(String id, String type, int unReadNum) {
            this.id = id;
            this.type = type;
            this.unReadNum = unReadNum;
        }

        public MarkReadMsg(String id, int unReadNum) {
            this.id = id;
            this.unReadNum = unReadNum;
        }

        public MarkReadMsg(String id, String type, int unReadNum, long timestamp, String chatWithJid) {
            this.id = id;
            this.type = type;
            this.unReadNum = unReadNum;
            this.timestamp = timestamp;
            this.chatWithJid = chatWithJid;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getUnReadNum() {
            return this.unReadNum;
        }

        public void setUnReadNum(int unReadNum) {
            this.unReadNum = unReadNum;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getChatWithJid() {
            return this.chatWithJid;
        }

        public void setChatWithJid(String chatWithJid) {
            this.chatWithJid = chatWithJid;
        }

        @Override
        public String toString() {
            // Debug text listing all five fields, with the string fields in single quotes.
            final StringBuilder sb = new StringBuilder("MarkReadMsg{");
            sb.append("id='").append(this.id).append('\'');
            sb.append(", type='").append(this.type).append('\'');
            sb.append(", unReadNum=").append(this.unReadNum);
            sb.append(", timestamp=").append(this.timestamp);
            sb.append(", chatWithJid='").append(this.chatWithJid).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
