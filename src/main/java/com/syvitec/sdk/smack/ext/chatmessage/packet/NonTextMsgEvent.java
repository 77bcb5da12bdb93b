/*
 * Holds the attributes of an image or voice message as an extension element: source URL, file and
 * voice lengths, image dimensions and a quality flag, plus one related BaseMessage or a list of
 * them. Values move only through getters and setters. toXML returns an empty string, so none of
 * these fields appear in serialized output.
 */
package com.syvitec.sdk.smack.ext.chatmessage.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class NonTextMsgEvent implements ExtensionElement {
    /**
     * Values for mimeType; the field holds 0 until setMimeType is called.
     */
    public static final int MIME_IMAGE = 1;
    public static final int MIME_VOICE = 2;
    private long fileLength;
    private String id;
    private int imageHeight;
    private int imageWidth;
    private boolean isHighQuality;
    private BaseMessage mBaseMessage;
    /**
     * Starts empty. setBaseMessageList replaces the reference without copying, so passing null
     * leaves getBaseMessageList returning null.
     */
    private List<BaseMessage> mBaseMessageList = new ArrayList();
    private int mimeType;
    private String name;
    /**
     * srcUrl defaults to an empty string, while id and name default to null.
     */
    private String srcUrl = "";
    private long voiceLength;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public String getSrcUrl() {
        return this.srcUrl;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public long getVoiceLength() {
        return this.voiceLength;
    }

    public void setVoiceLength(long voiceLength) {
        this.voiceLength = voiceLength;
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isHighQuality() {
        return this.isHighQuality;
    }

    public void setHighQuality(boolean isHighQuality) {
        this.isHighQuality = isHighQuality;
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return this.imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public BaseMessage getBaseMessage() {
        return this.mBaseMessage;
    }

    public void setBaseMessage(BaseMessage baseMessage) {
        this.mBaseMessage = baseMessage;
    }

    public List<BaseMessage> getBaseMessageList() {
        return this.mBaseMessageList;
    }

    public void setBaseMessageList(List<BaseMessage> baseMessageList) {
        this.mBaseMessageList = baseMessageList;
    }

    @Override
    public String getNamespace() {
        return "non-textmessage-temp:x:non-textmessage";
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public CharSequence toXML() {
        // Serializes to an empty string, so this element adds no XML to a stanza.
        return "";
    }
}
