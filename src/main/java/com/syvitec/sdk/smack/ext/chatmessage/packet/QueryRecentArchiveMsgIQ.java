/*
 * Builds a get IQ whose child element is one of several archive queries, chosen by the CmdType
 * given to setCmdType. getIQChildElementBuilder writes a different element for RECENT, ALL,
 * SPECIFIC and HISTORY. Each element is filled from this object's fields and from with, startTime,
 * endTime and the message-id list inherited from ArchiveMessageIQ. The object also holds a total
 * count and a list of BaseMessage values added through addBaseMessage.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class QueryRecentArchiveMsgIQ extends ArchiveMessageIQ {
    private int count;
    private String context = "";
    /**
     * Written as inOrOutBound, in the ALL query only.
     */
    private String direction = "both";
    /**
     * Package-visible and null by default. When it is null or LAST, no query element is written
     * and the IQ child stays empty.
     */
    CmdType type;
    private boolean isOnlyMsg;
    private boolean isUnProcessed;
    private List<BaseMessage> mBaseMessages = new ArrayList();
    /**
     * Sent as maxNumber only when non-empty.
     */
    private String maxNumber = "";
    /**
     * The default 0 is sent; a negative value leaves startIndex out of the ALL query.
     */
    private int startIndex = 0;
    private boolean withContent;
    private boolean isIncPullUnRead;

    /**
     * Each constant pairs an element name with an int code.
     */
    public enum CmdType {
        ALL("queryArchive", 1),
        RECENT("queryRecentArchive", 2),
        LAST("queryLastArchives", 3),
        SPECIFIC("queryArchivesById", 4),
        HISTORY("queryHistoryArchive", 5);
        
        private final String name;
        private final int value;

        private CmdType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Linear search over the codes 1 to 5; any other value returns null. For example,
         * fromInt(3) gives LAST and fromInt(6) gives null.
         */
        public static CmdType fromInt(int value) {
            for (CmdType cmdType : values()) {
                if (cmdType.getValue() == value) {
                    return cmdType;
                }
            }
            return null;
        }
    }

    /**
     * Both constructors make this a get IQ.
     */
    public QueryRecentArchiveMsgIQ() {
        setType(IQ.Type.get);
    }

    public QueryRecentArchiveMsgIQ(String fromJid, String toJid) {
        super(fromJid, toJid);
        setType(IQ.Type.get);
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getContext() {
        return this.context;
    }

    /**
     * Stores into count, although the accessor pair is named totalCount.
     */
    public void setTotalCount(int count) {
        this.count = count;
    }

    public int getTotalCount() {
        return this.count;
    }

    public List<BaseMessage> getBaseMessages() {
        return this.mBaseMessages;
    }

    /**
     * Replaces the list reference instead of copying it.
     */
    public void setBaseMessages(List<BaseMessage> baseMessages) {
        this.mBaseMessages = baseMessages;
    }

    public void addBaseMessage(BaseMessage baseMessage) {
        this.mBaseMessages.add(baseMessage);
    }

    public CmdType getCmdType() {
        return this.type;
    }

    public void setCmdType(CmdType type) {
        this.type = type;
    }

    public String getDirection() {
        return this.direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isUnProcessed() {
        return this.isUnProcessed;
    }

    public void setIsUnProcessed(boolean isUnProcessed) {
        this.isUnProcessed = isUnProcessed;
    }

    public boolean isOnlyMsg() {
        return this.isOnlyMsg;
    }

    public void setIsOnlyMsg(boolean isOnlyMsg) {
        this.isOnlyMsg = isOnlyMsg;
    }

    public String getMaxNumber() {
        return this.maxNumber;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public boolean isWithContent() {
        return this.withContent;
    }

    public void setWithContent(boolean withContent) {
        this.withContent = withContent;
    }

    public void setIncPullUnRead(boolean incPullUnRead) {
        this.isIncPullUnRead = incPullUnRead;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Ends the opening tag of the IQ child before the query element is written.
        xml.rightAngleBracket();
        // Example: RECENT with with set and startTime empty writes queryRecentArchive holding with
        // and incrUnRead, where incrUnRead is the text true or false.
        if (getCmdType() == CmdType.RECENT) {
            xml.openElement("queryRecentArchive");
            if (!TextUtils.isEmpty(getWith())) {
                xml.element("with", getWith());
            }
            if (!TextUtils.isEmpty(getStartTime())) {
                xml.element("startTime", getStartTime());
            }
            if (!TextUtils.isEmpty(getContext())) {
                xml.element("queryContext", getContext());
            }
            // Appending a boolean and then an empty string yields "true" or "false".
            StringBuilder sb = new StringBuilder();
            sb.append(this.isIncPullUnRead);
            sb.append("");
            xml.element("incrUnRead", sb.toString());
            xml.closeElement("queryRecentArchive");
        } else if (getCmdType() == CmdType.ALL) {
            xml.openElement("queryArchive");
            if (!TextUtils.isEmpty(getWith())) {
                xml.element("with", getWith());
            }
            if (!TextUtils.isEmpty(getStartTime())) {
                xml.element("startTime", getStartTime());
            }
            if (!TextUtils.isEmpty(getEndTime())) {
                xml.element("endTime", getEndTime());
            }
            StringBuilder isAscText = new StringBuilder();
            isAscText.append(false);
            isAscText.append("");
            // isASC is always sent as false.
            xml.element("isASC", isAscText.toString());
            if (this.startIndex >= 0) {
                xml.element("startIndex", String.valueOf(getStartIndex()));
            }
            if (!TextUtils.isEmpty(getMaxNumber())) {
                xml.element("maxNumber", getMaxNumber());
            }
            // Always written; its value is "both" unless setDirection changed it.
            xml.element("inOrOutBound", getDirection());
            StringBuilder onlyUnProcessedText = new StringBuilder();
            onlyUnProcessedText.append(isUnProcessed());
            onlyUnProcessedText.append("");
            xml.element("onlyUnProcessed", onlyUnProcessedText.toString());
            StringBuilder onlyMsgText = new StringBuilder();
            onlyMsgText.append(isOnlyMsg());
            onlyMsgText.append("");
            xml.element("onlyMsg", onlyMsgText.toString());
            xml.closeElement("queryArchive");
        } else if (getCmdType() == CmdType.SPECIFIC) {
            xml.openElement("queryArchivesById");
            StringBuilder isContentIncludeText = new StringBuilder();
            isContentIncludeText.append(this.withContent);
            isContentIncludeText.append("");
            xml.element("isContentInclude", isContentIncludeText.toString());
            for (String id : this.mMessageIdList) {
                xml.element("messageId", id);
            }
            xml.closeElement("queryArchivesById");
        } else if (getCmdType() == CmdType.HISTORY) {
            xml.openElement("queryHistoryArchive");
            if (!TextUtils.isEmpty(getContext())) {
                xml.element("queryContext", getContext());
            }
            if (!TextUtils.isEmpty(getWith())) {
                xml.element("with", getWith());
            }
            xml.closeElement("queryHistoryArchive");
        }
        return xml;
    }
}
