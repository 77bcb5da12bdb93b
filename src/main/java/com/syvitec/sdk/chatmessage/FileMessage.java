/*
 * File chat message carrying file identity, local path, download link, digest, progress and two
 * separate status fields, plus factories for the outgoing and incoming cases. createForSend fills
 * what it can from the local file and marks the message SENDING with transfer INIT. createForRecv
 * keeps the sender's metadata but moves the path into the app's file directory. FileStatus maps
 * the text form of a file state to the enum.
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

public class FileMessage extends BaseMessage {
    String fileId;//字符串，文件id
    String fileName;//字符串，文件名
    long fileSize;//number，文件大小
    String filePath;//文件路径
    String url;//字符串，下载文件链接
    String digest;//字符串，文件摘要
    GzbId receiverId;//接收者ID
    GzbId operatorId;//操作者id
    /**
     * Starts at 0 for a new outgoing file.
     */
    double progress;//数值, 文件操作进度
    FileStatus fileStatus;//枚举，表示文件状态，默认为 active
    /**
     * Transfer state, kept apart from fileStatus; both new outgoing and newly received messages
     * start at INIT.
     */
    TransferStatus transferStatus;

    /**
     * Strings start empty, fileSize and progress at 0, and receiverId and operatorId at null.
     */
    public FileMessage() {
        super(MessageType.FILE);
        fileId = "";
        fileName = "";
        filePath = "";
        url = "";
        digest = "";
        fileStatus = FileStatus.ACTIVE;
        transferStatus = TransferStatus.INIT;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return url;
    }

    public void setFileUrl(String url) {
        this.url = url;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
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

    public void setReceiver(GzbId receiverId) {
        this.receiverId = receiverId;
    }

    public GzbId getOperatorId() {
        return operatorId;
    }

    public void setOperator(GzbId operatorId) {
        this.operatorId = operatorId;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(TransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public Stanza toStanza() {
        return null;
    }

    /**
     * The sender and uploader are the current user, and the conversation is the recipient.
     * File.length reports 0 for a missing path, so the size becomes 0 rather than an error. One
     * UUID is both row id and stanza id, and the timestamp is local time plus the server offset.
     */
    static FileMessage createForSend(String receiverId, String filePath, GzbConversationType receiverType) {
        FileMessage chatMessage = new FileMessage();
        chatMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        chatMessage.setTo(new GzbId(receiverId, receiverType));
        chatMessage.setChatWithId(chatMessage.getTo());
        chatMessage.setDirection(MessageDirection.SEND);
        chatMessage.setUnread(false);
        chatMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());

        String generateUuid = StringUtils2.generateUuid();
        chatMessage.setId(generateUuid);
        chatMessage.setStanzaId(generateUuid);

        File file = new File(filePath);
        chatMessage.setFileName(file.getName());
        chatMessage.setFilePath(filePath);
        chatMessage.setFileSize(file.length());
        chatMessage.setProgress(0);
        chatMessage.setFileStatus(FileStatus.ACTIVE);
        chatMessage.setTransferStatus(TransferStatus.INIT);
        chatMessage.setStatus(MessageStatus.SENDING);
        chatMessage.setUploaderId(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));

        return chatMessage;
    }

    /**
     * 根据收到的消息补全文件消息的接收状态和本地路径
     */
    public static FileMessage createForRecv(Message message, BaseMessage baseMessage) {
        if (!(baseMessage instanceof FileMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof FileMessage");
        }
        FileMessage fileMessage = (FileMessage) baseMessage;
        // Both ids come from the stanza, replacing earlier values; direction is RECEIVE and unread
        // is true whatever the sync flag, unlike EmoticonMessage.
        fileMessage.setId(message.getStanzaId());
        fileMessage.setStanzaId(message.getStanzaId());
        fileMessage.setDirection(MessageDirection.RECEIVE);
        fileMessage.setTransferStatus(TransferStatus.INIT);
        fileMessage.setStatus(MessageStatus.SUCCESS);
        fileMessage.setUnread(true);
        // 此处设置文件存储的本地路径
        File file = new File(PATHConstant.FILE_PATH, new File(fileMessage.getFileName()).getName());
        fileMessage.setFilePath(file.getPath());
        // fileName is rewritten to that same last segment, so name and path stay consistent.
        fileMessage.setFileName(file.getName());
        return fileMessage;
    }

    /**
     * 文件状态
     */
    public enum FileStatus {
        ACTIVE("active"),
        DEAD("dead"),
        RECV("received"),
        REFUSED("refused"),
        IGNORE("ignore");
        private final String value;

        FileStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear search comparing the exact, case-sensitive text; unmatched or null text yields
         * ACTIVE. Example: "received" gives RECV, while "Received" gives ACTIVE.
         */
        public static FileStatus fromString(String value) {
            FileStatus status = ACTIVE;
            for (FileStatus formStatus : FileStatus.values()) {
                if (formStatus.getValue().equals(value)) {
                    status = formStatus;
                    break;
                }
            }
            return status;
        }
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("FileMessage{");
        sb.append("fileId='").append(fileId).append('\'');
        sb.append(", fileName='").append(fileName).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", filePath='").append(filePath).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", digest='").append(digest).append('\'');
        sb.append(", progress=").append(progress);
        sb.append(", receiver='").append(receiverId).append('\'');
        sb.append(", fileStatus=").append(fileStatus);
        sb.append(", transferStatus=").append(transferStatus);
        sb.append('}');
        return sb.toString();
    }
}
