/*
 * Models a multi-article chat message of type MULTI_CONTENT that carries a sender id, a sender
 * name and a list of articles, and can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must stay in step: the constructor reads the fields in
 * exactly the order they were written, after the base class fields. createForRecv fills an already
 * parsed instance with routing, direction and read state taken from the XMPP stanza.
 */
package com.syvitec.sdk.chatmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.gzbId.GzbId;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 多图文消息
 */
public class MultiContentMessage extends BaseMessage {


    private String senderId;
	private String senderName;
    /**
     * Null until setArticles or addArticle is called, so getArticles can return null.
     */
    private List<Article> articles;

    public MultiContentMessage() {
        super(MessageType.MULTI_CONTENT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The subclass fields follow the base class fields. The Parcel constructor reads stanzaId,
        // senderId, senderName and articles in this same order, so any change here must be
        // mirrored there.
        super.writeToParcel(dest, flags);
        dest.writeString(stanzaId);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeTypedList(articles);
    }

    protected MultiContentMessage(Parcel in) {
        super(in);
        stanzaId = in.readString();
        senderId = in.readString();
        senderName = in.readString();
        articles = in.createTypedArrayList(Article.CREATOR);
    }

    public static final Parcelable.Creator<MultiContentMessage> CREATOR = new Parcelable.Creator<MultiContentMessage>() {
        @Override
        public MultiContentMessage createFromParcel(Parcel source) {
            return new MultiContentMessage(source);
        }

        @Override
        public MultiContentMessage[] newArray(int size) {
            return new MultiContentMessage[size];
        }
    };

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public void addArticle(Article article) {
        if (this.articles == null) {
            this.articles = new ArrayList<>();
        }
        this.articles.add(article);
    }

    /**
     * Changes and returns the instance passed in. isSync must already be set, because it decides
     * the orientation. False gives an incoming, unread message whose chat partner is the sender.
     * True gives a read SEND message whose chat partner is the recipient.
     */
    public static MultiContentMessage createForRecv(Message message, MultiContentMessage fileMessage) {
        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        fileMessage.setStanzaId(message.getStanzaId());
        fileMessage.setId(message.getStanzaId());
		fileMessage.setFrom(new GzbId(from));
        fileMessage.setTo(new GzbId(to));
        fileMessage.setChatWithId(!fileMessage.isSync() ? new GzbId(from) : new GzbId(to));
		fileMessage.setDirection(!fileMessage.isSync()? MessageDirection.RECEIVE:MessageDirection.SEND);
        fileMessage.setStatus(MessageStatus.SUCCESS);
		fileMessage.setUnread(!fileMessage.isSync());
        fileMessage.setArticles(fileMessage.getArticles());

        return fileMessage;
    }
}
