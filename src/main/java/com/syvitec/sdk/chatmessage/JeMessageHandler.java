/*
 * Handles archive events from the jemessage extension and applies them to the local message store.
 * There are three kinds of event. A sync event inserts messages the user sent from another client.
 * A cancel event removes the recalled message and puts a notify message in its place, whose text
 * names the sender. A delete event only removes the messages and their file transfers. The two
 * private helpers find the sender for the recall text, and all work happens in onReceiveMessage.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.TextMessageHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CancelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.DelArchiveMessageEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.UserSendMsgSyncEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class JeMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "JeMessageHandler";
    /**
     * Passed to every BaseMessageHelper insert and delete; it stays null when the no-argument
     * constructor is used.
     */
    private Context mContext;

    public JeMessageHandler() {

    }

    public JeMessageHandler(Context context) {
        mContext = context;
    }

    /**
     * For a message that came through a room, the from address contains "jeconference" and names
     * the room, so the real sender is taken from senderId; otherwise the from address is the
     * sender. Any exception is logged and the empty string is returned.
     */
    private String getSenderJid(BaseMessage baseMessage) {
        String senderJid = "";
        try {
            senderJid = GzbJid.getJid(baseMessage.getFrom()).contains("jeconference")
                    ? GzbJid.getJid(baseMessage.getSenderId())
                    : GzbJid.getJid(baseMessage.getFrom());
        } catch (Exception e) {
            Logger.e(TAG, "getSenderJid", e);
        }
        return senderJid;
    }

    /**
     * Reads the sender's nickname from the vcard table, and skips the lookup when no sender jid
     * could be resolved, returning the empty string.
     */
    private String getSenderName(BaseMessage baseMessage) {
        String senderJid = getSenderJid(baseMessage);
        String userName = "";
        if (!TextUtils.isEmpty(senderJid)) {
            userName = VcardHelper.getNickName(senderJid);
        }
        return userName;
    }

    @Override
    public void onReceiveMessage(Message packet) {
        // Reads the "jeEvent" element in the jemessage namespace; when it is absent, null matches
        // none of the instanceof checks below, so the packet is ignored.
        ArchiveMessageEvent archive = (ArchiveMessageEvent) packet.getExtension( "jeEvent", "http://ejiahe.com/eim/jemessage");
        if (archive instanceof UserSendMsgSyncEvent) {
            List<BaseMessage> baseMessageList = ((UserSendMsgSyncEvent) archive).getBaseMessageList();
            // A null or empty sync list inserts nothing.
            if (!CollectionUtils.isEmpty(baseMessageList)) {
                for (BaseMessage baseMessage : baseMessageList) {
                    BaseMessageHelper.insertBaseMessage(mContext, baseMessage);
                }
            }
        } else if (archive instanceof CancelArchiveMessageEvent) {
            List<ArchiveMessage> archiveMessageList = ((CancelArchiveMessageEvent) archive).getArchiveMessageList();
            for (ArchiveMessage archiveMessage : archiveMessageList) {
                // Type "message" means the id is a chat message stanza id; any other type means
                // the id is a file id that has to be mapped to a message id first.
                if (archiveMessage.getType().equalsIgnoreCase("message")) {
                    BaseMessage baseMessage = BaseMessageHelper.getBaseMessageByStanzaId(archiveMessage.getId());
                    if (baseMessage != null) {
                        String senderName = getSenderName(baseMessage);
                        // The SDK's cancel template gets senderName as its format argument, so the
                        // conversation shows who recalled the message.
                        String content = String.format(GzbSdk.getInstance().getCancelMessageContent(), senderName);
                        // The file cancel, the delete and the notify insert share one transaction.
                        // If any step throws, setTransactionSuccessful is skipped, and the finally
                        // block still ends the transaction without marking it successful.
                        DBHelper.beginTransaction();
                        try {
                            // Non-text messages also carry a file, so the file is cancelled
                            // together with its message while the row still exists.
                            if (baseMessage.getType() != BaseMessage.MessageType.TEXT) {
                                GzbIMClient.getInstance().chatMessageModule().cancelFileWithDeleteMessage(archiveMessage.getId());
                            }
                            String senderJid = getSenderJid(baseMessage);
                            // Only a recall of the current user's own message is handed to
                            // putCancelledMessage. The text is read here, before the delete below
                            // removes the row it comes from.
                            if (GzbIMClient.getInstance().getCurrentUserJid().equals(senderJid)) {
                                TextMessage tm = TextMessageHelper.getTextMessage(archiveMessage.getId());
                                GzbIMClient.getInstance().chatMessageModule().putCancelledMessage(tm);
                            }
                            BaseMessageHelper.deleteMessageByMessageId(mContext, archiveMessage.getId());
                            // The notify message reuses the recalled message's id, addresses, chat
                            // and timestamp, so it takes the same place in the conversation and
                            // recent list. It is saved as received, read and successful.
                            NotifyMessage notifyMessage = new NotifyMessage();
                            // 更新消息列表界面消息文本
                            notifyMessage.setTextBody(content);
                            notifyMessage.setIsShowInRecent(true);
                            notifyMessage.setId(archiveMessage.getId());
                            notifyMessage.setStanzaId(archiveMessage.getId());
                            notifyMessage.setFrom(baseMessage.getFrom());
                            notifyMessage.setTo(baseMessage.getTo());
                            notifyMessage.setChatWithId(baseMessage.getChatWithId());
                            notifyMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                            notifyMessage.setUnread(false);
                            notifyMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                            notifyMessage.setTimestamp(baseMessage.getTimestamp());
                            BaseMessageHelper.insertBaseMessage(mContext, notifyMessage);
                            DBHelper.setTransactionSuccessful();
                        } catch (Exception e) {
                            Logger.e(TAG, "handle cancel message failed:" + e);
                        } finally {
                            DBHelper.endTransaction();
                        }
                    }
                } else {
                    // 文件类型消息id与FileMessage表的fileId相同
                    String messageId = FileMessageHelper.getMessageIdByFileId(archiveMessage.getId());
                    if (TextUtils.isEmpty(messageId)) {
                        messageId = archiveMessage.getId();
                    }
                    BaseMessage baseMessage = FileMessageHelper.getFileMessage(messageId);
                    if (baseMessage != null) {
                        String senderName = getSenderName(baseMessage);
                        String content = String.format(GzbSdk.getInstance().getCancelMessageContent(), senderName);
                        // Unlike the text branch, these three steps run without a transaction.
                        GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(messageId);
                        BaseMessageHelper.deleteMessageByMessageId(mContext, messageId);
                        NotifyMessage notifyMessage = new NotifyMessage();
                        // 更新消息列表界面消息文本
                        notifyMessage.setTextBody(content);
                        notifyMessage.setIsShowInRecent(true);
                        notifyMessage.setId(messageId);
                        notifyMessage.setStanzaId(messageId);
                        notifyMessage.setFrom(baseMessage.getFrom());
                        notifyMessage.setTo(baseMessage.getTo());
                        notifyMessage.setChatWithId(baseMessage.getChatWithId());
                        notifyMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                        notifyMessage.setUnread(false);
                        notifyMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        notifyMessage.setTimestamp(baseMessage.getTimestamp());
                        BaseMessageHelper.insertBaseMessage(mContext, notifyMessage);
                    }
                }
            }
        } else if (archive instanceof DelArchiveMessageEvent) {
            List<ArchiveMessage> archiveMessageList = ((DelArchiveMessageEvent) archive).getArchiveMessageList();
            for (ArchiveMessage archiveMessage : archiveMessageList) {
                // Delete events use the same lookups as cancel events but insert no notify
                // message, so the message simply disappears from the conversation.
                if (archiveMessage.getType().equalsIgnoreCase("message")) {
                    BaseMessage baseMessage = BaseMessageHelper.getBaseMessageByStanzaId(archiveMessage.getId());
                    if (baseMessage != null) {
                        if (baseMessage.getType() != BaseMessage.MessageType.TEXT) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(archiveMessage.getId());
                        }
                        BaseMessageHelper.deleteMessageByMessageId(mContext, archiveMessage.getId());
                    }
                } else {
                    // 文件类型消息id与FileMessage表的fileId相同
                    String messageId = FileMessageHelper.getMessageIdByFileId(archiveMessage.getId());
                    if (TextUtils.isEmpty(messageId)) {
                        messageId = archiveMessage.getId();
                    }
                    // In this branch the file is cancelled and the row deleted even when no file
                    // message exists, because no null check is made.
                    GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(messageId);
                    BaseMessageHelper.deleteMessageByMessageId(mContext, messageId);
                }
            }
        }
    }

    /**
     * Returns null; this handler only acts through onReceiveMessage.
     */
    @Override
    public BaseMessage handlerMessage(Message packet) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message packet) {
        return null;
    }
}
