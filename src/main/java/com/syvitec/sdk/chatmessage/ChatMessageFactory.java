/*
 * Builds outgoing chat messages and message-state events. Most send methods pass their arguments
 * straight to the matching message class's createForSend. generateSendCustomMessage instead fills
 * in a custom message that the caller supplies. It takes the sender from the IM client's current
 * user and the time from the local clock corrected by the server offset. The three
 * generateProcessedEvent overloads each create a new MsgStateEvent for a peer. They then add
 * nothing more, a list of message ids, or the last message.
 */
package com.syvitec.sdk.chatmessage;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.utils.StringUtils2;

import java.util.List;

public class ChatMessageFactory {

    public static TextMessage generateSendText(String with, String content, GzbConversationType gzbConversationType) {
        return TextMessage.createForSend(with, content, gzbConversationType);
    }

    public static ImageMessage generateSendImage(String with, String filePath, boolean isSendOriginal,GzbConversationType gzbConversationType) {
        return ImageMessage.createForSend(with, filePath, false,gzbConversationType);
    }

    public static VoiceMessage generateSendVoice(String with,String filePath,long duration,GzbConversationType gzbConversationType) {
        return VoiceMessage.createForSend(with,filePath,duration,gzbConversationType);
    }

    public static FunctionMessage generateSendFunction(String with,String phoneNumber,String deviceNumber
    ,String userNumber,String domainNumber,String executorId,String content,GzbConversationType gzbConversationType) {
        return FunctionMessage.createForSend(with,phoneNumber,deviceNumber,userNumber,domainNumber,executorId,content,gzbConversationType);
    }

    public static FileMessage generateSendFile(String with, String filePath,GzbConversationType gzbConversationType) {
        return FileMessage.createForSend(with,filePath,gzbConversationType);
    }

    public static VideoMessage generateSendVideo(String with,String filePath, String thumbPath,GzbConversationType gzbConversationType){
        return VideoMessage.createForSend(with,filePath,thumbPath,gzbConversationType);
    }

    /**
     * This overload sets only the peer, while the two below also add message ids or a last message
     * to the same kind of event.
     */
    public static MsgStateEvent generateProcessedEvent(String with) {
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setWith(with);
        return msgStateEvent;
    }

    public static MsgStateEvent generateProcessedEvent(String with, List<String> messageIdList) {
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setWith(with);
        msgStateEvent.addMessageIds(messageIdList);
        return msgStateEvent;
    }

    public static MsgStateEvent generateProcessedEvent(String with, BaseMessage lastMessage) {
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setWith(with);
        msgStateEvent.setLastMessage(lastMessage);
        return msgStateEvent;
    }

    /**
     * Changes and returns the given instance itself. The caller chooses M and the cast is
     * unchecked, so assigning the result to a subclass the object does not belong to fails with
     * ClassCastException at the call site.
     */
    public static <M extends CustomMessage> M generateSendCustomMessage(CustomMessage customMessage,String with, GzbConversationType type) {
        // The sender gets no conversation type, while the recipient and the chat partner both get
        // the given type.
        customMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
        customMessage.setTo(new GzbId(with, type));
        customMessage.setChatWithId(new GzbId(with, type));
        customMessage.setDirection(BaseMessage.MessageDirection.SEND);
        customMessage.setStatus(BaseMessage.MessageStatus.SENDING);
        customMessage.setUnread(false);
        // This is server-aligned time: a local clock of 1000 ms and an offset of 250 ms give a
        // timestamp of 1250.
        customMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());
        // One UUID serves as both the local id and the stanza id, so the two are equal for
        // messages built here.
        String uuid = StringUtils2.generateUuid();
        customMessage.setId(uuid);
        customMessage.setStanzaId(uuid);
        return (M) customMessage;
    }

    public static EmoticonMessage generateSendEmoticon(
            String with,
            String serverId,
            String localPath,
            String emoticonType,
            GzbConversationType type) {
        return EmoticonMessage.createForSend(
                with,
                serverId,
                localPath,
                emoticonType,
                type);
    }

    public static RedPacketMessage generateSendRedPacket(String with, String serverId, String greetingText,GzbConversationType type) {
        return RedPacketMessage.createForSend(with,serverId,greetingText,type);
    }
}
