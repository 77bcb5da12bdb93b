package com.syvitec.sdk.utils.upload;

import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.gzbId.GzbId;

/**
 * A recorded video and its thumbnail on their way to the server, outside any chat message.
 * UploadVideoUtils fills in ids, URLs, digests and statuses as the upload goes on and posts the
 * parcel on the EventBus when it ends; isFailed(), getErrorCode() and getMessage() then tell
 * whether it worked. Both transfer statuses start as INIT.
 */
public class VideoParcel {

    private GzbId gzbId;
    private String videoPath;
    private String videoName;
    private long videoSize;
    private int videoLength;
    private String videoDigest;
    private String videoId;
    private String videoUrl;
    private String videoFileId;
    private TransferStatus videoTransferStatus = TransferStatus.INIT;
    private String thumbnailPath;
    private String thumbnailName;
    private long thumbnailSize;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private String thumbnailDigest;
    private String thumbnailId;
    private String thumbnailUrl;
    private String thumbnailFileId;
    private TransferStatus thumbnailTransferStatus = TransferStatus.INIT;
    private boolean failed;
    private int errorCode;
    private String message;

    /**
     * Owner of the upload; its jid is sent as the receiver.
     */
    public GzbId getGzbId() {
        return gzbId;
    }

    public void setGzbId(GzbId gzbId) {
        this.gzbId = gzbId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    /**
     * Length in seconds.
     */
    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public String getVideoDigest() {
        return videoDigest;
    }

    public void setVideoDigest(String videoDigest) {
        this.videoDigest = videoDigest;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Server file id reported by the HTTP upload.
     */
    public String getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public TransferStatus getVideoTransferStatus() {
        return videoTransferStatus;
    }

    public void setVideoTransferStatus(TransferStatus videoTransferStatus) {
        this.videoTransferStatus = videoTransferStatus;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    public long getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(long thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    public String getThumbnailDigest() {
        return thumbnailDigest;
    }

    public void setThumbnailDigest(String thumbnailDigest) {
        this.thumbnailDigest = thumbnailDigest;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailFileId() {
        return thumbnailFileId;
    }

    public void setThumbnailFileId(String thumbnailFileId) {
        this.thumbnailFileId = thumbnailFileId;
    }

    public TransferStatus getThumbnailTransferStatus() {
        return thumbnailTransferStatus;
    }

    public void setThumbnailTransferStatus(TransferStatus thumbnailTransferStatus) {
        this.thumbnailTransferStatus = thumbnailTransferStatus;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
