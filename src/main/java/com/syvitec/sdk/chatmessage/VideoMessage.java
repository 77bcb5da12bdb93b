/*
 * Models a video chat message that carries a video file and its thumbnail, each with its own
 * metadata, a VideoStatus and a TransferStatus. createForSend builds an outgoing message from
 * local file paths and reads the name and size from disk. createForRecv takes a VideoMessage
 * already filled from an incoming packet and completes it: it sets the ids from the packet, marks
 * it received, unread and successful, and places the video under VIDEO_PATH. The fields have
 * package access, so classes in this package can read and write them without the accessors.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class VideoMessage extends BaseMessage {
    private static final String TAG = "VideoMessage";
    /**
     * Video metadata starts as empty strings rather than null, so concatenation in toString and
     * emptiness checks such as the one in createForRecv work on a fresh instance.
     */
    String videoId = "";
    String videoName = "";
    long videoSize;
    String videoPath = "";
    String videoUrl = "";
    String videoDigest = "";
    int videoLength;
    double progress;
    GzbId receiverId;
    VideoStatus videoStatus;
    TransferStatus videoTransferStatus;
    String thumbnailId = "";
    String thumbnailName = "";
    long thumbnailSize;
    String thumbnailPath = "";
    String thumbnailUrl = "";
    String thumbnailDigest = "";
    int thumbnailWidth;
    int thumbnailHeight;
    /**
     * The video and the thumbnail each keep their own status pair, so the thumbnail can finish
     * transferring while the video is still in progress.
     */
    VideoStatus thumbnailStatus;
    TransferStatus thumbnailTransferStatus;

    GzbId operatorId;


    /**
     * Maps the lowercase wire strings to statuses; getValue gives the string back for the same
     * constant.
     */
    public enum VideoStatus {
        ACTIVE("active"),
        DEAD("dead"),
        RECV("received"),
        REFUSED("refused"),
        IGNORE("ignore");

        VideoStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        private final String value;

        /**
         * Matching is exact and case-sensitive, and anything unmatched falls back to ACTIVE
         * instead of failing. For example "received" gives RECV, while "Received", an unknown word
         * or null all give ACTIVE, because equals(null) is false.
         */
        public static VideoStatus fromString(String str) {
            for (VideoStatus sta : VideoStatus.values()) {
                if (sta.getValue().equals(str))
                    return sta;
            }
            return VideoStatus.ACTIVE;
        }
    }

    /**
     * Both status pairs start as ACTIVE and INIT, so none of the four status fields is null on a
     * new instance.
     */
    public VideoMessage() {
        super(MessageType.VIDEO);
        videoStatus = VideoStatus.ACTIVE;
        thumbnailStatus = VideoStatus.ACTIVE;
        videoTransferStatus = TransferStatus.INIT;
        thumbnailTransferStatus = TransferStatus.INIT;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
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

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoDigest() {
        return videoDigest;
    }

    public void setVideoDigest(String videoDigest) {
        this.videoDigest = videoDigest;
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

    public long getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(long thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public long getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public long getThumbnailHeight() {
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

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public GzbId getReceiverId() {
        return receiverId;
    }

    /**
     * The receiver and operator setters take names without the Id suffix but write receiverId and
     * operatorId.
     */
    public void setReceiver(GzbId receiver) {
        this.receiverId = receiver;
    }

    public GzbId getOperatorId() {
        return operatorId;
    }

    public void setOperator(GzbId operator) {
        this.operatorId = operator;
    }

    public VideoStatus getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(VideoStatus videoStatus) {
        this.videoStatus = videoStatus;
    }

    public VideoStatus getThumbnailStatus() {
        return thumbnailStatus;
    }

    public void setThumbnailStatus(VideoStatus thumbnailStatus) {
        this.thumbnailStatus = thumbnailStatus;
    }

    public TransferStatus getVideoTransferStatus() {
        return videoTransferStatus;
    }

    public void setVideoTransferStatus(TransferStatus videoTransferStatus) {
        this.videoTransferStatus = videoTransferStatus;
    }

    public TransferStatus getThumbnailTransferStatus() {
        return thumbnailTransferStatus;
    }

    public void setThumbnailTransferStatus(TransferStatus thumbnailTransferStatus) {
        this.thumbnailTransferStatus = thumbnailTransferStatus;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    /**
     * Every field is filled from the current user, the caller's arguments and the local files. The
     * message is created as SENDING with progress 0 and INIT transfer for both files.
     */
    static VideoMessage createForSend(String receiver, String videoPath, String thumbnailPath, GzbConversationType type) {
        VideoMessage videoMessage = new VideoMessage();
        // The sender and the uploader are both built from the current user's JID on GzbIMClient.
        videoMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        videoMessage.setTo(new GzbId(receiver, type));
        // The conversation id is the same GzbId object as the recipient, not a copy.
        videoMessage.setChatWithId(videoMessage.getTo());
        videoMessage.setDirection(MessageDirection.SEND);
        videoMessage.setUnread(false);
        // The timestamp is the local clock corrected by the server offset. For example, a local
        // time of 10000 ms with an offset of -200 stores 9800.
        videoMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());

        // One generated UUID serves as both the message id and the stanza id.
        String id = StringUtils2.generateUuid();
        videoMessage.setId(id);
        videoMessage.setStanzaId(id);

        File videoFile = new File(videoPath);
        videoMessage.setVideoName(videoFile.getName());
        videoMessage.setVideoPath(videoPath);
        // File.length returns 0 for a path that does not exist, so a missing video gives size 0
        // and no exception. A null path makes the File constructor throw NullPointerException.
        videoMessage.setVideoSize(videoFile.length());
        videoMessage.setProgress(0);
        videoMessage.setVideoStatus(VideoStatus.ACTIVE);
        videoMessage.setVideoTransferStatus(TransferStatus.INIT);
        videoMessage.setStatus(MessageStatus.SENDING);
        videoMessage.setUploaderId(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));

        // The thumbnail gets the same initial states as the video, and its name and size are
        // likewise read from the file at thumbnailPath.
        File thumbnailFile = new File(thumbnailPath);
        videoMessage.setThumbnailStatus(VideoStatus.ACTIVE);
        videoMessage.setThumbnailTransferStatus(TransferStatus.INIT);
        videoMessage.setThumbnailName(thumbnailFile.getName());
        videoMessage.setThumbnailPath(thumbnailPath);
        videoMessage.setThumbnailSize(thumbnailFile.length());

        return videoMessage;
    }

    /**
     * The message passed in must already be a VideoMessage, usually parsed from the packet's
     * content, and anything else throws IllegalArgumentException. The same object is updated in
     * place and returned. From, to and the thumbnail path are not set here.
     */
    public static VideoMessage createForRecv(Message packet, BaseMessage msg) {
        if (!(msg instanceof VideoMessage)) {
                throw new IllegalArgumentException("baseMessage not instanceof FileMessage");
        }
        VideoMessage videoMessage = (VideoMessage) msg;
        videoMessage.setId(packet.getStanzaId());
        videoMessage.setStanzaId(packet.getStanzaId());
        videoMessage.setDirection(MessageDirection.RECEIVE);
        // Status is SUCCESS because the message itself has arrived, while the video transfer is
        // reset to INIT because the file has not been downloaded yet.
        videoMessage.setVideoTransferStatus(TransferStatus.INIT);
        videoMessage.setStatus(MessageStatus.SUCCESS);
        videoMessage.setUnread(true);

        // Only the last path segment of the received name is kept, so a name with directories
        // cannot place the file outside VIDEO_PATH; for example "a/b/clip.mp4" becomes
        // VIDEO_PATH/clip.mp4. The shortvideo item carries no name: the file is then named from the
        // video id, as downloadVideo names it.
        String name = videoMessage.getVideoName() == null || videoMessage.getVideoName().isEmpty()
                ? videoMessage.getVideoId() + ".mp4" : videoMessage.getVideoName();
        File videoFile = new File(PATHConstant.VIDEO_PATH, new File(name).getName());
        videoMessage.setVideoPath(videoFile.getPath());
        // The stored name is replaced by the sanitized one, so the video name always matches the
        // last segment of videoPath.
        videoMessage.setVideoName(videoFile.getName());
        videoMessage.setVideoLength(videoMessage.getVideoLength());
        videoMessage.setVideoUrl(videoMessage.getVideoUrl());
        videoMessage.setThumbnailUrl(videoMessage.getThumbnailUrl());
        return videoMessage;
    }


    @Override
    public String toString() {
        // The text starts with BaseMessage's toString and then adds this class's video and
        // thumbnail fields.
        return super.toString() + "VideoMessage{" +
                "videoId='" + videoId + '\'' +
                ", videoName='" + videoName + '\'' +
                ", videoSize=" + videoSize +
                ", videoPath='" + videoPath + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoDigest='" + videoDigest + '\'' +
                ", videoLength='" + videoLength + '\'' +
                ", progress=" + progress +
                ", receiver='" + receiverId + '\'' +
                ", videoStatus=" + videoStatus +
                ", transferStatus=" + videoTransferStatus +
                ", thumbnailId='" + thumbnailId + '\'' +
                ", thumbnailName='" + thumbnailName + '\'' +
                ", thumbnailSize=" + thumbnailSize +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", thumbnailDigest='" + thumbnailDigest + '\'' +
                ", thumbnailWidth=" + thumbnailWidth +
                ", thumbnailHeight='" + thumbnailHeight + '\'' +
                ", thumbnailStatus=" + thumbnailStatus +
                ", thumbnailStatus=" + thumbnailStatus +
                '}';
    }
}
