/*
 * Chat message of type FUNCTION that carries a title, description, link, picture link and file
 * name. createForSend builds an outgoing, already-read message for a user or conversation.
 * createForRecv fills in addressing, direction and read state on a message already parsed from an
 * XMPP stanza. toStanza builds nothing.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class FunctionMessage extends BaseMessage {

    /**
     * Fields start as empty strings, so getters return "" rather than null unless a setter is
     * given null; createForSend never sets functionId.
     */
    String functionId = "";
    String functionName = "";

    String title = "";
    String desc = "";
    String url = "";
    String picUrl = "";
    String fileName = "";


    public FunctionMessage() {
        super(MessageType.FUNCTION);
    }


    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFuctionName() {
        return functionName;
    }

    public void setFuctionName(String name) {
        this.functionName = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    @Override
    public Stanza toStanza() {
        return null;
    }


    public static FunctionMessage createForSend(String toId, String fileName, String desc, String title, String functionName, String url, String picUrl, GzbConversationType conversationType) {
        FunctionMessage message = new FunctionMessage();
        message.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        message.setTo(new GzbId(toId, conversationType));
        message.setChatWithId(new GzbId(toId, conversationType));
        message.setDirection(BaseMessage.MessageDirection.SEND);
        message.setUnread(false);
        // The timestamp is local time corrected by the server offset; for example, local 1,000,000
        // ms with an offset of 2,500 gives 1,002,500.
        message.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());
        // One UUID serves as both the local id and the stanza id.
        String uuid = StringUtils2.generateUuid();
        message.setId(uuid);
        message.setStanzaId(uuid);

        message.setDesc(desc);
        message.setUrl(url);
        message.setPicUrl(picUrl);
        message.setTitle(title);
        message.setFuctionName(functionName);
        message.setFileName(fileName);
        return message;
    }


    /**
     * baseMessage must already be a FunctionMessage parsed from the stanza, otherwise an
     * IllegalArgumentException is thrown; that same object is modified and returned.
     */
    public static FunctionMessage createForRecv(Message stanza, BaseMessage baseMessage) {

        if (!(baseMessage instanceof FunctionMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof FunctionMessage");
        }

        // From and to are reduced to bare JID strings, dropping any resource.
        String from = stanza.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = stanza.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        FunctionMessage message = (FunctionMessage) baseMessage;

        message.setStanzaId(stanza.getStanzaId());
        message.setFrom(new GzbId(from));
        message.setTo(new GzbId(to));
        GzbId chatWithId;
        // For a sync message the peer is the recipient, and the message counts as sent and read;
        // otherwise the peer is the sender, and the message is received and unread.
        if (!message.isSync()) {
            chatWithId = new GzbId(from);
        } else {
            chatWithId = new GzbId(to);
        }

        message.setChatWithId(chatWithId);
        message.setDirection(!message.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
        message.setStatus(BaseMessage.MessageStatus.SUCCESS);
        message.setUnread(!message.isSync());
        return message;
    }
}
