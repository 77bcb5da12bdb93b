/*
 * Handles file messages for the chat SDK in both directions. Incoming XMPP messages that carry the
 * offline-file extension become FileMessage rows. A delete event instead marks an existing row as
 * no longer existing. Outgoing sends go through handlerSendFileMessage, which stores or updates
 * the row and asks the server with an ApplyFileUpload IQ whether an upload is needed; it then
 * either finishes the message at once or hands off to upLoadFile, whose progress callbacks keep
 * the row's transfer status and message status current. Rows are keyed by the message id, which
 * upLoadFile also uses as the HTTP cache file id.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.ImageMessageHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileCreateEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileDeleteEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileReceivedEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileRefuseEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileSendEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DigestUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

public class FileMessageHandler implements IHandlerMessage<Message> {

    private final static String TAG = "FileMessageHandler";

    /**
     * Context passed to every database helper call; when the singleton is used it is the context
     * from the first getInstance call.
     */
    private Context mContext;
    private static FileMessageHandler sInstance;

    public  FileMessageHandler(Context context) {
        mContext = context;
    }


    /**
     * Lazily creates the shared instance with double-checked locking; only the context given on
     * the first call is kept, and later calls return that same instance whatever context they
     * pass.
     */
    public static  FileMessageHandler getInstance(Context context) {
        if(sInstance == null) {
            synchronized (FileMessageHandler.class) {
                if(sInstance == null) {
                    sInstance = new FileMessageHandler(context);
                }
            }
        }

        return sInstance;
    }


    /**
     * Dispatches on the type of the offline-file extension found under the "jeEvent" element;
     * messages without it, or carrying received or refuse events, leave the database untouched.
     */
    @Override
    public void onReceiveMessage(Message stanza) {
        OfflineFileEvent jeEvent = (OfflineFileEvent) stanza.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem");
        // Current user id, compared with the uploader and operator ids to tell the user's own
        // actions from other people's.
        String userId = GzbIMClient.getInstance().getCurrentUserId();
        if (jeEvent instanceof OfflineFileSendEvent) {
            FileMessage message = FileMessage.createForRecv(stanza,((OfflineFileSendEvent) jeEvent).getBaseMessage());
            // A send event is stored only when it has an operator whose JID is non-empty and whose
            // resource differs from this client's XMPP_RESOURCE; it is stored as a read, outgoing
            // sync message, and events from this resource or without an operator are dropped.
            if (message.getOperatorId() != null && !TextUtils.isEmpty(GzbJid.getJid(message.getOperatorId())) && !XmppStringUtils.parseResource(GzbJid.getJid(message.getOperatorId())).equals(XMPPConstant.XMPP_RESOURCE)) {
                message.setIsSync(true);
                message.setUnread(false);
                message.setDirection(BaseMessage.MessageDirection.SEND);
                message.setUnReadNum(1);
                BaseMessageHelper.insertBaseMessage(mContext, message);

                if (!message.isSync()) {
                    GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(message.getOperatorId()));
                    GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(message.getChatWithId());
                }
            }
        } else if (jeEvent instanceof OfflineFileCreateEvent) {
            FileMessage message = FileMessage.createForRecv(stanza, ((OfflineFileCreateEvent) jeEvent).getBaseMessage());
            // Create events uploaded by the current user are skipped, and a missing uploader
            // counts as someone else. If the current user is the operator, the message is stored
            // as a read sync copy; otherwise it is stored unread, the uploader's vCard is
            // subscribed and a ring/vibrate notification is raised.
            if (message.getUploaderId() == null || !message.getUploaderId().getId().equals(userId)) {

                if (message.getOperatorId() != null && message.getOperatorId().getId().equals(userId)) {
                    message.setIsSync(true);
                    message.setUnread(false);
                }
                message.setUnReadNum(1);
                BaseMessageHelper.insertBaseMessage(mContext, message);

                if (!message.isSync()) {
                    GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(message.getUploaderId()));
                    GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(message.getChatWithId());
                }

            }
        } else if (jeEvent instanceof OfflineFileReceivedEvent) {

        } else if (jeEvent instanceof OfflineFileDeleteEvent) {
            // The event's base message is cast to FileMessage only to read its file id, which is
            // used to find the local message; when one is found its transfer is cancelled before
            // the row is marked NOT_EXIST, and an empty result does nothing.
            FileMessage message = (FileMessage) ((OfflineFileDeleteEvent) jeEvent).getBaseMessage();
            String messageId = FileMessageHelper.getMessageIdByFileId(message.getFileId());
            if (!TextUtils.isEmpty(messageId)) {
                GzbIMClient.getInstance().chatMessageModule().cancelFileMessage(messageId);
                FileMessageHelper.updateFileTrasfer(mContext ,messageId, TransferStatus.NOT_EXIST.getValue());
            }
        } else if (jeEvent instanceof OfflineFileRefuseEvent) {

        }
    }

    @Override
    public BaseMessage handlerMessage(Message message) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        return null;
    }

    /**
     * Entry point for sending, resending or forwarding a file message; baseMessage must be a
     * FileMessage or the cast throws ClassCastException.
     */
    void handlerSendFileMessage(final BaseMessage baseMessage, OperateType operateType) {
        final FileMessage fileMessage = (FileMessage) baseMessage;

        // A resend that already has a file URL skips the ApplyFileUpload request: it resets the
        // message to SENDING and PROGRESS in the database, then uploads straight to that URL.
        if (operateType == OperateType.RESEND && !TextUtils.isEmpty(fileMessage.getFileUrl())) {
            fileMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            fileMessage.setTransferStatus(TransferStatus.PROGRESS);
            FileMessageHelper.updateFileTrasfer(mContext, fileMessage.getId(), fileMessage.getProgress(), fileMessage.getTransferStatus().getValue());

            if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                // In a chat room the unread count is the member count minus one, leaving out the
                // sender, so 6 members give 5; other chats use 1. Every send path below repeats
                // this rule.
                int smembers = GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1;
                fileMessage.setUnReadNum(smembers);
            } else {
                fileMessage.setUnReadNum(1);
            }

            BaseMessageHelper.updateUnreadNumByStanzaId(null, fileMessage.getStanzaId(), fileMessage.getUnReadNum());
            BaseMessageHelper.updateBaseMessage(mContext, fileMessage);

            upLoadFile(fileMessage);

        } else {
            if (operateType == OperateType.RESEND) {
                fileMessage.setStatus(BaseMessage.MessageStatus.SENDING);
                fileMessage.setTransferStatus(TransferStatus.PROGRESS);
                // A resend without a URL writes its transfer state through ImageMessageHelper
                // rather than FileMessageHelper, then continues to the ApplyFileUpload request
                // below.
                ImageMessageHelper.updateImageTransfer(fileMessage.getId(), fileMessage.getProgress(), fileMessage.getTransferStatus().getValue());
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    int count = GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1;
                    fileMessage.setUnReadNum(count);
                } else {
                    fileMessage.setUnReadNum(1);
                }

                BaseMessageHelper.updateUnreadNumByStanzaId(null, fileMessage.getStanzaId(), fileMessage.getUnReadNum());
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            } else if(operateType == OperateType.FORWARD){
                // Forwarding clears the copied file id and inserts the message as a new row; the
                // file id is set again from the server reply.
                fileMessage.setFileId("");
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    int count = GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1;
                    fileMessage.setUnReadNum(count);
                } else {
                    fileMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, fileMessage);
            } else {
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    int count = GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1  ;
                    fileMessage.setUnReadNum(count);
                } else {
                    fileMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, fileMessage);
            }


            final ApplyFileUpload iq = ApplyFileUpload.createFileUploadUrl(baseMessage);

            // Without a file URL, the request carries a digest of the local file from
            // DigestUtils.computeCombinedHash with SHA-256; otherwise it carries the existing URL
            // as its download URL.
            if (TextUtils.isEmpty(fileMessage.getFileUrl())) {
                String sha = DigestUtils.computeCombinedHash(fileMessage.getFilePath(), "SHA-256");
                iq.setDigest(sha);
            } else {
                iq.setDownloadUrl(fileMessage.getFileUrl());
            }


            GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
                @Override
                public void onSuccess(Stanza response) {
                    // Any reply type other than result marks the transfer ERROR and the message
                    // FAIL, and both are written to the database.
                    if (((IQ) response).getType() != IQ.Type.result) {
                        //----------- anyErrors
                        fileMessage.setTransferStatus(TransferStatus.ERROR);
                        fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                        FileMessageHelper.updateFileMessage(mContext, fileMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                    } else {
                        // A result reply that is not an ApplyFileUpload updates nothing, so the
                        // message keeps whatever state it was stored with.
                        if (response instanceof ApplyFileUpload) {
                            ApplyFileUpload uploadInfo = (ApplyFileUpload) response;
                            fileMessage.setFileId(uploadInfo.getFileid());
                            // When the server needs the content, its upload URL becomes the
                            // message's file URL and upLoadFile takes over. Otherwise the message
                            // is finished at once with the returned download URL and progress 1.
                            if (uploadInfo.isNeedUpload()) {
                                fileMessage.setFileUrl(uploadInfo.getUploadUrl());
                                upLoadFile(fileMessage);
                            } else {
                              //------------- have upload
                                fileMessage.setFileUrl(uploadInfo.getDownloadUrl());
                                fileMessage.setProgress(1);
                                fileMessage.setTransferStatus(TransferStatus.FINISH);
                                fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                                    int count = GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1;
                                    fileMessage.setUnReadNum(count);
                                } else {
                                    fileMessage.setUnReadNum(1);
                                }

                                FileMessageHelper.updateFileMessage(mContext, fileMessage);
                                BaseMessageHelper.updateUnreadNumByStanzaId(null, fileMessage.getStanzaId(), fileMessage.getUnReadNum());
                                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(PacketException e) {
                    // A failed request is logged with the IQ's stanza id and marks the message
                    // failed, the same way an error reply does.
                    Logger.e(TAG, "ApplyFileUpload "+iq.getStanzaId(),e);
                    fileMessage.setTransferStatus(TransferStatus.ERROR);
                    fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                    FileMessageHelper.updateFileMessage(mContext, fileMessage);
                    BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                }
            });
        }

    }

    /**
     * Uploads the file at the message's local path to its current file URL, so callers must have
     * set that URL first. The cache file id is the message id, which lets every callback update
     * the right row through httpCacheFile.getId().
     */
    void upLoadFile(final BaseMessage baseMessage) {
        final FileMessage fileMessage = (FileMessage) baseMessage;
        final HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(fileMessage.getId());
        cacheFile.setPath(fileMessage.getFilePath());
        cacheFile.setUrl(fileMessage.getFileUrl());
        cacheFile.setFileSize(fileMessage.getFileSize());
        // The URL is stored before the upload starts, so the row holds the upload URL while the
        // transfer runs; the resend path in handlerSendFileMessage checks the message's file URL.
        FileMessageHelper.updateFileUrl(fileMessage.getId(), fileMessage.getFileUrl());
        GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile httpCacheFile) {
                Logger.d("FileProgressListener", "onStart: " + httpCacheFile.getId() + " " + httpCacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, httpCacheFile.getId(), httpCacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile httpCacheFile) {
                Logger.d("FileProgressListener", "onStart: " + httpCacheFile.getId() + " " + httpCacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, httpCacheFile.getId(), httpCacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                // Cancel records CANCEL as the transfer status but sets the message status to
                // SUCCESS, not FAIL.
                fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            }

            @Override
            public void onProgress(HttpCacheFile httpCacheFile) {
                Logger.d("FileProgressListener", "onProgress: " + httpCacheFile.getId() + " " + httpCacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, httpCacheFile.getId(), httpCacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile httpCacheFile, int errorType) {
                Logger.e("FileProgressListener","upLoadFile onError: " + httpCacheFile.getId() + " " + httpCacheFile.getProgress()+" "+errorType);
                // An error marks the transfer ERROR and the message FAIL; errorType is only
                // logged.
                FileMessageHelper.updateFileTrasfer(mContext, httpCacheFile.getId(), httpCacheFile.getProgress(), TransferStatus.ERROR.getValue());
                fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            }

            @Override
            public void onFinish(HttpCacheFile httpCacheFile, Response response) {
                Logger.d("FileProgressListener", "onFinish: " + httpCacheFile.getId() + " " + httpCacheFile.getProgress() + " " + (response == null));
                // A null or unsuccessful response marks the transfer as failed and the message
                // as FAIL.
                if (response != null && response.isSuccessful()) {
                    try {
                        // The body is read once. Its JSON "id" becomes the file id and
                        // "downloadURL" replaces the upload URL; the message is then finished with
                        // the cache file's progress.
                        JSONObject jsonObject = JSON.parseObject(response.body().string());

                        String md5 = jsonObject.getString("id");
                        String downloadUrl = jsonObject.getString("downloadURL");
                        fileMessage.setFileUrl(downloadUrl);
                        fileMessage.setFileId(md5);
                        fileMessage.setProgress(httpCacheFile.getProgress());
                        fileMessage.setTransferStatus(TransferStatus.FINISH);
                        fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        FileMessageHelper.updateFileMessage(mContext, fileMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                } else {
                    FileMessageHelper.updateFileTrasfer(mContext, httpCacheFile.getId(), httpCacheFile.getProgress(), TransferStatus.ERROR.getValue());
                    fileMessage.setTransferStatus(TransferStatus.ERROR);
                    fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                    BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                }
            }
        });

    }


}
