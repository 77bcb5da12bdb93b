/*
 * Holds an image chat message: its file metadata, local path and remote URL, its transfer progress
 * and state, and a map of extra thumbnail files kept by arbitrary key. createForSend builds an
 * outgoing message from a local file, reading its size and pixel dimensions and giving it a fresh
 * UUID. createForRecv completes an image item parsed from an incoming stanza, setting addresses,
 * direction, status and the unread flag from the item's sync flag. Parceling carries only the URL,
 * file path, id and name.
 */
package com.syvitec.sdk.chatmessage;

import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.BitmapUtils;
import com.syvitec.utils.StringUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ImageMessage extends BaseMessage {
    /**
     * String fields start as empty strings, so their getters return non-null values unless a
     * setter stores null.
     */
    String imageId = "";
    long imageFileSize;
    int imageWidth;
    int imageHeight;
    String name = "";
    String imageUrl = "";
    String filePath = "";
    boolean isHighQuality;
    double progress;
    String digest = "";
    TransferStatus transferStatus = TransferStatus.INIT;

    /**
     * Extra thumbnails keyed by any object; putting an existing key replaces its file, and an
     * unknown key yields null.
     */
    private Map<Object, File> mThumbnailMap = new HashMap<>();

    public ImageMessage() {
        super(MessageType.IMAGE);
    }

    /**
     * Restores imageUrl, filePath, id and name in the order writeToParcel writes them; size,
     * dimensions, digest and transfer state keep their defaults.
     */
    public ImageMessage(Parcel in) {
        super(in);
        imageUrl = in.readString();
        filePath = in.readString();
        id = in.readString();
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public long getFileSize() {
        return imageFileSize;
    }

    public void setFileSize(long imageFileSize) {
        this.imageFileSize = imageFileSize;
    }

    public int getWidth() {
        return imageWidth;
    }

    public void setWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getHeight() {
        return imageHeight;
    }

    public void setHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        // A null digest is stored as an empty string.
        this.digest = null != digest ? digest : "";
    }

    public boolean isHighQuality() {
        return isHighQuality;
    }

    public void setHighQuality(boolean highQuality) {
        isHighQuality = highQuality;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(TransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void putExtraThumbnail(Object key, File file) {
        mThumbnailMap.put(key, file);
    }

    public File getExtraThumbnail(Object key) {
        return mThumbnailMap.get(key);
    }

    public Stanza toStanza() {
        return null;
    }

    /**
     * Builds an outgoing image that is already marked read, SENDING, INIT and at progress 0, with
     * the recipient as chat partner. Its timestamp is the device clock plus the server time
     * offset.
     */
    static ImageMessage createForSend(String toJid, String filePath, boolean isHighQuality, GzbConversationType conversationType) {
        ImageMessage message = new ImageMessage();
        String fromJid = GzbIMClient.getInstance().getCurrentUserJid();
        message.setFrom(new GzbId(fromJid));
        message.setTo(new GzbId(toJid, conversationType));
        message.setChatWithId(message.getTo());
        message.setDirection(MessageDirection.SEND);
        message.setUnread(false);
        message.setHighQuality(isHighQuality);
        message.setFilePath(filePath);

        long timestamp = System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset();
        message.setTimestamp(timestamp);
        // The same UUID becomes both the local id and the stanza id.
        String uuid = StringUtils2.generateUuid();
        message.setId(uuid);
        message.setStanzaId(uuid);

        // Width and height come from the bitmap options for the file, and the size comes from
        // File.length, which is 0 for a missing file.
        BitmapFactory.Options options = BitmapUtils.getImageOptions(message.getFilePath());
        File sendFile = new File(filePath);
        message.setWidth(options.outWidth);
        message.setHeight(options.outHeight);
        message.setFileSize(sendFile.length());

        message.setName(sendFile.getName());
        message.setTransferStatus(TransferStatus.INIT);
        message.setStatus(MessageStatus.SENDING);
        message.setProgress(0);
        return message;
    }

    /**
     * Throws IllegalArgumentException for anything but an ImageMessage, then updates and returns
     * that same object rather than a copy. The addresses become bare JIDs, the status becomes
     * SUCCESS, and the direction and unread flag follow isSync.
     */
    static ImageMessage createForRecv(Message message, BaseMessage baseMessage) {
        if (!(baseMessage instanceof ImageMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof ImageMessage");
        }

        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();

        ImageMessage imageMessage = (ImageMessage) baseMessage;
        imageMessage.setStanzaId(message.getStanzaId());
        imageMessage.setFrom(new GzbId(from));
        imageMessage.setTo(new GzbId(to));
        // isSync picks the partner: an item from peer P to the user chats with P through from, and
        // a synced item the user sent to P chats with P through to.
        imageMessage.setChatWithId(!imageMessage.isSync() ?
                new GzbId(from) : new GzbId(to));

        imageMessage.setDirection(!imageMessage.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        imageMessage.setStatus(MessageStatus.SUCCESS);
        imageMessage.setUnread(!imageMessage.isSync());

        // TextUtils.isEmpty covers both null and empty, so after this step the name is never
        // empty; a missing one becomes a random UUID.
        String name = TextUtils.isEmpty(imageMessage.getName()) ? StringUtils2.generateUuid() : imageMessage.getName();
        imageMessage.setName(name);
        return imageMessage;
    }

    /**
     * Recreates messages through the Parcel constructor.
     */
    public static final Parcelable.Creator<ImageMessage> CREATOR = new Parcelable.Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel source) {
            return new ImageMessage(source);
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four strings are written, in the order the Parcel constructor reads them
        // back.
        dest.writeString(imageUrl);
        dest.writeString(filePath);
        dest.writeString(id);
        dest.writeString(name);
    }
}
