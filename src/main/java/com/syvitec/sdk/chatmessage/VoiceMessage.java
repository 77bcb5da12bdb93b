/*
 * Models a voice chat message: a recorded audio file with its duration, size, local path, upload
 * or download progress and playback state. createForSend builds an outgoing message from a
 * recorded file. createForRecv completes a VoiceMessage parsed from a packet, choosing the
 * direction from the sync flag and setting a local path under VOICE_PATH. Playback is tracked by
 * both a PlayStatus and a separate isPlay flag, and neither setter updates the other.
 */
package com.syvitec.sdk.chatmessage;

import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;

import java.io.File;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class VoiceMessage extends BaseMessage {
    String name = "";
    String voiceId = "";
    long length;
    long fileSize;
    String voiceUrl = "";
    String filePath = "";
    String digest = "";
    double progress;
    TransferStatus transferStatus;
    boolean isPlay;
    /**
     * A new instance starts with STOPED here and INIT transfer status, so neither is null.
     */
    private PlayStatus mPlayStatus;

    public VoiceMessage() {
        super(MessageType.VOICE);
        transferStatus = TransferStatus.INIT;
        mPlayStatus = PlayStatus.STOPED;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public PlayStatus getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayStatus(PlayStatus playStatus) {
        mPlayStatus = playStatus;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    /**
     * The message is created as SENDING with progress 0. The voice length is stored as the caller
     * gives it, while the file size and name come from the file on disk; a missing file gives size
     * 0.
     */
    static VoiceMessage createForSend(String receiver, String voiceFilePath, long voiceLength, GzbConversationType type) {
        VoiceMessage voiceMessage = new VoiceMessage();
        voiceMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        voiceMessage.setTo(new GzbId(receiver, type));
        // The conversation id is a new GzbId built from the same arguments as the recipient, not
        // the same object.
        voiceMessage.setChatWithId(new GzbId(receiver, type));
        voiceMessage.setDirection(MessageDirection.SEND);
        voiceMessage.setUnread(false);
        voiceMessage.setLength(voiceLength);
        voiceMessage.setFilePath(voiceFilePath);
        // The timestamp is the local clock plus the server offset from GzbIMClient, as in the
        // video factory.
        voiceMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());

        String id = StringUtils2.generateUuid();
        voiceMessage.setId(id);
        voiceMessage.setStanzaId(id);

        voiceMessage.setStatus(MessageStatus.SENDING);
        voiceMessage.setTransferStatus(TransferStatus.INIT);
        voiceMessage.setProgress(0);

        File voiceFile = new File(voiceFilePath);
        voiceMessage.setFileSize(voiceFile.length());
        voiceMessage.setName(voiceFile.getName());
        return voiceMessage;
    }

    /**
     * The message passed in must already be a VoiceMessage, otherwise IllegalArgumentException is
     * thrown, and its isSync flag must already be set because it decides the direction. Only the
     * stanza id is taken from the packet; the message id is left as it was parsed.
     */
    static VoiceMessage createForRecv(Message packet, BaseMessage msg) {
        if (!(msg instanceof VoiceMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof VoiceMessage");
        }
        // From and to are reduced to bare JID strings, so any resource part of the address is
        // dropped before the ids are built.
        final String from = packet.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        final String to = packet.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        VoiceMessage message = (VoiceMessage) msg;
        message.setStanzaId(packet.getStanzaId());
        message.setFrom(new GzbId(from));
        message.setTo(new GzbId(to));
        // With isSync true, the conversation partner is the recipient, the direction is SEND and
        // the message is not unread. Otherwise the partner is the sender, the direction is RECEIVE
        // and the message is unread.
        message.setChatWithId(!message.isSync() ? new GzbId(from) : new GzbId(to));
        message.setDirection(!message.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        message.setStatus(MessageStatus.SUCCESS);
        message.setUnread(!message.isSync());

        File file;
        // Only the last path segment of the name is used, so "x/y/a.amr" is stored as
        // VOICE_PATH/a.amr. The name field itself is not rewritten.
        String fileName = TextUtils.isEmpty(message.getName()) ? "" : new File(message.getName()).getName();
        if (!TextUtils.isEmpty(fileName)) {
            file = new File(PATHConstant.VOICE_PATH, fileName);
        } else {
            // A message with no name gets a file named from the current time in milliseconds, for
            // example 12345.amr.
            file = new File(PATHConstant.VOICE_PATH, new Date().getTime() + ".amr");
        }
        message.setFilePath(file.getPath());
        return message;
    }

    public enum PlayStatus {
        ERROR(-1),
        PLAYING(0),
        STOPED(1);

        PlayStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;

        /**
         * Lookup is by the numeric value: -1 gives ERROR, 0 gives PLAYING and 1 gives STOPED. Any
         * other number returns null rather than a default, so callers must check for null.
         */
        public static PlayStatus fromInt(int i) {
            for (PlayStatus s : PlayStatus.values()) {
                if (s.getValue() == i)
                    return s;
            }
            return null;
        }
    }
}
