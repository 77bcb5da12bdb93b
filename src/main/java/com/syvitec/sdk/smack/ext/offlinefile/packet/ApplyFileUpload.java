/*
 * Builds the request that asks the file service for an upload slot: a set-type IQ whose body is an
 * appFileUpload element holding one file element. The static factories read name, size, digest, id
 * and receiver from a chat message, a VideoParcel or a local File, and they choose the FileType.
 * getIQChildElementBuilder then writes those fields as attributes. The builder writes downloadUrl
 * and uploadOnly, but it does not write uploadUrl or isNeedUpload, which are only stored and read
 * through their accessors. fileType must be set before serialization, because the builder calls
 * getName on it.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.upload.VideoParcel;

import java.io.File;

public class ApplyFileUpload extends OfflineFileIQ {

    /**
     * Kept in this class rather than in the base class's receiver field, because the overridden
     * accessors below point here. The builder emits it as the receiver attribute only when it is
     * non-empty.
     */
    private String receiver;
    private FileType fileType;//files:file 上传类型
    private String fileid;//files:file id
    private String filename;//files:file name
    private long filesize;//files:file size
    private String uploadUrl;// files:file upload url
    private String downloadUrl;// files:file download url
    private String digest;// files:file digest
    private boolean isNeedUpload; //是否需要上传
    /**
     * Always serialized as the uploadOnly attribute, true or false, and false when never set.
     */
    private boolean isUploadOnly; //否是只上传 true 上传 false是发送消息
    /**
     * Written as smallSize only for CHATIMG requests. It stays 0 if never set, so such a request
     * then sends smallSize='0'.
     */
    private long smallImageSize; //小图 大小 非必须


    /**
     * 判断是否是高清图
     */
    private boolean isHighQuality;

    /**
     * 文件接收方
     */
    @Override
    public String getReceiver() {
        return receiver;
    }

    /**
     * 设置文件接收方
     *
     * @param receiver
     */
    @Override
    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * Every instance is a set-type IQ; the addressee is assigned by the base constructor.
     */
    public ApplyFileUpload() {
        setType(Type.set);
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Returns an empty string instead of null, so callers need no null check; the builder still
     * tests the raw field.
     */
    public String getDigest() {
        return (digest == null ? "" : digest);
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public boolean isNeedUpload() {
        return isNeedUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        isNeedUpload = needUpload;
    }

    public boolean isUploadOnly() {
        return isUploadOnly;
    }

    public void setUploadOnly(boolean uploadOnly) {
        isUploadOnly = uploadOnly;
    }

    public long getSmallImageSize() {
        return smallImageSize;
    }

    public void setSmallImageSize(long smallImageSize) {
        this.smallImageSize = smallImageSize;
    }

    /**
     * Chooses FileType by the message's runtime class: FileMessage maps to OFFLIE, ImageMessage to
     * CHATIMG, and VoiceMessage and VideoMessage to TEMP. Only file and image messages supply an
     * id. For every type the receiver is the JID derived from message.getTo(). Any other
     * BaseMessage subclass gets a request with only the receiver set and fileType left null.
     */
    public static ApplyFileUpload createFileUploadUrl(BaseMessage message) {
        ApplyFileUpload fileUpload = new ApplyFileUpload();
        String jid = GzbJid.getJid(message.getTo());
        fileUpload.setReceiver(jid);
        if (message instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) message;
            fileUpload.setFileType(FileType.OFFLIE);
            fileUpload.setFilename(fileMessage.getFileName());
            fileUpload.setFilesize(fileMessage.getFileSize());
            fileUpload.setDigest(fileMessage.getDigest());
            fileUpload.setFileid(fileMessage.getFileId());

        } else if (message instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message;
            fileUpload.setFileType(FileType.CHATIMG);
            fileUpload.setFilename(imageMessage.getName());
            fileUpload.setFilesize(imageMessage.getFileSize());
            fileUpload.setDigest(imageMessage.getDigest());
            fileUpload.setFileid(imageMessage.getImageId());

        } else if (message instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) message;
            fileUpload.setFileType(FileType.TEMP);
            fileUpload.setFilename(voiceMessage.getName());
            fileUpload.setFilesize(voiceMessage.getFileSize());
            fileUpload.setDigest(voiceMessage.getDigest());

        } else if (message instanceof VideoMessage) {
            // For a video this describes the video file itself; createVideoUploadUrl can describe
            // the thumbnail instead.
            VideoMessage videoMessage = (VideoMessage) message;
            fileUpload.setFileType(FileType.TEMP);
            fileUpload.setFilename(videoMessage.getVideoName());
            fileUpload.setFilesize(videoMessage.getVideoSize());
            fileUpload.setDigest(videoMessage.getVideoDigest());

        }
        return fileUpload;
    }

    /**
     * @param message     当前的消息， message包含了视频和缩略图的信息
     * @param isThumbnail 是否为缩略图
     */
    public static ApplyFileUpload createVideoUploadUrl(BaseMessage message, boolean isThumbnail) {
        ApplyFileUpload fileUpload = new ApplyFileUpload();
        String jid = GzbJid.getJid(message.getTo());
        fileUpload.setReceiver(jid);
        if (message instanceof VideoMessage) {
            VideoMessage videoMessage = (VideoMessage) message;
            fileUpload.setFileType(FileType.TEMP);
            fileUpload.setFilename((isThumbnail ? videoMessage.getThumbnailName() : videoMessage.getVideoName()));
            fileUpload.setFilesize((isThumbnail ? videoMessage.getThumbnailSize() : videoMessage.getVideoSize()));
            fileUpload.setDigest((isThumbnail ? videoMessage.getThumbnailDigest() : videoMessage.getVideoDigest()));
        }
        return fileUpload;
    }

    /**
     * @param videoParcel 包含了视频和缩略图的信息
     * @param isThumbnail 是否为缩略图
     */
    public static ApplyFileUpload createVideoUploadUrl(VideoParcel videoParcel, boolean isThumbnail) {
        ApplyFileUpload fileUpload = new ApplyFileUpload();
        String jid = GzbJid.getJid(videoParcel.getGzbId());
        fileUpload.setReceiver(jid);
        fileUpload.setFileType(FileType.TEMP);
        fileUpload.setFilename((isThumbnail ? videoParcel.getThumbnailName() : videoParcel.getVideoName()));
        fileUpload.setFilesize((isThumbnail ? videoParcel.getThumbnailSize() : videoParcel.getVideoSize()));
        fileUpload.setDigest((isThumbnail ? videoParcel.getThumbnailDigest() : videoParcel.getVideoDigest()));
        return fileUpload;
    }



    /**
     * Describes a local avatar file, taking its name and length from the File; file.length() is 0
     * when the file does not exist. The receiver is built from the fixed jeVFS node plus the
     * client's domain rather than from a chat partner. No digest or id is set.
     */
    public static ApplyFileUpload createAvatarUploadUrl(File file) {
        ApplyFileUpload fileUpload = new ApplyFileUpload();
        fileUpload.setFileType(FileType.AVATAR);
        fileUpload.setFilename(file.getName());
        fileUpload.setFilesize(file.length());
        fileUpload.setReceiver("jeVFS@" + GzbIMClient.getInstance().getDomain());
        return fileUpload;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The builder arrives with the jeExtension start tag half-open; this call finishes that
        // tag, and Smack appends the closing jeExtension tag after the method returns.
        xml.rightAngleBracket();
        xml.openElement("appFileUpload");
        xml.halfOpenElement("file");
        xml.attribute("type", fileType.getName());
        xml.attribute("name", filename);
        xml.attribute("size", String.valueOf(filesize));
        if (FileType.CHATIMG.equals(fileType)) {
            xml.attribute("smallSize", String.valueOf(smallImageSize));
        }
        // Optional attributes are left out when their value is null or empty, because
        // TextUtils.isEmpty treats both the same.
        if (!TextUtils.isEmpty(fileid)) {
            xml.attribute("id", fileid);
        }
        if (!TextUtils.isEmpty(downloadUrl)) {
            xml.attribute("url", downloadUrl);
        }
        if (!TextUtils.isEmpty(digest)) {
            xml.attribute("digest", digest);
        }
        if (!TextUtils.isEmpty(receiver)) {
            xml.attribute("receiver", receiver);
        }
        xml.attribute("uploadOnly", String.valueOf(isUploadOnly));
        xml.closeEmptyElement();
        xml.closeElement("appFileUpload");
        return xml;
    }

    /**
     * The names are the wire values written as the type attribute, and fromInt maps the numbers
     * back to constants.
     */
    public enum FileType {

        TEMP("temp", 1),//临时文件
        CHATIMG("chatImg", 2),//聊天图片
        AVATAR("avatar", 3),//头像
        OFFLIE("offline", 4),//文件传输
        CHAROOM("chatroom", 5);//群聊

        private final String name;
        private final int value;

        private FileType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return "FileType{" +
                    "value=" + value +
                    ", name='" + name + '\'' +
                    '}';
        }

        /**
         * Searches all constants in turn for a matching number and returns null when none matches.
         * For example, fromInt(4) gives OFFLIE and fromInt(0) gives null.
         */
        public static FileType fromInt(int value) {
            FileType[] types = values();
            int length = types.length;

            for (int index = 0; index < length; ++index) {
                FileType fileType = types[index];
                if (fileType.getValue() == value) {
                    return fileType;
                }
            }

            return null;
        }
    }

}
