/*
 * Builds a set-type IQ asking the file service for an upload slot for a temporary file, with an
 * applyUploadTempFile element that wraps one file element. The two factories fill type, name, size
 * and MIME type from a local File. getIQChildElementBuilder writes these as attributes and adds
 * digest only when it is non-empty. The builder never writes the other fields, which are only
 * stored and read through their accessors. fileType must be set before serialization, because its
 * getName is called.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import android.text.TextUtils;

import java.io.File;

/**
 * <p>
 * 应用专属于申请临时文件上传
 */

public class ApplyTempFileUpload extends OfflineFileIQ {

    /**
     * Kept here instead of in the base class's receiver field, because the overridden accessors
     * below point to it; the builder never writes it.
     */
    private String receiver;
    private FileType fileType;//files:file 上传类型
    private String fileid;//files:file id
    private String filename;//files:file name
    private long filesize;//files:file size
    private String uploadUrl;// files:file upload url
    private String accessableUrl;// files:file download url
    private String digest;// files:file digest
    private boolean isNeedUpload; //是否需要上传
    private boolean isUploadOnly; //否是只上传 true 上传 false是发送消息
    /**
     * Written unconditionally as the mimeType attribute; both factories set it to a fixed audio or
     * image type.
     */
    private String mimeType;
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
     * Every instance is a set-type IQ addressed by the base constructor.
     */
    public ApplyTempFileUpload() {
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

    public String getAccessableUrl() {
        return accessableUrl;
    }

    public void setAccessableUrl(String accessableUrl) {
        this.accessableUrl = accessableUrl;
    }

    public String getDigest() {
        return digest;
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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    //录音的api
    public static ApplyTempFileUpload createVideoTempFileUploadUrl(File file) {
        ApplyTempFileUpload fileUpload = new ApplyTempFileUpload();
        fileUpload.setFileType(FileType.TEMP);
        fileUpload.setFilename(file.getName());
        fileUpload.setFilesize(file.length());
        fileUpload.setMimeType("audio/amr");
        return fileUpload;
    }

    //录小视频的时候的缩略图
    public static ApplyTempFileUpload createThumbnailTempFileUploadUrl(File thumbnailFile) {
        ApplyTempFileUpload fileUpload = new ApplyTempFileUpload();
        fileUpload.setFileType(FileType.TEMP);
        fileUpload.setFilename(thumbnailFile.getName());
        fileUpload.setFilesize(thumbnailFile.length());
        fileUpload.setMimeType("image/png");
        return fileUpload;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Finishes the half-open jeExtension start tag; Smack adds its closing tag after this
        // method returns.
        xml.rightAngleBracket();
        xml.openElement("applyUploadTempFile ");
        xml.halfOpenElement("file");
        // For example, a 512-byte clip.amr from the recording factory gives a file element with
        // type='temp', name='clip.amr', mimeType='audio/amr', size='512' and no digest.
        xml.attribute("type", fileType.getName());
        xml.attribute("name", filename);
        xml.attribute("mimeType", mimeType);
        xml.attribute("size", String.valueOf(filesize));
        if (!TextUtils.isEmpty(digest)) {
            xml.attribute("digest", digest);
        }
        xml.closeEmptyElement();
        xml.closeElement("applyUploadTempFile");
        return xml;
    }

    /**
     * Has the same names and numbers as the enum in ApplyFileUpload, but it is a separate type, so
     * a value of one cannot be passed where the other is expected.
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
         * Searches all constants in turn and returns null when no number matches. For example,
         * fromInt(1) gives TEMP and fromInt(9) gives null.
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
