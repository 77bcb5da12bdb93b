package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule.ISendMessageCallback;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.ImageMessageHelper;
import com.syvitec.sdk.dba.chatmessage.VideoMessageHelper;
import com.syvitec.sdk.dba.chatmessage.VoiceMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.TotalFileProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.TotalFileProgressListener.UploadInfo;
import com.syvitec.sdk.http.progress.listener.impl.VideoProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ExtRouteEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichEmoticonMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichFileMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichFunctionMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichImageMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichRedPacketMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichTextMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichVideoMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichVoiceMsgEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileReceivedIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.ConsultRespEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicBaseEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PushMessageEventPublic;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.BitmapUtils;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.Base64Utils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DigestUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Reached through getInstance, but the public constructors also allow separate instances, each
 * with its own upload executor. Every database write passes mContext, so an instance built with
 * the no-argument constructor writes with a null context.
 */
public class RichMessageHandler implements IHandlerMessage<Message>{
    private static final String TAG = "RichMessageHandler";
    /**
     * Context handed to every BaseMessageHelper and FileMessageHelper call. Only the one-argument
     * constructor sets it.
     */
    private Context mContext;
    /**
     * Shared instance, created lazily by the first getInstance call and bound to that call's
     * context for the rest of the process.
     */
    private static RichMessageHandler sInstance;
    //实现文件等上传单线程执行，不并发
    public final ThreadPoolExecutor mSingleThreadedExecutorService = new ThreadPoolExecutor(1, 1, 10L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                // Thread factory for the upload executor. Core and maximum pool size are both 1
                // and the queue is unbounded, so queued upload tasks run one after another in the
                // order they were submitted, never two at once.
                private final String name = "File Upload Executor(SingleThread)";
                // Counts created threads. The single core thread may time out and be recreated, so
                // successive worker threads get suffixes 0, 1, 2 and so on.
                private int count = 0;
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("GZB-" + name + " " + count++);
                    // Daemon threads never keep the process alive by themselves, so a pending
                    // upload task does not block process exit.
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Lets the only core thread end after 10 ms without work. Without this the core thread, once
     * started, would stay alive for the life of the executor; the next execute simply creates a
     * fresh thread.
     */
    public RichMessageHandler() {
        mSingleThreadedExecutorService.allowCoreThreadTimeOut(true);
    }

    /**
     * Chains to the no-argument constructor first so the executor's timeout setting applies to
     * this instance too.
     */
    public RichMessageHandler(Context context) {
        this();
        mContext = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mSingleThreadedExecutorService != null) {
            mSingleThreadedExecutorService.shutdown();
        }
    }

    /**
     * Double-checked creation under the class lock. Only the context of the first call is kept;
     * contexts passed on later calls are ignored.
     */
    public static RichMessageHandler getInstance(Context context) {
        if(sInstance == null) {
            synchronized (RichMessageHandler.class) {
                if(sInstance == null) {
                    sInstance = new RichMessageHandler(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onReceiveMessage(Message message) {
    }

    /**
     * Stores every message in a rich-message extension, or one text message built from a public
     * push extension, and rings for the stored messages. Several branches return from the whole
     * method, so a filtered item also drops the items after it in the same stanza.
     */
    public void onReceiveMessage(Message message, ExtensionElement extensionElement) {
        // The XMPP delayed-delivery extension carries the original send time for messages
        // delivered late, such as offline messages; without it the local receive time is used as
        // the timestamp.
        DelayInformation delayInformation = message.getExtension("delay", "urn:xmpp:delay");
        Date date;
        // 延时消息
        if (delayInformation != null) {
            date = delayInformation.getStamp();
        } else {
            date = new Date();
        }
        //读取消息状态
        MsgStateEvent msgStateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        // A null extension element fails both instanceof tests, so nothing is stored.
        if (extensionElement instanceof RichMsgEvent) {
            RichMsgEvent richMsgEvent = (RichMsgEvent) extensionElement;
            // A missing or empty list stores nothing and raises no notification.
            if(richMsgEvent != null && !CollectionUtils.isEmpty(richMsgEvent.getBaseMessageList())) {
                // Declared outside the loop: once a message synced from another device of this
                // user clears it, the later items of the same stanza are stored silently as well.
                boolean notify = true;
                for (BaseMessage baseMessage : richMsgEvent.getBaseMessageList()) {
                    // Bare JIDs drop the resource part, so a group sender address such as
                    // room@host/member1 becomes room@host for both the message and the chat
                    // lookup.
                    String fromJid = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String toJid = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    String myId = GzbIMClient.getInstance().getCurrentUserJid();
                    String myName = GzbIMClient.getInstance().getCurrentUserName();
                    baseMessage.setFrom(new GzbId(fromJid));
                    baseMessage.setTo(new GzbId(toJid));
                    if (msgStateEvent != null) {
                        baseMessage.setRequestState(msgStateEvent.isRequest());
                        baseMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }
                    // Group-chat branch. In a room address the resource part names the member who
                    // actually sent the message, and that member becomes the sender id.
                    if (fromJid.contains("jeconference")) {
                        String from = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (!TextUtils.isEmpty(from)) {
                            GzbId senderId = TextUtils.isEmpty(from) ? null : new GzbId(from, GzbConversationType.PRIVATE);
                            baseMessage.setSenderId(senderId);
                            String currentUserName = GzbIMClient.getInstance().getCurrentUserId();
                            // The user's own group message echoed back by the room is dropped. The
                            // return leaves the whole method, so nothing further from this stanza
                            // is stored or announced.
                            if (currentUserName.equals(from)) {
                                return;
                            }
                            // A room unknown locally has its info pulled so the conversation can
                            // be listed. The message is still stored below without waiting for
                            // that pull.
                            if (!ChatRoomHelper.isChatRoomExist(fromJid)) {
                                List<String> chatRooms = new ArrayList<>();
                                chatRooms.add(fromJid);
                                GzbIMClient.getInstance().chatRoomModule().pullRoomInfoById(chatRooms);
                            }
                            //拉取vcard
                            GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
                        }
                    } else if (fromJid.contains("jepublic")) {
                        // Customer-service public accounts: a consult-response event whose
                        // isConsult is true makes the handler drop the entire stanza.
                        if (fromJid.contains("customerservice")) {
                            PublicBaseEvent publicBaseEvent = (PublicBaseEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
                            if (publicBaseEvent instanceof ConsultRespEventPublic) {
                                ConsultRespEventPublic consultRespEventPublic = (ConsultRespEventPublic) publicBaseEvent;
                                if (consultRespEventPublic != null && consultRespEventPublic.isConsult()) { //不消费此消息
                                    return;
                                }
                            }
                        }
                    } else if (fromJid.equals(myId)) {
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));
                        String resource = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (resource.equals(XMPPConstant.XMPP_RESOURCE)) {
                            //过滤自己发送出去的消息
                            return;
                        }
                        // Copies from other devices are stored as sent, already read and synced,
                        // and the notify flag is cleared so no ring or vibration follows.
                        baseMessage.setIsSync(true);
                        baseMessage.setUnread(false);
                        baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                        notify = false;
                    } else if (fromJid.contains("jevisitor")) {
                        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(GzbJid.getJid(baseMessage.getFrom()), null);
                    } else {
                        //拉取vcard
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
                        // Ordinary one-to-one messages from other users: a single MarkReadMsg
                        // entry carrying the fixed id literal, an empty field, zero, the message
                        // time and the peer JID is passed to updateUnreadNums.
                        List<MsgStateEvent.MarkReadMsg> markReadMsgs = new ArrayList<MsgStateEvent.MarkReadMsg>();
                        markReadMsgs.add(new MsgStateEvent.MarkReadMsg("fake_messaege_id", "", 0, date.getTime(), fromJid));
                        BaseMessageHelper.updateUnreadNums(mContext, markReadMsgs);
                    }

                    // Each subtype gets its timestamp before createForRecv runs, and the stanza id
                    // after it, so the stored row is keyed by the stanza id and can later be
                    // matched with receipts and resends.
                    if (baseMessage instanceof TextMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        TextMessage textMessage = TextMessage.createForRecv(message, baseMessage);
                        textMessage.setId(message.getStanzaId());
                        // Picks a localised body. The key is language-country, for example en-US,
                        // with zh-CN used when the locale or either part is missing; a non-empty
                        // entry for that key in the content map replaces the text body.
                        Locale locale = LanguageUtils.getSuitableLocale(GzbSdk.getInstance().getContext());
                        String key = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
                        if (locale != null && !TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getCountry())) {
                            key = locale.getLanguage() + "-" + locale.getCountry();
                        }
                        if (!TextUtils.isEmpty((CharSequence) richMsgEvent.getContentMap().get(key))) {
                            textMessage.setTextBody(richMsgEvent.getContentMap().get(key));
                        }
                        // Mention handling applies only to received group messages with a
                        // non-empty body. When isRemindMe matches the user's name or a configured
                        // remind target, the message id is saved in preferences for the
                        // conversation and the message is flagged.
                        if (fromJid.contains("jeconference")) {
                            if (baseMessage.getDirection() == BaseMessage.MessageDirection.RECEIVE) {
                                if (!TextUtils.isEmpty(textMessage.getTextBody())) {
                                    String[] remindTargets = GzbSdk.getInstance().getRemindMeTarget();
                                    if (MessageUtils.isRemindMe(textMessage.getTextBody(), myName, remindTargets)) {
                                        //存入消息id
                                        UserPreHelper.saveRemindMeIdToPreference(mContext, textMessage.getChatWithId().getId(), baseMessage.getId());
                                        textMessage.setRemindMe(true);
                                    }
                                }
                            }
                        }
                        // Stored only after the body and mention flag are final, so the inserted
                        // row reflects the localised text.
                        BaseMessageHelper.insertBaseMessage(mContext, textMessage);
                    } else if (baseMessage instanceof RichContentMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        RichContentMessage richContentMessage = RichContentMessage.createForRecv(message, baseMessage);
                        richContentMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, richContentMessage);
                    } else if (baseMessage instanceof ImageMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        ImageMessage imageMessage = ImageMessage.createForRecv(message, baseMessage);
                        imageMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, imageMessage);
                    } else if (baseMessage instanceof VoiceMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        VoiceMessage voiceMessage = VoiceMessage.createForRecv(message, baseMessage);
                        voiceMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, voiceMessage);
                    } else if (baseMessage instanceof FunctionMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        FunctionMessage functionMessage = FunctionMessage.createForRecv(message, baseMessage);
                        functionMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, functionMessage);
                    }  else if (baseMessage instanceof FileMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        FileMessage fileMessage = FileMessage.createForRecv(message,baseMessage);
                        fileMessage.setId(message.getStanzaId());
                        // In a room the uploader is the member named in the resource part, or null
                        // when there is none; elsewhere the uploader is the sending address.
                        if (fromJid.contains("jeconference")) {
                            String from = XmppStringUtils.parseResource(message.getFrom().toString());
                            GzbId senderId = TextUtils.isEmpty(from) ? null : new GzbId(from, GzbConversationType.PRIVATE);
                            fileMessage.setUploaderId(senderId);
                        } else {
                            fileMessage.setUploaderId(fileMessage.getFrom());
                        }
                        // The sync flag decides orientation: a normal file comes from fromJid,
                        // counts as received and unread, while a synced copy belongs to the toJid
                        // conversation, counts as sent and is already read.
                        fileMessage.setChatWithId(!fileMessage.isSync() ? new GzbId(fromJid) : new GzbId(toJid));
                        fileMessage.setDirection(!fileMessage.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        fileMessage.setUnread(!fileMessage.isSync());
                        BaseMessageHelper.insertBaseMessage(mContext, fileMessage);
                    } else if (baseMessage instanceof VideoMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        VideoMessage videoMessage = VideoMessage.createForRecv(message,baseMessage);
                        videoMessage.setId(message.getStanzaId());
                        // Same uploader and orientation rules as for files, applied to video
                        // messages.
                        if (fromJid.contains("jeconference")) {
                            String from = XmppStringUtils.parseResource(message.getFrom().toString());
                            videoMessage.setUploaderId(TextUtils.isEmpty(from) ? null : new GzbId(from, GzbConversationType.PRIVATE));
                        } else {
                            videoMessage.setUploaderId(videoMessage.getFrom());
                        }
                        videoMessage.setChatWithId(!videoMessage.isSync() ? new GzbId(fromJid) : new GzbId(toJid));
                        videoMessage.setDirection(!videoMessage.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        videoMessage.setUnread(!videoMessage.isSync());
                        BaseMessageHelper.insertBaseMessage(mContext, videoMessage);
                    } else if (baseMessage instanceof MultiContentMessage) {
                        // The route extension, when present, carries the original sender; without
                        // it the original sender stays an empty string.
                        ExtRouteEvent extRouteEvent = (ExtRouteEvent) message.getExtension("extRoute", "je:eim:msg");
                        String from = "";
                        if (extRouteEvent != null) {
                            from = extRouteEvent.getFromOri();
                        }
                        MultiContentMessage multiContentMessage = ((MultiContentMessage) baseMessage);
                        // Messages relayed from an address containing jecorp are attributed to the
                        // original sender for both the conversation and the sender.
                        if (fromJid.contains("jecorp")) {// 处理企业名称的cab消息逻辑
                            multiContentMessage.setChatWithId(new GzbId(from));
                            multiContentMessage.setSenderId(new GzbId(from));
                        } else if (!TextUtils.isEmpty(from) && fromJid.contains("jeapp")) {// 处理服务号多图文的cab消息逻辑
                            multiContentMessage.setChatWithId(new GzbId(toJid));
                            multiContentMessage.setSenderId(new GzbId(XmppStringUtils.parseLocalpart(from)));
                        } else {
                            // Otherwise a room-style resource names the sender. With no resource,
                            // the message is treated as one-to-one from fromJid.
                            String senderId = XmppStringUtils.parseResource(message.getFrom().toString());
                            if (TextUtils.isEmpty(senderId)) {
                                multiContentMessage.setChatWithId(new GzbId(fromJid));
                                multiContentMessage.setSenderId(multiContentMessage.getFrom());
                            } else {
                                multiContentMessage.setSenderId(new GzbId(senderId, GzbConversationType.PRIVATE));
                            }
                        }

                        // Fields filled for every multi-content message whatever branch ran. The
                        // chat-with id is set to fromJid here, so the chat-with values chosen in
                        // the branches above are replaced.
                        multiContentMessage.setTimestamp(date.getTime());
                        multiContentMessage.setStanzaId(message.getStanzaId());
                        multiContentMessage.setId(message.getStanzaId());
                        multiContentMessage.setFrom(new GzbId(fromJid));
                        multiContentMessage.setTo(new GzbId(toJid));
                        // The sync flag is cleared just above, so the unread flag set below is
                        // always true for these messages.
                        multiContentMessage.setIsSync(false);
                        multiContentMessage.setChatWithId(new GzbId(fromJid));
                        multiContentMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                        multiContentMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        multiContentMessage.setUnread(!multiContentMessage.isSync());
                        multiContentMessage.setArticles(((MultiContentMessage)baseMessage).getArticles());
                        BaseMessageHelper.insertBaseMessage(mContext, multiContentMessage);
                    } else if (baseMessage instanceof EmoticonMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        EmoticonMessage emoticonMessage = EmoticonMessage.createForRecv(message, baseMessage);
                        emoticonMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, emoticonMessage);
                    } else if (baseMessage instanceof RedPacketMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        RedPacketMessage redPacketMessage = RedPacketMessage.createForRecv(message, baseMessage);
                        redPacketMessage.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, redPacketMessage);
                    }
                    // Rings and vibrates per stored item unless the item was a copy synced from
                    // the user's other device.
                    if (notify) {
                        GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(baseMessage);
                    }
                }
            }
        } else if (extensionElement instanceof PushMessageEventPublic) {
            PushMessageEventPublic pushMessageEventPublic = (PushMessageEventPublic) extensionElement;
            // A push with empty content is ignored completely.
            if (!TextUtils.isEmpty(pushMessageEventPublic.getContent())) {
                String fromJid = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                String toJid = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();

                TextMessage textMessage = new TextMessage();
                textMessage.setTextBody(pushMessageEventPublic.getContent());
                textMessage.setFrom(new GzbId(fromJid));
                textMessage.setTo(new GzbId(toJid));
                textMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                textMessage.setTimestamp(date.getTime());
                textMessage.setId(message.getStanzaId());
                if (msgStateEvent != null) {
                    textMessage.setRequestState(msgStateEvent.isRequest());
                    textMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                }
                // The factory's return value is not used; textMessage itself is what gets stored
                // below.
                TextMessage.createForRecv(message, textMessage);

                BaseMessageHelper.insertBaseMessage(mContext, textMessage);
                // Unlike the rich path, the notification here is given the conversation id rather
                // than the message.
                GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(textMessage.getChatWithId());
            }
        }
    }

    @Override
    public BaseMessage handlerMessage(Message message) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        DelayInformation delayInformation = message.getExtension("delay", "urn:xmpp:delay");
        Date date;
        // 延时消息
        if (delayInformation != null) {
            date = delayInformation.getStamp();
        } else {
            date = new Date();
        }
        //读取消息状态
        RichMsgEvent richMsgEvent = (RichMsgEvent) message.getExtension("x", "je:x:richMsg");
        MsgStateEvent msgStateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        // Result list; returned empty rather than null when nothing parses.
        List<BaseMessage> baseMessages = new ArrayList<>();//存放消息成员
        if(richMsgEvent != null && !CollectionUtils.isEmpty(richMsgEvent.getBaseMessageList())) {
            for (BaseMessage baseMessage : richMsgEvent.getBaseMessageList()) {
                try {
                    String fromJid = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String toJid = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    String myId = GzbIMClient.getInstance().getCurrentUserJid();
                    baseMessage.setFrom(new GzbId(fromJid));
                    baseMessage.setTo(new GzbId(toJid));
                    if (msgStateEvent != null) {
                        baseMessage.setRequestState(msgStateEvent.isRequest());
                        baseMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }
                    // Read-receipt count: the server's value wins unless it is -1. Otherwise a
                    // message to a room expects every member but the sender, for example 8 members
                    // give 7, and any other message expects 1.
                    if (msgStateEvent != null && msgStateEvent.getUnReadNum() != -1) {
                        baseMessage.setUnReadNum(msgStateEvent.getUnReadNum());
                    } else if (toJid.contains("jeconference")) {
                        baseMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(baseMessage.getTo().getId()) - 1);
                    } else {
                        baseMessage.setUnReadNum(1);
                    }
                    if (fromJid.contains("jeconference")) {
                        String from = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (!TextUtils.isEmpty(from)) {
                            GzbId senderId = new GzbId(from, GzbConversationType.PRIVATE);
                            baseMessage.setSenderId(senderId);
                            String currentUserName = GzbIMClient.getInstance().getCurrentUserId();
                            // The user's own message relayed by the room is kept as a sent, read,
                            // synced message instead of being dropped.
                            if (currentUserName.equals(from)) {//自己发出的消息
                                baseMessage.setIsSync(true);
                                baseMessage.setUnread(false);
                                baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                            } else {
                                //拉取vcard
                                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
                            }
                        }
                    } else if (fromJid.contains("jepublic")) {
                        if (fromJid.contains("customerservice")) {
                            PublicBaseEvent publicBaseEvent = (PublicBaseEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
                            if (publicBaseEvent instanceof ConsultRespEventPublic) {
                                ConsultRespEventPublic consultRespEventPublic = (ConsultRespEventPublic) publicBaseEvent;
                                if (consultRespEventPublic != null && consultRespEventPublic.isConsult()) { //不消费此消息
                                    // The break ends the loop: this item and every later one are
                                    // skipped, items already added stay in the list, and the
                                    // public-event part below still runs.
                                    break;
                                }
                            }
                        }
                    } else if (fromJid.equals(myId)) {
                        baseMessage.setIsSync(true);
                        baseMessage.setUnread(false);
                        baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));
                    } else if (fromJid.contains("jevisitor")) {
                        //vcard从服务器上获取
                        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(GzbJid.getJid(baseMessage.getFrom()), null);
                    } else {
                        //拉取vcard
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
                    }
                    // Each branch sets the timestamp before the factory call and the stanza id
                    // after it, on whatever object the factory returned.
                    if (baseMessage instanceof TextMessage) {
                        // Keeps the original reference, since baseMessage is reassigned by
                        // createForRecv below and the body and mention flag are written through
                        // textMessage.
                        TextMessage textMessage = (TextMessage) baseMessage;
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = TextMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());

                        // Same locale key as on the storing path, for example en-US, defaulting to
                        // zh-CN when the locale is incomplete.
                        Locale locale = LanguageUtils.getSuitableLocale(GzbSdk.getInstance().getContext());
                        String key = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
                        if (locale != null && !TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getCountry())) {
                            key = locale.getLanguage() + "-" + locale.getCountry();
                        }
                        if (!TextUtils.isEmpty((CharSequence) richMsgEvent.getContentMap().get(key))) {
                            textMessage.setTextBody(richMsgEvent.getContentMap().get(key));
                        }

                        if (fromJid.contains("jeconference")) {
                            if (baseMessage.getDirection() == BaseMessage.MessageDirection.RECEIVE) {
                                if (!TextUtils.isEmpty(textMessage.getTextBody())) {
                                    String[] remindTargets = GzbSdk.getInstance().getRemindMeTarget();
                                    String myName = GzbIMClient.getInstance().getCurrentUserName();
                                    if (MessageUtils.isRemindMe(textMessage.getTextBody(), myName, remindTargets)) {
                                        //存入消息id
                                        UserPreHelper.saveRemindMeIdToPreference(GzbSdk.getInstance().getContext(), textMessage.getChatWithId().getId(), baseMessage.getId());
                                        textMessage.setRemindMe(true);
                                    }
                                }
                            }
                        }
                    } else if (baseMessage instanceof RichContentMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = RichContentMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof ImageMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = ImageMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof VoiceMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = VoiceMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof FunctionMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = FunctionMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof FileMessage) {
                        // The factory result is adjusted in place: uploader, conversation,
                        // direction and unread flag follow the same sync rules as on the storing
                        // path.
                        baseMessage.setTimestamp(date.getTime());
                        FileMessage fileMessage = FileMessage.createForRecv(message,baseMessage);
                        if (fromJid.contains("jeconference")) {
                            String from = XmppStringUtils.parseResource(message.getFrom().toString());
                            fileMessage.setUploaderId(TextUtils.isEmpty(from) ? null : new GzbId(from, GzbConversationType.PRIVATE));
                        } else {
                            fileMessage.setUploaderId(fileMessage.getFrom());
                        }
                        fileMessage.setChatWithId(!fileMessage.isSync() ? new GzbId(fromJid) : new GzbId(toJid));
                        fileMessage.setDirection(!fileMessage.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        fileMessage.setUnread(!fileMessage.isSync());
                        fileMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof VideoMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        VideoMessage videoMessage = VideoMessage.createForRecv(message,baseMessage);
                        if (fromJid.contains("jeconference")) {
                            String from = XmppStringUtils.parseResource(message.getFrom().toString());
                            videoMessage.setUploaderId(TextUtils.isEmpty(from) ? null : new GzbId(from, GzbConversationType.PRIVATE));
                        } else {
                            videoMessage.setUploaderId(videoMessage.getFrom());
                        }
                        videoMessage.setChatWithId(!videoMessage.isSync() ? new GzbId(fromJid) : new GzbId(toJid));
                        videoMessage.setDirection(!videoMessage.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        videoMessage.setUnread(!videoMessage.isSync());
                        videoMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof MultiContentMessage) {
                        ExtRouteEvent extRouteEvent = (ExtRouteEvent) message.getExtension("extRoute", "je:eim:msg");
                        String from = "";
                        if (extRouteEvent != null) {
                            from = extRouteEvent.getFromOri();
                        }
                        // Only the sender and conversation are decided here; createForRecv then
                        // builds the message that goes into the list.
                        MultiContentMessage multiContentMessage = ((MultiContentMessage) baseMessage);
                        multiContentMessage.setTimestamp(date.getTime());
                        if (fromJid.contains("jecorp")) {// 处理企业名称的cab消息逻辑
                            multiContentMessage.setChatWithId(new GzbId(from));
                            multiContentMessage.setSenderId(new GzbId(from));
                        } else if (!TextUtils.isEmpty(from) && fromJid.contains("jeapp")) {// 处理服务号多图文的cab消息逻辑
                            multiContentMessage.setChatWithId(new GzbId(toJid));
                            multiContentMessage.setSenderId(new GzbId(XmppStringUtils.parseLocalpart(from)));
                        } else {
                            // Without a jecorp or jeapp route the sender is simply the sending
                            // address, with no resource lookup as on the storing path.
                            multiContentMessage.setSenderId(multiContentMessage.getFrom());
                        }
                        baseMessage = MultiContentMessage.createForRecv(message, multiContentMessage);
                    } else if (baseMessage instanceof EmoticonMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = EmoticonMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    } else if (baseMessage instanceof RedPacketMessage) {
                        baseMessage.setTimestamp(date.getTime());
                        baseMessage = RedPacketMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId());
                    }
                    baseMessages.add(baseMessage);
                } catch (Exception e) {
                    Logger.e(TAG, "can not parse message:" + e);
                }
            }
        }
        // Checked independently of the rich list, so one stanza can yield both rich messages and a
        // push text message.
        PublicBaseEvent publicBaseEvent = (PublicBaseEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        if (publicBaseEvent != null) {
            // Consult responses add nothing to the result.
            if (publicBaseEvent instanceof ConsultRespEventPublic) {
                //咨询响应事件不做处理
            } else if (publicBaseEvent instanceof PushMessageEventPublic) {
                PushMessageEventPublic pushMessageEventPublic = (PushMessageEventPublic) publicBaseEvent;
                if (pushMessageEventPublic != null && !TextUtils.isEmpty(pushMessageEventPublic.getContent())) {
                    String fromJid = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String toJid = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();

                    TextMessage textMessage = new TextMessage();
                    textMessage.setFrom(new GzbId(fromJid));
                    textMessage.setTo(new GzbId(toJid));
                    textMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                    textMessage.setTimestamp(date.getTime());
                    textMessage.setId(message.getStanzaId());
                    textMessage.setTextBody(pushMessageEventPublic.getContent());
                    if (msgStateEvent != null) {
                        textMessage.setRequestState(msgStateEvent.isRequest());
                        textMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }
                    // The factory is applied for its effect on textMessage; its return value is
                    // not used.
                    TextMessage.createForRecv(message, textMessage);
                    baseMessages.add(textMessage);
                }
            }
        }
        // Messages appear in stanza order, with any push message last.
        return baseMessages;
    }

    //发送文本消息
    public void handlerSendTextMessage(BaseMessage baseMessage, OperateType operateType, GzbChatMessageModule.ISendMessageCallback callback) {
        // Store, track, send: the row is inserted first so the message shows as sending, the
        // timeout detector is registered before the stanza leaves and scheduled after, and a send
        // failure removes the detector and marks the row FAIL.
        final TextMessage textMessage = (TextMessage) baseMessage;
        // Control characters are removed before anything is stored or sent, so the local row and
        // the sent body match.
        textMessage.setTextBody(StringUtils2.removeControlChars(textMessage.getTextBody()));
        // 构造一个消息
        RichTextMsgEvent richContentEvent = new RichTextMsgEvent();
        richContentEvent.setBaseMessage(textMessage);
        // 存储消息
        BaseMessageHelper.insertBaseMessage(mContext, textMessage);

        final Message message = new Message();
        // Reusing the message's stanza id lets receipts and timeouts find the stored row.
        message.setStanzaId(textMessage.getStanzaId());

        // An address that fails stringprep is only printed; the stanza is still sent, with no
        // recipient set.
        try {
            message.setTo(JidCreate.from(GzbJid.getJid(textMessage.getTo())));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        message.setType(Message.Type.chat);
        message.addExtension(richContentEvent);
        message.addExtension(new DeliveryReceiptRequest());
        // The state extension asks for a request, and its resend flag is true only for
        // OperateType.RESEND, so the server can tell a retry from a first send.
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setRequest(true);
        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
        message.addExtension(msgStateEvent);
        //启动消息发送检测
        BaseMsgTimeoutDetector.getInstance(mContext).addBaseMessageListener(textMessage.getId(), textMessage);
        //发送消息
        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                // sent only means the stanza was handed off; whether it arrived is tracked by the
                // timeout detector and delivery receipts.
                if (callback != null) {
                    callback.sent();
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "handlerSendTextMessage happend:" + exception.getMessage());
                // The detector is removed before the FAIL status is written so it cannot later
                // overwrite the failure.
                BaseMsgTimeoutDetector.getInstance(mContext).removeBaseMessageListener(textMessage.getId());
                textMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, textMessage);
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
            }
        });
        // Scheduled after sendStanza returns; the listener for this id was already registered, so
        // an early receipt still has a listener to clear.
        BaseMsgTimeoutDetector.getInstance(mContext).scheduleDetectorService(textMessage);
    }

    /**
     * 发送表情
     * @param baseMessage
     */
    public void handlerSendEmoticonMessage(BaseMessage baseMessage, OperateType operateType, final GzbChatMessageModule.ISendMessageCallback callback) {
        // Same store, track, send sequence as text messages, carrying an emoticon extension; the
        // body is not cleaned of control characters here.
        final EmoticonMessage emoticonMessage = (EmoticonMessage) baseMessage;
        // 构造一个消息
        RichEmoticonMsgEvent richEmoticonMsgEvent = new RichEmoticonMsgEvent();
        richEmoticonMsgEvent.setBaseMessage(emoticonMessage);
        // 存储消息
        BaseMessageHelper.insertBaseMessage(mContext, emoticonMessage);
        final Message message = new Message();
        message.setStanzaId(emoticonMessage.getStanzaId());
        try {
            message.setTo(JidCreate.from(GzbJid.getJid(emoticonMessage.getTo())));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        message.setType(Message.Type.chat);
        message.addExtension(richEmoticonMsgEvent);
        message.addExtension(new DeliveryReceiptRequest());
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setRequest(true);
        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
        message.addExtension(msgStateEvent);
        //启动消息发送检测
        BaseMsgTimeoutDetector.getInstance(mContext).addBaseMessageListener(emoticonMessage.getId(), emoticonMessage);
        //发送消息
        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (callback != null) {
                    callback.sent();
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "handlerSendEmoticonMessage happend:" + exception.getMessage());
                BaseMsgTimeoutDetector.getInstance(mContext).removeBaseMessageListener(emoticonMessage.getId());
                emoticonMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, emoticonMessage);
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
            }
        });
        BaseMsgTimeoutDetector.getInstance(mContext).scheduleDetectorService(emoticonMessage);
    }

    /**
     * 发送红包
     * @param baseMessage
     */
    public void handlerSendRedPacketMessage(BaseMessage baseMessage) {
        // Same sequence as text messages but without a callback or resend flag. A success reply
        // does nothing, and only the timeout detector or a failure changes the stored status.
        final RedPacketMessage redPacketMessage = (RedPacketMessage) baseMessage;
        // 构造一个消息
        RichRedPacketMsgEvent richRedPacketEvent = new RichRedPacketMsgEvent();
        richRedPacketEvent.setBaseMessage(redPacketMessage);
        // 存储消息
        BaseMessageHelper.insertBaseMessage(mContext,redPacketMessage);
        final Message message = new Message();
        message.setStanzaId(redPacketMessage.getStanzaId());
        try {
            message.setTo(JidCreate.from(GzbJid.getJid(redPacketMessage.getTo())));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        message.setType(Message.Type.chat);
        message.addExtension(richRedPacketEvent);
        message.addExtension(new DeliveryReceiptRequest());
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setRequest(true);
        message.addExtension(msgStateEvent);
        //启动消息发送检测
        BaseMsgTimeoutDetector.getInstance(mContext).addBaseMessageListener(redPacketMessage.getId(), redPacketMessage);
        //发送消息
        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "handlerSendRedPacketMessage happend:" + exception.getMessage());
                BaseMsgTimeoutDetector.getInstance(mContext).removeBaseMessageListener(redPacketMessage.getId());
                redPacketMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, redPacketMessage);
            }
        });
        BaseMsgTimeoutDetector.getInstance(mContext).scheduleDetectorService(redPacketMessage);
    }

    /**
     * 发送功能消息
     * @param baseMessage
     */

    public void handlerSendFunctionMessage(BaseMessage baseMessage) {
        // Mirrors the red-packet sender for function messages: no callback, no resend flag, and
        // failure marks the row FAIL.
        final FunctionMessage functionMessage = (FunctionMessage) baseMessage;
        // 构造一个消息
        RichFunctionMsgEvent richFunctionMsgEvent = new RichFunctionMsgEvent();
        richFunctionMsgEvent.setBaseMessage(functionMessage);
        // 存储消息
        BaseMessageHelper.insertBaseMessage(mContext,functionMessage);
        final Message message = new Message();
        message.setStanzaId(functionMessage.getStanzaId());
        try {
            message.setTo(JidCreate.from(GzbJid.getJid(functionMessage.getTo())));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        message.setType(Message.Type.chat);
        message.addExtension(richFunctionMsgEvent);
        message.addExtension(new DeliveryReceiptRequest());
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setRequest(true);
        message.addExtension(msgStateEvent);
        //启动消息发送检测
        BaseMsgTimeoutDetector.getInstance(mContext).addBaseMessageListener(functionMessage.getId(), functionMessage);
        //发送消息
        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "handlerSendRedPacketMessage happend:" + exception.getMessage());
                BaseMsgTimeoutDetector.getInstance(mContext).removeBaseMessageListener(functionMessage.getId());
                functionMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, functionMessage);
            }
        });
        BaseMsgTimeoutDetector.getInstance(mContext).scheduleDetectorService(functionMessage);
    }

    /**
     * The general config key image.thumbnail.generatedByLocal, false by default, selects the older
     * server-side path; when true the thumbnail is generated locally and uploaded on the serial
     * executor.
     */
    void handlerSendImageMessage(BaseMessage baseMessage, OperateType operateType, GzbChatMessageModule.ISendMessageCallback callback) {
        final ImageMessage imageMessage = (ImageMessage) baseMessage;
        boolean isOldEIM = !SharePreHelper.getGeneralConfig(mContext, "image.thumbnail.generatedByLocal", false);
        Logger.w(TAG, "#handlerSendImageMessage : 使用" + (isOldEIM ? "旧" : "新") + "方式上传图片!");
        if (isOldEIM) {
            handlerSendImageMessageForOldEIM(imageMessage, operateType);
        } else {
            handlerSendImageMessageForNewEIM(imageMessage, operateType, callback);
        }
    }

    /**
     * Older image path. A resend whose image URL is already set skips the apply IQ and uploads
     * straight to that URL; every other case first asks the server for a file id.
     */
    private void handlerSendImageMessageForOldEIM(ImageMessage imageMessage, OperateType operateType) {
        if (operateType == OperateType.RESEND && !TextUtils.isEmpty(imageMessage.getImageUrl())) {//重发
            imageMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            imageMessage.setTransferStatus(TransferStatus.PROGRESS);
            ImageMessageHelper.updateImageTransfer(imageMessage.getId(), imageMessage.getProgress(), imageMessage.getTransferStatus().getValue());
            // Expected readers: room members minus the sender, for example 5 members give 4,
            // otherwise 1.
            if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
            } else {
                imageMessage.setUnReadNum(1);
            }
            // The unread count is also written by stanza id so the existing row for this resend
            // gets the new count.
            BaseMessageHelper.updateUnreadNumByStanzaId(null, imageMessage.getStanzaId(), imageMessage.getUnReadNum());
            BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            upLoadImageFile(imageMessage);
        } else {
            if (operateType == OperateType.RESEND) {//重发
                //请求ApplyFileUpload，获取文件key
                imageMessage.setStatus(BaseMessage.MessageStatus.SENDING);
                imageMessage.setTransferStatus(TransferStatus.PROGRESS);
                ImageMessageHelper.updateImageTransfer(imageMessage.getId(), imageMessage.getProgress(), imageMessage.getTransferStatus().getValue());
                if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
                } else {
                    imageMessage.setUnReadNum(1);
                }
                BaseMessageHelper.updateUnreadNumByStanzaId(null, imageMessage.getStanzaId(), imageMessage.getUnReadNum());
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            } else if (operateType == OperateType.FORWARD) {//转发
                // A forwarded image gets its id cleared so the apply request below obtains an id
                // for this new message.
                imageMessage.setImageId("");
                if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
                } else {
                    imageMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, imageMessage);

            } else {
                if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
                } else {
                    imageMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, imageMessage);
            }
            // SHA-256 over the file lets the server recognise an image it already holds.
            // uploadOnly is false on this path, unlike the voice, file and video requests.
            String hashDigest = DigestUtils.computeCombinedHash(imageMessage.getFilePath(), "SHA-256");
            final ApplyFileUpload iq = ApplyFileUpload.createFileUploadUrl(imageMessage);
            iq.setDownloadUrl(imageMessage.getImageUrl());
            iq.setDigest(hashDigest);
            iq.setUploadOnly(false);
            GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
                @Override
                public void onSuccess(Stanza packet) {
                    // A reply that is not an ApplyFileUpload is ignored, leaving the row in its
                    // sending state.
                    if (packet instanceof ApplyFileUpload) {
                        ApplyFileUpload applyFileUpload = (ApplyFileUpload) packet;
                        imageMessage.setImageId(applyFileUpload.getFileid());
                        // No upload needed: the stored image row and the base row are completed
                        // first, then the chat stanza is sent with no result listener.
                        if (!applyFileUpload.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
                            RichImageMsgEvent richImageMsgEvent = new RichImageMsgEvent();
                            imageMessage.setImageUrl(applyFileUpload.getDownloadUrl());
                            imageMessage.setProgress(1.0);
                            imageMessage.setTransferStatus(TransferStatus.FINISH);
                            imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                            ImageMessageHelper.updateImageMessage(imageMessage);
                            BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
                            richImageMsgEvent.setBaseMessage(imageMessage);
                            Message message = new Message();
                            message.setStanzaId(imageMessage.getStanzaId());
                            try {
                                message.setTo(JidCreate.from(GzbJid.getJid(imageMessage.getTo())));
                            } catch (XmppStringprepException e) {
                                e.printStackTrace();
                            }
                            message.setType(Message.Type.chat);
                            message.addExtension(richImageMsgEvent);
                            MsgStateEvent msgStateEvent = new MsgStateEvent();
                            msgStateEvent.setRequest(true);
                            message.addExtension(msgStateEvent);
                            message.addExtension(new DeliveryReceiptRequest());
                            GzbIMClient.getInstance().sendStanza(message);

                        } else {//之前没有上传过
                            // The upload URL is kept in the image URL field for now; the upload's
                            // finish handler replaces it with the download URL from the HTTP
                            // response.
                            imageMessage.setImageUrl(applyFileUpload.getUploadUrl());
                            upLoadImageFile(imageMessage);
                        }
                    }
                }

                @Override
                public void onFailure(PacketException exception) {
                    // Apply failure marks both transfer and message as failed and clears the URL,
                    // so a later resend goes through the apply request again.
                    Logger.e(TAG, "[ApplyImageFileUpload happend] " + iq.getStanzaId(), exception);
                    imageMessage.setTransferStatus(TransferStatus.ERROR);
                    imageMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                    imageMessage.setImageUrl("");
                    ImageMessageHelper.updateImageMessage(imageMessage);
                    BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
                }
            });
        }
    }

    /**
     * Newer image path: prepares the row on the caller's thread, then queues the thumbnail and
     * original upload on the single upload thread.
     */
    private void handlerSendImageMessageForNewEIM(final ImageMessage imageMessage, final OperateType operateType, final GzbChatMessageModule.ISendMessageCallback callback) {

        // Resend updates the existing row and resets its unread count; forward clears the image id
        // before inserting; a fresh send only computes the count and inserts.
        if (operateType == OperateType.RESEND) {
            imageMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            imageMessage.setTransferStatus(TransferStatus.PROGRESS);
            ImageMessageHelper.updateImageTransfer(imageMessage.getId(), imageMessage.getProgress(), imageMessage.getTransferStatus().getValue());
            if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
            } else {
                imageMessage.setUnReadNum(1);
            }
            BaseMessageHelper.updateUnreadNumByStanzaId(null, imageMessage.getStanzaId(), imageMessage.getUnReadNum());
            BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
        } else if (operateType == OperateType.FORWARD) {
            imageMessage.setImageId("");
            if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
            } else {
                imageMessage.setUnReadNum(1);
            }
            BaseMessageHelper.insertBaseMessage(mContext, imageMessage);
        } else {
            if (imageMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                imageMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(imageMessage.getChatWithId().getId()) - 1);
            } else {
                imageMessage.setUnReadNum(1);
            }
            BaseMessageHelper.insertBaseMessage(mContext, imageMessage);
        }

        mSingleThreadedExecutorService.execute(new Runnable() {
            @Override public void run() {
                // The latch is handed down to applyUploadUrl, which counts it down once the IQ
                // reply has been handled. If uploadImageFiles throws first, the catch counts it
                // down so the worker is not blocked forever.
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    uploadImageFiles(imageMessage, latch, callback, operateType);
                } catch (Exception e) {
                    Logger.e(TAG, "#uploadImageMsgSerially", e);
                    latch.countDown();
                }
                // block until applying upload url complete
                try {
                    // await has no timeout, so the next queued upload task starts only after this
                    // image's apply reply has been processed.
                    latch.await();
                } catch (Exception e) {
                    Logger.e(TAG, "#handlerSendImageMessageForNewEIM", e);
                }
            }
        });
    }

    /**
     * Writes the voice row and the base row in one transaction. An exception skips
     * setTransactionSuccessful, so endTransaction rolls both writes back and the error is only
     * logged.
     */
    private void updateVoiceMessage(Context context, VoiceMessage voice) {
        try {
            DBHelper.beginTransaction();
            VoiceMessageHelper.updateVoiceMessage(voice);
            BaseMessageHelper.updateBaseMessage(context, voice);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "updateVoiceMessage failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * Expected readers: room members minus the sender for a room conversation, for example 10
     * members give 9, otherwise 1.
     */
    private void setMessageUnReadNumber(BaseMessage baseMessage) {
        if (baseMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
            baseMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(baseMessage.getChatWithId().getId()) - 1);
        } else {
            baseMessage.setUnReadNum(1);
        }
    }

    void handlerSendVoiceMessage(BaseMessage baseMessage, OperateType operateType, final GzbChatMessageModule.ISendMessageCallback callback) {
        final VoiceMessage voiceMessage = (VoiceMessage) baseMessage;
        // Resend with a known URL uploads straight to that URL on the serial executor without an
        // apply request.
        if (operateType == OperateType.RESEND && !TextUtils.isEmpty(voiceMessage.getVoiceUrl())) {//重发
            voiceMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            voiceMessage.setTransferStatus(TransferStatus.PROGRESS);
            VoiceMessageHelper.updateVoiceTransfer(voiceMessage.getId(), voiceMessage.getProgress(), voiceMessage.getTransferStatus().getValue());
            BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);

            mSingleThreadedExecutorService.execute(new Runnable() {
                @Override public void run() {
                    // The latch is counted down in finally right after upLoadVoiceFile returns, so
                    // the await below returns at once and the worker moves on while the HTTP
                    // upload continues through its listener.
                    final CountDownLatch latch = new CountDownLatch(1);
                    try {
                        upLoadVoiceFile(voiceMessage, callback, operateType);
                    } catch (Exception e) {
                        Logger.e(TAG, "#upLoadVoiceFile", e);
                    } finally {
                        latch.countDown();
                    }
                    // block until applying upload url complete
                    try {
                        latch.await();
                    } catch (Exception e) {
                        Logger.e(TAG, "#handlerSendVoiceMessage", e);
                    }
                }
            });
        } else {
            // Computed in memory before the row is written, so the insert or update below stores
            // the count.
            setMessageUnReadNumber(voiceMessage);
            if (operateType == OperateType.RESEND) {//重发
                voiceMessage.setStatus(BaseMessage.MessageStatus.SENDING);
                voiceMessage.setTransferStatus(TransferStatus.PROGRESS);
                ImageMessageHelper.updateImageTransfer(voiceMessage.getId(), voiceMessage.getProgress(), voiceMessage.getTransferStatus().getValue());
                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            } else if (operateType == OperateType.FORWARD) {//转发
                // A forwarded voice message loses its old id so the apply request gets one for the
                // new message.
                voiceMessage.setVoiceId("");
                BaseMessageHelper.insertBaseMessage(mContext, voiceMessage);
            } else {
                BaseMessageHelper.insertBaseMessage(mContext, voiceMessage);
            }
            mSingleThreadedExecutorService.execute(new Runnable() {
                @Override public void run() {
                    // Here the latch is counted down in the IQ callbacks of
                    // uploadVoiceMsgSerially, or by the catch if that call throws, so the worker
                    // waits for the server's reply.
                    final CountDownLatch latch = new CountDownLatch(1);
                    try {
                        uploadVoiceMsgSerially(voiceMessage, latch, callback, operateType);
                    } catch (Exception e) {
                        Logger.e(TAG, "#uploadVoiceMsgSerially", e);
                        latch.countDown();
                    }
                    // block until applying upload url complete
                    try {
                        latch.await();
                    } catch (Exception e) {
                        Logger.e(TAG, "#handlerSendVoiceMessage", e);
                    }
                }
            });
        }
    }

    /**
     * Asks the server for a voice file id and sends or uploads depending on the answer. The latch
     * is counted down in every reply path, including a reply that is not an ApplyFileUpload.
     */
    private void uploadVoiceMsgSerially(final VoiceMessage voiceMessage, final CountDownLatch seriallyLatch,
            final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        //请求ApplyFileUpload，获取文件key
        final ApplyFileUpload iq = ApplyFileUpload.createFileUploadUrl(voiceMessage);
        iq.setDownloadUrl(voiceMessage.getVoiceUrl());
        // Voice requests carry only the current voice URL and no digest, with uploadOnly set to
        // true.
        iq.setUploadOnly(true);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                try {
                    if (packet instanceof ApplyFileUpload) {
                        ApplyFileUpload applyFileUpload = (ApplyFileUpload) packet;
                        voiceMessage.setVoiceId(applyFileUpload.getFileid());
                        // The server already has the file: the row is completed in one transaction
                        // and the stanza is sent with a resend flag that matches the operation.
                        if (!applyFileUpload.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
                            RichVoiceMsgEvent richVoiceMsgEvent = new RichVoiceMsgEvent();
                            voiceMessage.setVoiceUrl(applyFileUpload.getDownloadUrl());
                            voiceMessage.setProgress(1.0);
                            voiceMessage.setTransferStatus(TransferStatus.FINISH);
                            voiceMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                            updateVoiceMessage(mContext, voiceMessage);
                            richVoiceMsgEvent.setBaseMessage(voiceMessage);
                            Message message = new Message();
                            message.setStanzaId(voiceMessage.getStanzaId());
                            try {
                                message.setTo(JidCreate.from(GzbJid.getJid(voiceMessage.getTo())));
                            } catch (XmppStringprepException e) {
                                e.printStackTrace();
                            }
                            message.setType(Message.Type.chat);
                            message.addExtension(richVoiceMsgEvent);
                            MsgStateEvent msgStateEvent = new MsgStateEvent();
                            msgStateEvent.setRequest(true);
                            msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
                            message.addExtension(msgStateEvent);
                            message.addExtension(new DeliveryReceiptRequest());
                            GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                                @Override
                                public void onSuccess(Stanza packet) {
                                    if (callback != null) {
                                        callback.sent();
                                    }
                                }

                                @Override
                                public void onFailure(PacketException exception) {
                                    if (callback != null) {
                                        callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                                    }
                                }
                            });
                        } else {//之前没有上传过
                            // The upload URL takes the voice URL's place until the upload finish
                            // handler stores the download URL.
                            voiceMessage.setVoiceUrl(applyFileUpload.getUploadUrl());
                            upLoadVoiceFile(voiceMessage, callback, operateType);
                        }
                    }
                } finally {
                    seriallyLatch.countDown();
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "[ApplyVoiceFileUpload happend] " + iq.getStanzaId(), exception);
                try {
                    voiceMessage.setTransferStatus(TransferStatus.ERROR);
                    if (callback != null) {
                        callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                    }
                    voiceMessage.setVoiceUrl("");
                    updateVoiceMessage(mContext, voiceMessage);
                } finally {
                    seriallyLatch.countDown();
                }
            }
        });
    }

    /**
     * Uploads an image to the URL in its imageUrl field and, on success, sends the image stanza.
     * Used by the older image path.
     */
    void upLoadImageFile(BaseMessage baseMessage) {
        HttpCacheFile cacheFile = new HttpCacheFile();
        final ImageMessage imageMessage = (ImageMessage) baseMessage;
        cacheFile.setCacheType(HttpCacheFile.CacheType.IMAGE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setPath(imageMessage.getFilePath());
        cacheFile.setUrl(imageMessage.getImageUrl());
        cacheFile.setFileSize(imageMessage.getFileSize());
        // The upload URL is saved before uploading, so a resend after a failed upload has a URL
        // and skips the apply request.
        ImageMessageHelper.updateImageUrl(baseMessage.getId(), imageMessage.getImageUrl());
        GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                // Cancelling leaves the message status at SUCCESS with a CANCEL transfer state
                // rather than reporting a failed send.
                imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "onProgress, msgId: " + cacheFile.getId() + ", progress: " + cacheFile.getProgress());
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "upLoadImageFile onError, msgId: " + cacheFile.getId() + ", progress: " + cacheFile.getProgress() + ", errorCode: " + errorCode);
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.ERROR.getValue());
                imageMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                // The upload response body is JSON whose id and downloadURL fields become the
                // image id and URL sent to the peer. A failed or missing response leaves the row
                // untouched.
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                        String messageid = jsonObject.getString("id");
                        String url = jsonObject.getString("downloadURL");
                        final RichImageMsgEvent richImageMsgEvent = new RichImageMsgEvent();
                        imageMessage.setImageId(messageid);
                        imageMessage.setImageUrl(url);
                        // The progress from the cache file is replaced by 1.0 two lines below, so
                        // a finished upload is always stored as complete.
                        imageMessage.setProgress(cacheFile.getProgress());
                        imageMessage.setTransferStatus(TransferStatus.FINISH);
                        imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        imageMessage.setProgress(1.0);
                        richImageMsgEvent.setBaseMessage(imageMessage);
                        Message message = new Message();
                        message.setStanzaId(imageMessage.getStanzaId());
                        try {
                            message.setTo(JidCreate.from(GzbJid.getJid(imageMessage.getTo())));
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        message.setType(Message.Type.chat);
                        message.addExtension(richImageMsgEvent);
                        message.addExtension(new DeliveryReceiptRequest());
                        MsgStateEvent msgStateEvent = new MsgStateEvent();
                        msgStateEvent.setRequest(true);
                        message.addExtension(msgStateEvent);
                        // Sent without a listener, so a stanza failure here is not recorded. The
                        // row is marked finished right after.
                        GzbIMClient.getInstance().sendStanza(message);
                        ImageMessageHelper.updateImageMessage(imageMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Voice counterpart of the image upload. It also reports errors and send results through the
     * callback and keeps the resend flag on the final stanza.
     */
    void upLoadVoiceFile(BaseMessage baseMessage, final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        HttpCacheFile cacheFile = new HttpCacheFile();
        final VoiceMessage voiceMessage = (VoiceMessage) baseMessage;
        cacheFile.setCacheType(HttpCacheFile.CacheType.VOICE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setPath(voiceMessage.getFilePath());
        cacheFile.setUrl(voiceMessage.getVoiceUrl());
        cacheFile.setFileSize(voiceMessage.getFileSize());
        // Persisting the upload URL first lets a resend reuse it and skip the apply request.
        VoiceMessageHelper.updateVoiceUrl(baseMessage.getId(), voiceMessage.getVoiceUrl());
        GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                voiceMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "upLoadVoiceFile onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.ERROR.getValue());
                // Errors store the ERROR transfer state and rewrite the base row with the
                // message's current status; the status is not switched to FAIL here.
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }

                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                        String messageid = jsonObject.getString("id");
                        String url = jsonObject.getString("downloadURL");
                        final RichVoiceMsgEvent richVoiceMsgEvent = new RichVoiceMsgEvent();
                        voiceMessage.setVoiceUrl(url);
                        voiceMessage.setVoiceId(messageid);
                        voiceMessage.setProgress(1.0);
                        voiceMessage.setTransferStatus(TransferStatus.FINISH);
                        voiceMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        richVoiceMsgEvent.setBaseMessage(voiceMessage);
                        final Message message = new Message();
                        message.setStanzaId(voiceMessage.getStanzaId());
                        try {
                            message.setTo(JidCreate.from(GzbJid.getJid(voiceMessage.getTo())));
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        message.setType(Message.Type.chat);
                        message.addExtension(richVoiceMsgEvent);
                        MsgStateEvent msgStateEvent = new MsgStateEvent();
                        msgStateEvent.setRequest(true);
                        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
                        message.addExtension(msgStateEvent);
                        message.addExtension(new DeliveryReceiptRequest());
                        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                            @Override
                            public void onSuccess(Stanza packet) {
                                if (callback != null) {
                                    callback.sent();
                                }
                            }

                            @Override
                            public void onFailure(PacketException exception) {
                                if (callback != null) {
                                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                                }
                            }
                        });
                        // The finished state is written only after the stanza has been handed to
                        // sendStanza, in a single transaction.
                        updateVoiceMessage(mContext, voiceMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Downloads a voice file into the message's file path and keeps the row's transfer state in
     * step with each listener event.
     */
    void downloadVoice(BaseMessage baseMessage) {
        final VoiceMessage voiceMessage = (VoiceMessage) baseMessage;
        HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(voiceMessage.getId());
        cacheFile.setPath(voiceMessage.getFilePath());
        cacheFile.setUrl(voiceMessage.getVoiceUrl());
        cacheFile.setFileSize(voiceMessage.getFileSize());
        cacheFile.setName(voiceMessage.getName());
        GzbIMClient.getInstance().httpFileModule().downLoadFileOnlyForChat(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVoice onStart: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVoice onCancel: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                voiceMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVoice onProgress: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "downloadVoice onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                int transferStatus;
                BaseMessage.MessageStatus messageStatus;
                // 404 means the file is gone on the server: the transfer becomes NOT_EXIST but the
                // message stays SUCCESS. 401 marks an error and requests a new download token; the
                // download is not retried here.
                if (errorCode == 404) {
                    transferStatus = TransferStatus.NOT_EXIST.getValue();
                    messageStatus = BaseMessage.MessageStatus.SUCCESS;
                } else if (errorCode == 401) {
                    transferStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                    GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
                } else {
                    transferStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                }
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), transferStatus);
                voiceMessage.setStatus(messageStatus);
                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            }

            @Override
            public void onFinish(final HttpCacheFile cacheFile, Response response) {
                Logger.d("FileProgressListener", "downloadVoice onFinish: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + response.code());
                // A voice message whose length is 0 gets it from the downloaded file. Durations
                // under 1 are raised to 1, so a zero reading is stored as 1.
                if (voiceMessage.getLength() == 0) {
                    try {
                        final long audioDuration = Base64Utils.getAudioDuration(new File(cacheFile.getPath()));
                        voiceMessage.setLength(audioDuration < 1 ? 1 : audioDuration);
                        VoiceMessageHelper.updateVoiceLength(cacheFile.getId(), voiceMessage.getLength());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                VoiceMessageHelper.updateVoiceTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.FINISH.getValue());
                voiceMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, voiceMessage);
            }
        });
    }

    /**
     * Downloads only the small version of an image by adding thumbnail=small to its URL, then
     * records the decoded width and height.
     */
    void downloadImage(BaseMessage baseMessage) {
        final ImageMessage imageMessage = (ImageMessage) baseMessage;
        HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setPath(imageMessage.getFilePath());
        cacheFile.setFileSize(imageMessage.getFileSize());
        cacheFile.setName(imageMessage.getName());
        final HashMap<String, String> map = new HashMap<>();
        map.put("thumbnail", "small");
        cacheFile.setUrl(UrlUtils.appendParams(imageMessage.getImageUrl(), map));
        GzbIMClient.getInstance().httpFileModule().downLoadFileOnlyForChat(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "downloadImage onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                int transferStatus;
                BaseMessage.MessageStatus messageStatus;
                if (errorCode == 404) {
                    transferStatus = TransferStatus.NOT_EXIST.getValue();
                    messageStatus = BaseMessage.MessageStatus.SUCCESS;
                } else if (errorCode == 401) {
                    transferStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                    GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
                } else {
                    transferStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                }
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), transferStatus);
                imageMessage.setStatus(messageStatus);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                // The options come from the downloaded file, so width and height describe the
                // thumbnail, not the original image.
                BitmapFactory.Options options = BitmapUtils.getImageOptions(cacheFile.getPath());
                imageMessage.setWidth(options.outWidth);
                imageMessage.setHeight(options.outHeight);
                ImageMessageHelper.updateImageOptions(cacheFile.getId(), imageMessage.getWidth(), imageMessage.getHeight());
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), cacheFile.getProgress(), TransferStatus.FINISH.getValue());
                imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }
        });
    }

    /**
     * File counterpart of the voice flow: a resend with a known URL uploads directly, while other
     * cases first ask the server for a file id, on the serial executor.
     */
    void handlerSendSessionFileMessage(BaseMessage baseMessage,OperateType operateType, final GzbChatMessageModule.ISendMessageCallback callback) {
        final FileMessage fileMessage = (FileMessage) baseMessage;
        if (operateType == OperateType.RESEND && !TextUtils.isEmpty(fileMessage.getFileUrl())) {//重发
            fileMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            fileMessage.setTransferStatus(TransferStatus.PROGRESS);
            // Transfer state is written by message id here and again by stanza id below, before
            // the base row and unread count are updated.
            FileMessageHelper.updateFileTrasfer(mContext, fileMessage.getId(), fileMessage.getProgress(),fileMessage.getTransferStatus().getValue());
            if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                fileMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1);
            } else {
                fileMessage.setUnReadNum(1);
            }
            FileMessageHelper.updateFileTrasfer(mContext, fileMessage.getStanzaId(), fileMessage.getProgress(), TransferStatus.INIT.getValue());
            BaseMessageHelper.updateUnreadNumByStanzaId(null, fileMessage.getStanzaId(), fileMessage.getUnReadNum());
            BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            mSingleThreadedExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Counted down in finally right after upLoadFile returns, so the worker does
                    // not wait for the HTTP upload to end.
                    final CountDownLatch latch = new CountDownLatch(1);
                    try {
                        upLoadFile(fileMessage, callback, operateType);
                    } catch (Exception e) {
                        Logger.e(TAG, "#upLoadFile", e);
                    } finally {
                        latch.countDown();
                    }
                    // block until applying upload url complete
                    try {
                        latch.await();
                    } catch (Exception e) {
                        Logger.e(TAG, "#handlerSendSessionFileMessage", e);
                    }
                }
            });
        } else {
            if (operateType == OperateType.RESEND) {//重发
                //请求ApplyFileUpload，获取文件key
                fileMessage.setStatus(BaseMessage.MessageStatus.SENDING);
                fileMessage.setTransferStatus(TransferStatus.PROGRESS);
                FileMessageHelper.updateFileTrasfer(mContext, fileMessage.getId(), fileMessage.getProgress(), fileMessage.getTransferStatus().getValue());
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    fileMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1);
                } else {
                    fileMessage.setUnReadNum(1);
                }
                BaseMessageHelper.updateUnreadNumByStanzaId(null, fileMessage.getStanzaId(), fileMessage.getUnReadNum());
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            } else if (operateType == OperateType.FORWARD) {//转发
                // Forwarded files keep their URL, which the apply request below passes to the
                // server instead of a digest.
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    fileMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1);
                } else {
                    fileMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, fileMessage);

            } else {
                if (fileMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                    fileMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(fileMessage.getChatWithId().getId()) - 1);
                } else {
                    fileMessage.setUnReadNum(1);
                }
                BaseMessageHelper.insertBaseMessage(mContext, fileMessage);
            }

            mSingleThreadedExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Counted down by the IQ callbacks inside uploadSessionFileMsgSerially, or by
                    // the catch if that method throws, so the worker waits for the server's reply.
                    final CountDownLatch latch = new CountDownLatch(1);
                    try {
                        uploadSessionFileMsgSerially(fileMessage, latch, callback, operateType);
                    } catch (Exception e) {
                        Logger.e(TAG, "#uploadSessionFileMsgSerially", e);
                        latch.countDown();
                    }
                    // block until applying upload url complete
                    try {
                        latch.await();
                    } catch (Exception e) {
                        Logger.e(TAG, "#handlerSendSessionFileMessage", e);
                    }
                }
            });
        }
    }
    /**
     * Builds and sends the apply request on the parallel executor; the serial worker stays blocked
     * on the latch until one of the IQ callbacks counts it down.
     */
    private void uploadSessionFileMsgSerially(final FileMessage fileMessage, final CountDownLatch seriallyLatch,
                                              final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {

        ExecutorHelper.executeParallel(new Runnable() {
            @Override public void run() {
                //请求ApplyFileUpload，获取文件key
                final ApplyFileUpload iq = ApplyFileUpload.createFileUploadUrl(fileMessage);
                iq.setUploadOnly(true);
                // A file with no URL is identified by the SHA-256 of its content so the server can
                // match an earlier upload; one that already has a URL is identified by that URL.
                if (TextUtils.isEmpty(fileMessage.getFileUrl())) {
                    iq.setDigest(DigestUtils.computeCombinedHash(fileMessage.getFilePath(), "SHA-256"));
                } else {
                    iq.setDownloadUrl(fileMessage.getFileUrl());

                }
                GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza stanza) {
                        IQ packet = (IQ)stanza;
                        try {
                            // An IQ of a type other than result, such as an error reply, fails the
                            // send: transfer ERROR, message FAIL, callback error and both rows
                            // saved.
                            if (packet.getType() != IQ.Type.result) {
                                fileMessage.setTransferStatus(TransferStatus.ERROR);
                                fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                                if (callback != null) {
                                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                                }
                                FileMessageHelper.updateFileMessage(mContext, fileMessage);
                                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                            } else if (stanza instanceof ApplyFileUpload) {
                                ApplyFileUpload applyFileUpload = (ApplyFileUpload) stanza;
                                fileMessage.setFileId(applyFileUpload.getFileid());
                                // The server's digest is kept with the file so later forwards can
                                // reuse it.
                                if (!applyFileUpload.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
                                    RichFileMsgEvent richMsgEvent = new RichFileMsgEvent();
                                    fileMessage.setFileUrl(applyFileUpload.getDownloadUrl());
                                    fileMessage.setProgress(1.0);
                                    fileMessage.setTransferStatus(TransferStatus.FINISH);
                                    fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                                    fileMessage.setDigest(applyFileUpload.getDigest());
                                    FileMessageHelper.updateFileMessage(mContext, fileMessage);
                                    BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                                    richMsgEvent.setBaseMessage(fileMessage);

                                    Message message = new Message();
                                    message.setStanzaId(fileMessage.getStanzaId());
                                    try {
                                        message.setTo(JidCreate.from(GzbJid.getJid(fileMessage.getTo())));
                                    } catch (XmppStringprepException e) {
                                        e.printStackTrace();
                                    }
                                    message.setType(Message.Type.chat);
                                    message.addExtension(richMsgEvent);
                                    MsgStateEvent msgStateEvent = new MsgStateEvent();
                                    msgStateEvent.setRequest(true);
                                    msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
                                    message.addExtension(msgStateEvent);
                                    message.addExtension(new DeliveryReceiptRequest());
                                    GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                                        @Override
                                        public void onSuccess(Stanza packet) {
                                            if (callback != null) {
                                                callback.sent();
                                            }
                                        }

                                        @Override
                                        public void onFailure(PacketException exception) {
                                            if (callback != null) {
                                                callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                                            }
                                        }
                                    });

                                } else {//之前没有上传过
                                    fileMessage.setFileUrl(applyFileUpload.getUploadUrl());
                                    // The HTTP upload starts from inside the IQ callback; the
                                    // latch is counted down in finally once it has been started,
                                    // not after it completes.
                                    upLoadFile(fileMessage, callback, operateType);
                                }
                            }
                        } finally {
                            seriallyLatch.countDown();
                        }
                    }
                    @Override
                    public void onFailure(PacketException exception) {
                        // Clears the URL so a later resend repeats the apply request; the message
                        // status is not set to FAIL here.
                        Logger.e(TAG, "ApplyFileUpload " + iq.getStanzaId(), exception);
                        try {
                            fileMessage.setTransferStatus(TransferStatus.ERROR);
                            if (callback != null) {
                                callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                            }
                            fileMessage.setFileUrl("");
                            FileMessageHelper.updateFileMessage(mContext, fileMessage);
                            BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                        } finally {
                            seriallyLatch.countDown();
                        }
                    }
                });
            }
        });
    }
    /**
     * 通过http上传文件，然后发送文件消息
     * @param baseMessage
     */
    void upLoadFile(BaseMessage baseMessage, final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        // Uploads a file to the URL in fileUrl, then sends the file stanza with the id and
        // download URL from the JSON response.
        HttpCacheFile cacheFile = new HttpCacheFile();
        final FileMessage fileMessage = (FileMessage) baseMessage;
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setPath(fileMessage.getFilePath());
        cacheFile.setUrl(fileMessage.getFileUrl());
        cacheFile.setFileSize(fileMessage.getFileSize());
        // The upload URL is saved before the transfer so a resend can go straight back to it.
        FileMessageHelper.updateFileUrl(baseMessage.getId(), fileMessage.getFileUrl());
        GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "upLoadFile onStart: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "upLoadFile onCancel: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                // A cancelled upload leaves the message status SUCCESS with a CANCEL transfer
                // state.
                fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            }
            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "upLoadFile onProgress: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener","upLoadFile onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.ERROR.getValue());
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
                // Writes back the message's current status; the transfer state stored above is
                // what marks the error.
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            }
            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                Logger.d("FileProgressListener", "upLoadFile onFinish: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + (response == null));
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                        String messageid = jsonObject.getString("id");
                        String url = jsonObject.getString("downloadURL");
                        final RichFileMsgEvent richFileMsgEvent = new RichFileMsgEvent();
                        fileMessage.setFileUrl(url);
                        fileMessage.setFileId(messageid);
                        // Unlike the image and voice handlers, the stored progress is whatever the
                        // cache file reports at finish.
                        fileMessage.setProgress(cacheFile.getProgress());
                        fileMessage.setTransferStatus(TransferStatus.FINISH);
                        fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        richFileMsgEvent.setBaseMessage(fileMessage);
                        Message message = new Message();
                        message.setStanzaId(fileMessage.getStanzaId());
                        try {
                            message.setTo(JidCreate.from(GzbJid.getJid(fileMessage.getTo())));
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        message.setType(Message.Type.chat);
                        message.addExtension(richFileMsgEvent);
                        MsgStateEvent msgStateEvent = new MsgStateEvent();
                        msgStateEvent.setRequest(true);
                        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
                        message.addExtension(msgStateEvent);
                        message.addExtension(new DeliveryReceiptRequest());
                        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                            @Override
                            public void onSuccess(Stanza packet) {
                                if (callback != null) {
                                    callback.sent();
                                }
                            }

                            @Override
                            public void onFailure(PacketException exception) {
                                if (callback != null) {
                                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                                }
                            }
                        });
                        // Rows are updated after the stanza has been handed off, so a listener
                        // sees FINISH only once the send is under way.
                        FileMessageHelper.updateFileMessage(mContext, fileMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 视频在线发送，并且先通过http上传消息
     * @param baseMessage
     */
    void handlerSendSessionVideoMessage(BaseMessage baseMessage, final OperateType operateType, final GzbChatMessageModule.ISendMessageCallback callback) {
        // Unread count is computed for every operation type, including forward, before the row is
        // written.
        final VideoMessage videoMessage = (VideoMessage) baseMessage;
        setVideoMessageUnReadNum(videoMessage);
        // Resend marks the existing row as sending and resets its count by stanza id; any other
        // operation inserts a new row.
        if (operateType == OperateType.RESEND) {
            videoMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            videoMessage.setVideoTransferStatus(TransferStatus.PROGRESS);
            VideoMessageHelper.updateVideoTrasfer(mContext, videoMessage.getId(), videoMessage.getProgress(), videoMessage.getVideoTransferStatus().getValue());
            BaseMessageHelper.updateUnreadNumByStanzaId(null, videoMessage.getStanzaId(), videoMessage.getUnReadNum());
            BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
        } else {
            BaseMessageHelper.insertBaseMessage(mContext, videoMessage);
        }
        mSingleThreadedExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The latch passes through the thumbnail and video apply requests and is counted
                // down only when the second one has been handled or either fails.
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    uploadVideoSerially(videoMessage, operateType, latch, callback);
                } catch (Exception e) {
                    Logger.e(TAG, "#uploadVideoSerially", e);
                    latch.countDown();
                }
                // block until applying upload url complete
                try {
                    latch.await();
                } catch (Exception e) {
                    Logger.e(TAG, "#handlerSendSessionVideoMessage", e);
                }
            }
        });
    }

    private void uploadVideoSerially(final VideoMessage videoMessage, final OperateType operateType, final CountDownLatch seriallyLatch,
                                     final GzbChatMessageModule.ISendMessageCallback callback) {
        // Step one of two: request an id for the thumbnail. The video request is sent only from
        // this request's success path.
        final ApplyFileUpload applyThumbnailUrlIq = ApplyFileUpload.createVideoUploadUrl(videoMessage, true);
        applyThumbnailUrlIq.setUploadOnly(true);
        // Reusing a stored thumbnail id lets a resend refer to the same server file.
        applyThumbnailUrlIq.setFileid(videoMessage.getThumbnailId());
        // A digest is computed only when the request does not already carry one and the thumbnail
        // file is valid, which avoids hashing on every resend.
        if (TextUtils.isEmpty(applyThumbnailUrlIq.getDigest()) && FileSizeUtils.isFileValid(videoMessage.getThumbnailPath())) {
            applyThumbnailUrlIq.setDigest(DigestUtils.computeCombinedHash(videoMessage.getThumbnailPath(), "SHA-256"));
        }
        GzbIMClient.getInstance().sendStanza(applyThumbnailUrlIq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                // A non-result IQ goes through the same failure handling, which also counts down
                // the latch.
                if (((IQ) stanza).getType() != IQ.Type.result) {
                    onFailure(new PacketException("response iq type is not result"));
                } else if (stanza instanceof ApplyFileUpload)  {
                    final ApplyFileUpload applyFileUpload = (ApplyFileUpload) stanza;
                    Logger.d(TAG, "------onSuccess thumbnailId: " + applyFileUpload.getFileId());
                    videoMessage.setThumbnailId(applyFileUpload.getFileid());
                    // Thumbnail already on the server: it is marked FINISH with the server's
                    // digest and saved, so the upload step can skip it.
                    if (!applyFileUpload.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
                        videoMessage.setThumbnailUrl(applyFileUpload.getDownloadUrl());
                        videoMessage.setThumbnailTransferStatus(TransferStatus.FINISH);
                        videoMessage.setThumbnailDigest(applyFileUpload.getDigest());
                        VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
                    } else {//之前没有上传过
                        Logger.d(TAG, "------onSuccess thumbnailUploadUrl: " + applyFileUpload.getUploadUrl());
                        // The thumbnail URL holds the upload URL until the upload finishes; the
                        // locally computed digest is kept.
                        videoMessage.setThumbnailUrl(applyFileUpload.getUploadUrl());
                        videoMessage.setThumbnailDigest(applyThumbnailUrlIq.getDigest());
                    }
                    // Moves to the video request, which takes over the latch.
                    applyVideoUrlAndUpload(videoMessage, seriallyLatch, callback, operateType);
                } else {
                    // A result that is not an ApplyFileUpload ends the chain silently, only
                    // releasing the serial worker.
                    seriallyLatch.countDown();
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "ApplyThumbnailUpload " + applyThumbnailUrlIq.getStanzaId(), exception);
                try {
                    // Failure marks only the thumbnail transfer, reports an error and saves; the
                    // video step is never reached.
                    videoMessage.setThumbnailTransferStatus(TransferStatus.ERROR);
                    if (callback != null) {
                        callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                    }
                    VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
                    BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
                } finally {
                    seriallyLatch.countDown();
                }
            }
        });
    }

    /**
     * Expected readers for a video: room members minus the sender, for example 6 members give 5,
     * or 1 outside rooms.
     */
    private void setVideoMessageUnReadNum(VideoMessage videoMessage) {
        if (videoMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
            videoMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(videoMessage.getChatWithId().getId()) - 1);
        } else {
            videoMessage.setUnReadNum(1);
        }
    }

    /**
     * Step two: request an id for the video itself, then either send at once or upload the parts
     * still missing.
     */
    private void applyVideoUrlAndUpload(final BaseMessage baseMessage, final CountDownLatch seriallyLatch,
                                        final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        final VideoMessage videoMessage = (VideoMessage) baseMessage;
        final ApplyFileUpload applyVideoUrlIq = ApplyFileUpload.createVideoUploadUrl(videoMessage, false);
        applyVideoUrlIq.setUploadOnly(true);
        applyVideoUrlIq.setFileid(videoMessage.getVideoId());
        // Same rule as for the thumbnail: hash the video only when no digest is set and the file
        // is valid.
        if (TextUtils.isEmpty(applyVideoUrlIq.getDigest()) && FileSizeUtils.isFileValid(videoMessage.getVideoPath())) {
            applyVideoUrlIq.setDigest(DigestUtils.computeCombinedHash(videoMessage.getVideoPath(), "SHA-256"));
        }
        GzbIMClient.getInstance().sendStanza(applyVideoUrlIq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (((IQ) stanza).getType() != IQ.Type.result) {
                    onFailure(new PacketException("response iq type is not result"));
                } else if (stanza instanceof ApplyFileUpload) {
                    final ApplyFileUpload applyFileUpload = (ApplyFileUpload) stanza;
                    Logger.d(TAG, "------onSuccess videoId: " + applyFileUpload.getFileId());
                    videoMessage.setVideoId(applyFileUpload.getFileid());
                    // Video already on the server: marked FINISH with the server's digest so
                    // trySendVideoMessage can succeed without any upload.
                    if (!applyFileUpload.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
                        videoMessage.setVideoUrl(applyFileUpload.getDownloadUrl());
                        videoMessage.setVideoTransferStatus(TransferStatus.FINISH);
                        videoMessage.setVideoDigest(applyFileUpload.getDigest());
                        VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
                    } else {//之前没有上传过
                        Logger.d(TAG, "------onSuccess videoUploadUrl: " + applyFileUpload.getUploadUrl());
                        videoMessage.setVideoUrl(applyFileUpload.getUploadUrl());
                        videoMessage.setVideoDigest(applyVideoUrlIq.getDigest());
                    }
                    try {
                        // trySendVideoMessage sends only when both thumbnail and video are FINISH;
                        // otherwise the unfinished parts are uploaded.
                        if (!trySendVideoMessage(videoMessage, callback, operateType)) {
                            upLoadVideo(baseMessage, callback, operateType);
                        }
                    } finally {
                        // The latch is released once the send or upload has been started, not when
                        // the upload ends.
                        seriallyLatch.countDown();
                    }
                } else {
                    seriallyLatch.countDown();
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "ApplyVideoUpload " + applyVideoUrlIq.getStanzaId(), exception);
                try {
                    videoMessage.setVideoTransferStatus(TransferStatus.ERROR);
                    if (callback != null) {
                        callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                    }
                    videoMessage.setVideoUrl("");
                    VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
                    BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
                } finally {
                    seriallyLatch.countDown();
                }
            }
        });
    }
    /**
     * 上传文件，然后通过http 上传消息
     * @param baseMessage
     */
    void upLoadVideo(BaseMessage baseMessage, final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        // Uploads the thumbnail and video parts that have a URL in one batch, then sends the video
        // stanza from onFinish.
        final VideoMessage videoMessage = (VideoMessage) baseMessage;
        final List<HttpCacheFile> httpCacheFiles = new ArrayList<>();
        final HttpCacheFile cacheFileThum = new HttpCacheFile();
        cacheFileThum.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFileThum.setId(baseMessage.getId());
        Logger.d(TAG, "------uploadVideoForMessage: " + videoMessage.getVideoUrl() + ", " + videoMessage.getThumbnailUrl());
        // A part without a URL is left out of the batch. Each included part is marked done when
        // its transfer state is already FINISH.
        if (!TextUtils.isEmpty(videoMessage.getThumbnailUrl())) {
            cacheFileThum.setPath(videoMessage.getThumbnailPath());
            cacheFileThum.setUrl(videoMessage.getThumbnailUrl());
            cacheFileThum.setFileSize(videoMessage.getThumbnailSize());
            // Both cache files carry the message id, so database updates from either part land on
            // the same row.
            cacheFileThum.setDone(videoMessage.getThumbnailTransferStatus().getValue() == TransferStatus.FINISH.getValue());
            httpCacheFiles.add(cacheFileThum);
        }
        final HttpCacheFile cacheFileVideo = new HttpCacheFile();
        cacheFileVideo.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFileVideo.setId(baseMessage.getId());
        if (!TextUtils.isEmpty(videoMessage.getVideoUrl())) {
            cacheFileVideo.setPath(videoMessage.getVideoPath());
            cacheFileVideo.setUrl(videoMessage.getVideoUrl());
            cacheFileVideo.setFileSize(videoMessage.getVideoSize());
            cacheFileVideo.setDone(videoMessage.getVideoTransferStatus().getValue() == TransferStatus.FINISH.getValue());
            httpCacheFiles.add(cacheFileVideo);
        }
        GzbIMClient.getInstance().httpFileModule().uploadVideoForMessage(httpCacheFiles, new VideoProgressListener() {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.CANCEL.getValue());
                // A cancelled video upload reports an error to the caller, unlike the image, voice
                // and file cancels, which stay silent.
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
                BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
            }

            @Override
            public void onProgress(double progress) {
                Logger.d("VideoProgressListener", "------onProgress msgId: " + videoMessage.getId() + ", progress" + progress);
                // Progress arrives as one value for the whole batch and is written by message id.
                VideoMessageHelper.updateVideoTrasfer(mContext, videoMessage.getId(), progress, TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("VideoProgressListener", "uploadFiles onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), TransferStatus.ERROR.getValue());
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
                BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
            }

            @Override
            public void onFinish(List<HttpCacheFile> completedList, List<Response> responseList) {
                // Ids and URLs are read back from the video row by message id rather than taken
                // from responseList before the message is marked finished and sent.
                String videoId = VideoMessageHelper.getVideoId(videoMessage.getId());
                String videoUrl = VideoMessageHelper.getVideoUrl(videoMessage.getId());
                String thumbnailId = VideoMessageHelper.getThumbnailId(videoMessage.getId());
                String thumbnailUrl = VideoMessageHelper.getThumbnailUrl(videoMessage.getId());
                videoMessage.setVideoId(videoId);
                videoMessage.setVideoUrl(videoUrl);
                videoMessage.setThumbnailId(thumbnailId);
                videoMessage.setThumbnailUrl(thumbnailUrl);
                videoMessage.setVideoTransferStatus(TransferStatus.FINISH);
                videoMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
                BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
                Logger.d("VideoProgressListener", "------onFinish: " + videoMessage.toString());
                sendVideoMessage(videoMessage, callback, operateType);
            }
        });
    }

    /**
     * Builds and sends the video chat stanza with a receipt request and a resend flag that matches
     * the operation; it writes nothing to the database.
     */
    public void sendVideoMessage(final VideoMessage videoMessage, final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        RichVideoMsgEvent richVideoMsgEvent = new RichVideoMsgEvent();
        richVideoMsgEvent.setBaseMessage(videoMessage);
        final Message message = new Message();
        message.setStanzaId(videoMessage.getStanzaId());
        try {
            message.setTo(JidCreate.from(GzbJid.getJid(videoMessage.getTo())));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        message.setType(Message.Type.chat);
        message.addExtension(richVideoMsgEvent);
        MsgStateEvent msgStateEvent = new MsgStateEvent();
        msgStateEvent.setRequest(true);
        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
        message.addExtension(msgStateEvent);
        message.addExtension(new DeliveryReceiptRequest());
        //发送消息
        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (callback != null) {
                    callback.sent();
                }
            }
            @Override
            public void onFailure(PacketException exception) {
                if (callback != null) {
                    callback.error(GzbChatMessageModule.ISendMessageCallback.ERROR.UNKNOWN);
                }
            }
        });
    }

    /** 尝试发送视频消息：缩略图和视频都已上传完成时才发送 */
    public boolean trySendVideoMessage(final VideoMessage videoMessage, final GzbChatMessageModule.ISendMessageCallback callback, final OperateType operateType) {
        // Transfer states are compared by their numeric values; both parts must be FINISH.
        boolean isSucceed = videoMessage.getThumbnailTransferStatus().getValue() == TransferStatus.FINISH.getValue()
                && videoMessage.getVideoTransferStatus().getValue() == TransferStatus.FINISH.getValue();
        if (isSucceed) {
            // Progress and status are stored before the stanza goes out, so the row is already
            // complete when the send starts.
            videoMessage.setProgress(1);
            videoMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
            VideoMessageHelper.updateVideoMessage(mContext, videoMessage);
            BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
            sendVideoMessage(videoMessage, callback, operateType);
        }
        return isSucceed;
    }
    /**
     * 下载文件，然后更新文件
     * @param baseMessage
     */

    void downloadFile(BaseMessage baseMessage, final boolean bResume) {
        // Downloads a file into the shared file directory. A name that would resolve outside that
        // directory is refused, for example ../a.txt, and the row is marked as a failed transfer.
        final FileMessage fileMessage = (FileMessage) baseMessage;
        File file = new File(PATHConstant.FILE_PATH, fileMessage.getFileName());
        if (!isInsideDir(PATHConstant.FILE_PATH, file)) {
            Logger.e(TAG, "downloadFile invalid file name: " + baseMessage.getId());
            FileMessageHelper.updateFileTrasfer(mContext, baseMessage.getId(), fileMessage.getProgress(), TransferStatus.ERROR.getValue());
            fileMessage.setStatus(BaseMessage.MessageStatus.FAIL);
            BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            return;
        }
        HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setUrl(fileMessage.getFileUrl());
        cacheFile.setFileSize(fileMessage.getFileSize());
        cacheFile.setPath(file.getPath());
        cacheFile.setName(file.getName());
        // Resume counts the bytes already on disk as transferred, so the download continues from
        // the partial file.
        if(bResume){
            if(file.exists()){
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    cacheFile.setTransferSize(inputStream.available());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            // A fresh download never overwrites a file: generateUniqueName is applied until a free
            // name is found, for example when report.pdf already exists, and the chosen name and
            // path are saved on the row.
            File newFile = new File(file.getParent(),file.getName());
            while(newFile.exists()){
                String fileName = FileSizeUtils.generateUniqueName(newFile.getName());
                newFile = new File(newFile.getParent(), fileName);
            }
            cacheFile.setPath(newFile.getPath());
            cacheFile.setName(newFile.getName());
            FileMessageHelper.updateFileName(mContext,cacheFile.getId(),newFile.getName(),newFile.getPath());
        }
        GzbIMClient.getInstance().httpFileModule().downLoadFileOnlyForChat(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadFile onStart: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                Logger.e("FileProgressListener", "downloadFile onCancel: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.CANCEL.getValue());
                fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext,fileMessage);
            }
            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                Logger.e("FileProgressListener", "downloadFile onProgress: " + cacheFile.getId() + " " + cacheFile.getProgress());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "downloadFile onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                int fileStatus;
                BaseMessage.MessageStatus messageStatus;
                // 404 marks the file as missing while the message stays SUCCESS; 401 requests a
                // new download token; any other code is a plain failure.
                if (errorCode == 404) {
                    fileStatus = TransferStatus.NOT_EXIST.getValue();
                    messageStatus = BaseMessage.MessageStatus.SUCCESS;
                } else if (errorCode == 401) {
                    fileStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                    GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
                } else {
                    fileStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                }
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), fileStatus);
                fileMessage.setStatus(messageStatus);
                BaseMessageHelper.updateBaseMessage(mContext, fileMessage);
            }
            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                Logger.d("FileProgressListener", "downloadFile onFinish: " + cacheFile.getId());
                FileMessageHelper.updateFileTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.FINISH.getValue());
                fileMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext,fileMessage);

                // Only for files received in one-to-one chats, not synced copies or room files: an
                // OfflineFileReceivedIQ with the file id is sent once the download completes.
                if (!fileMessage.isSync() && !GzbJid.getJid(fileMessage.getChatWithId()).contains("jeconference")) {//只针对接收单聊文件
                    OfflineFileReceivedIQ iq = new OfflineFileReceivedIQ();
                    iq.setFileId(fileMessage.getFileId());
                    GzbIMClient.getInstance().sendStanza(iq);
                }
            }
        });
    }

    /**
     * 下载视频文件，然后更新文件
     * @param baseMessage
     */

    void downloadVideo(BaseMessage baseMessage, final boolean bResume) {
        // The local name comes from the video id plus .mp4; the directory check rejects an id that
        // would place the file outside the video directory.
        final VideoMessage videoMessage = (VideoMessage)baseMessage;
        File file = new File(PATHConstant.VIDEO_PATH, videoMessage.getVideoId() + ".mp4");
        if (!isInsideDir(PATHConstant.VIDEO_PATH, file)) {
            Logger.e(TAG, "downloadVideo invalid file name: " + baseMessage.getId());
            VideoMessageHelper.updateVideoTrasfer(mContext, baseMessage.getId(), videoMessage.getProgress(), TransferStatus.ERROR.getValue());
            videoMessage.setStatus(BaseMessage.MessageStatus.FAIL);
            BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
            return;
        }
        HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(baseMessage.getId());
        cacheFile.setUrl(videoMessage.getVideoUrl());
        cacheFile.setFileSize(videoMessage.getVideoSize());
        cacheFile.setPath(file.getPath());
        cacheFile.setName(file.getName());
        // Resume and unique-name handling follow the same rules as downloadFile.
        if(bResume){
            if(file.exists()){
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    cacheFile.setTransferSize(inputStream.available());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            File newFile = new File(file.getParent(),file.getName());
            while(newFile.exists()){
                String fileName = FileSizeUtils.generateUniqueName(newFile.getName());
                newFile = new File(newFile.getParent(), fileName);
            }
            cacheFile.setPath(newFile.getPath());
            cacheFile.setName(newFile.getName());
            FileMessageHelper.updateFileName(mContext,cacheFile.getId(),newFile.getName(),newFile.getPath());
        }
        GzbIMClient.getInstance().httpFileModule().downLoadFileOnlyForChat(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void onStart(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVideo onStart: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.START.getValue());
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVideo onCancel: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.CANCEL.getValue());
                videoMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext,videoMessage);
            }
            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                Logger.d("FileProgressListener", "downloadVideo onProgress: " + cacheFile.getId() + " " + cacheFile.getProgress());
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.PROGRESS.getValue());
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e("FileProgressListener", "downloadFile onError: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + errorCode);
                int videoStatus;
                BaseMessage.MessageStatus messageStatus;
                if (errorCode == 404) {
                    videoStatus = TransferStatus.NOT_EXIST.getValue();
                    messageStatus = BaseMessage.MessageStatus.SUCCESS;
                } else if (errorCode == 401) {
                    videoStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                    GzbIMClient.getInstance().chatMessageModule().getDownloadToken();
                } else {
                    videoStatus = TransferStatus.ERROR.getValue();
                    messageStatus = BaseMessage.MessageStatus.FAIL;
                }
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(), videoStatus);
                videoMessage.setStatus(messageStatus);
                BaseMessageHelper.updateBaseMessage(mContext, videoMessage);
            }
            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                Logger.d("FileProgressListener", "downloadVideo onFinish: " + cacheFile.getId() + " " + cacheFile.getProgress() + " " + response.code());
                // The final path is stored before the transfer is marked FINISH, so a reader that
                // sees FINISH also sees the path.
                VideoMessageHelper.updateVideoPath(cacheFile.getId(), cacheFile.getPath());
                VideoMessageHelper.updateVideoTrasfer(mContext, cacheFile.getId(), cacheFile.getProgress(),TransferStatus.FINISH.getValue());
                videoMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext,videoMessage);
            }
        });
    }

    /**
     * Compares canonical paths, so .. parts and links are resolved before the check. An empty
     * directory means the root. The trailing separator in the prefix keeps /data/files2/x from
     * passing for /data/files; any IOException counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        File base = TextUtils.isEmpty(dirPath) ? new File(File.separator) : new File(dirPath);
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Newer image upload: computes the digest, builds an optional thumbnail and the original as an
     * ordered upload list, and passes one shared apply request to applyUploadUrl, which owns the
     * latch.
     */
    public void uploadImageFiles(final ImageMessage imageMessage, final CountDownLatch latch, final ISendMessageCallback callback,
                                 final OperateType operateType) {
        TotalFileProgressListener<ImageMessage> uploadCallback = new TotalFileProgressListener<ImageMessage>() {
            // Last aggregated progress, shared by all callbacks so start, cancel and error write a
            // consistent value.
            double mLastProgressValue = 0;
            @Override protected void onStart(UploadInfo<ImageMessage> upInfo) {
                HttpCacheFile cacheFile = upInfo.mHttpCacheFile;
                String messageId = cacheFile.getId();
                mLastProgressValue = cacheFile.getProgress();
                // update message => start
                ImageMessageHelper.updateImageTransfer(messageId, mLastProgressValue, TransferStatus.START.getValue());
            }

            @Override protected void onCancel(UploadInfo<ImageMessage> upInfo) {
                ImageMessageHelper.updateImageTransfer(upInfo.mHttpCacheFile.getId(),
                        mLastProgressValue, TransferStatus.CANCEL.getValue());
                imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override protected void onProgress(UploadInfo<ImageMessage> upInfo) {
                long total = 0;
                // Total bytes over all parts: a part whose upload has started uses its content
                // length, and the rest use the file_bytes size recorded in its extras.
                for (UploadInfo curInfo : mAll) {
                    if (curInfo.mHttpCacheFile != null) {
                        total += curInfo.mHttpCacheFile.getContentLength();
                    } else {
                        total += (Long) curInfo.mExtra.get("file_bytes");
                    }
                }

                long current = 0;
                // Bytes sent so far, counted only for started parts.
                for (UploadInfo curInfo : mStarted) {
                    if (curInfo.mHttpCacheFile != null) {
                        current += curInfo.mHttpCacheFile.getTransferSize();
                    }
                }

                // For example a 50,000-byte thumbnail already sent and a 2,000,000-byte original
                // not yet started give 50000 / 2050000, about 0.024. A total of 0 would make this
                // double division give NaN or infinity rather than throw.
                mLastProgressValue = (current * 1.d) / total;

                HttpCacheFile cacheFile = upInfo.mHttpCacheFile;
                Logger.d(TAG, "onProgress, msgId: " + cacheFile.getId() + ", progress: " + mLastProgressValue + ", UploadInfo: " + upInfo);
                // update  => progress
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), mLastProgressValue, TransferStatus.PROGRESS.getValue());
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            @Override protected void onError(UploadInfo<ImageMessage> upInfo, int errorCode) {

                HttpCacheFile cacheFile = upInfo.mHttpCacheFile;
                Logger.e(TAG, "upLoadImageFile onError, msgId: " + cacheFile.getId() + ", progress: " + mLastProgressValue + ", errorCode: " + errorCode);
                // The last aggregated progress is stored with the error, and the base row is
                // rewritten with its current status.
                ImageMessageHelper.updateImageTransfer(cacheFile.getId(), mLastProgressValue, TransferStatus.ERROR.getValue());
                // update message => error
                if (callback != null) {
                    callback.error(ISendMessageCallback.ERROR.UNKNOWN);
                }
                BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            }

            // Per-part completion is only logged; the message is finished in onFinish.
            @Override protected void onEachFinish(UploadInfo<ImageMessage> upInfo, Response imageResponse) {
                if (imageResponse != null && imageResponse.isSuccessful()) {
                    Logger.d(TAG, "#onEachFinish : " + upInfo);
                }
            }

            // Runs with the last response; its JSON id and downloadURL become the image id and URL
            // sent to the peer.
            @Override protected void onFinish(UploadInfo<ImageMessage> upInfo, Response lastRespond) {
                if (lastRespond != null && lastRespond.isSuccessful()) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(lastRespond.body().string());
                        String messageid = jsonObject.getString("id");
                        String url = jsonObject.getString("downloadURL");
                        final RichImageMsgEvent richImageMsgEvent = new RichImageMsgEvent();
                        imageMessage.setImageId(messageid);
                        imageMessage.setImageUrl(url);
                        imageMessage.setTransferStatus(TransferStatus.FINISH);
                        imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                        imageMessage.setProgress(1.0);
                        richImageMsgEvent.setBaseMessage(imageMessage);
                        final Message message = new Message();
                        message.setStanzaId(imageMessage.getStanzaId());
                        try {
                            message.setTo(JidCreate.from(GzbJid.getJid(imageMessage.getTo())));
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        message.setType(Message.Type.chat);
                        message.addExtension(richImageMsgEvent);
                        message.addExtension(new DeliveryReceiptRequest());
                        MsgStateEvent msgStateEvent = new MsgStateEvent();
                        msgStateEvent.setRequest(true);
                        msgStateEvent.setResend(OperateType.RESEND.equals(operateType));
                        message.addExtension(msgStateEvent);
                        GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                            @Override
                            public void onSuccess(Stanza packet) {
                                if (callback != null) {
                                    callback.sent();
                                }
                            }
                            @Override
                            public void onFailure(PacketException exception) {
                                if (callback != null) {
                                    callback.error(ISendMessageCallback.ERROR.UNKNOWN);
                                }
                            }
                        });
                        // The rows are marked finished only after the stanza has been handed to
                        // sendStanza.
                        ImageMessageHelper.updateImageMessage(imageMessage);
                        BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
                    } catch (IOException e) {
                        Logger.e(TAG, "#onFinish : last = " + upInfo + ", Response = " + lastRespond);
                    }
                }
            }
        };

        List<UploadInfo<ImageMessage>> uploads = new LinkedList<UploadInfo<ImageMessage>>();

        // The digest is computed once and saved on the message and its row, so a resend reuses it
        // instead of hashing the file again.
        String hashDigest = imageMessage.getDigest();
        if (TextUtils.isEmpty(hashDigest)) {
            hashDigest = DigestUtils.computeCombinedHash(imageMessage.getFilePath(), "SHA-256");
            imageMessage.setDigest(hashDigest); //保存digest
            ImageMessageHelper.updateImageDigest(imageMessage.getId(), hashDigest);
        }

        ApplyFileUpload upload = ApplyFileUpload.createFileUploadUrl(imageMessage);
        // The request carries any existing image URL and the digest so the server can recognise a
        // file it already holds.
        upload.setDownloadUrl(imageMessage.getImageUrl());
        upload.setDigest(imageMessage.getDigest());
        upload.setUploadOnly(false);

        // The original file is always uploaded; a thumbnail is added ahead of it only when one is
        // generated below.
        File fileLarge = new File(imageMessage.getFilePath()); //默认为原图！
        //thumbnail#limitation + format
        String mimeType = BitmapUtils.getImageMimeType(fileLarge);
        // Thumbnails are generated only above a size limit: 100 * 1024 = 102,400 bytes by default,
        // or 1,048,576 bytes for GIFs. JPEG sources are saved as JPEG thumbnails, and everything
        // else as PNG.
        long limitation = SharePreHelper.getGeneralConfig(mContext, "image.thumbnailGeneratingLimit", 100 * 1024L);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if ("image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)) {
            format = Bitmap.CompressFormat.JPEG;
        } else if ("image/gif".equalsIgnoreCase(mimeType)) {
            limitation = SharePreHelper.getGeneralConfig(mContext, "image.gifGeneratingLimit", 1024 * 1024L);
        }

        {//创建小图的逻辑
            File fileSmall = fileLarge;
            // For example an 80 KB JPEG stays under the default limit, so only the original is
            // queued.
            if (fileLarge.length() > limitation) { //大于limit，才生成缩略图！
                //在后台创建缩略图
                int larger = SharePreHelper.getGeneralConfig(mContext, "image.thumbnailSize", 300);
                Bitmap bitmap = BitmapUtils.getBitmapFromFile(imageMessage.getFilePath(), larger * 2, larger * 2);
                bitmap = BitmapUtils.rotateBitmap(bitmap, BitmapUtils.getPhotoOrientationRotate(fileLarge.getPath()));
                Bitmap bitmapSmall = BitmapUtils.resizeBitmap(bitmap, larger, larger);
                if (bitmapSmall != null) {
                    // Quality 80; the digest in the file name means the same image always maps to
                    // the same thumbnail file.
                    fileSmall = saveBmpToDisk(bitmapSmall, 80, format, PATHConstant.THUMBNAIL_IMAGE_PATH, "upload_small_bmp_" + hashDigest);
                } else {
                    Logger.e(TAG, "can not generate thumbnail");
                }
            }
            // 实际上传的缩略图大小
            upload.setSmallImageSize(fileSmall.length());

            // 生成了缩略图时，先上传缩略图
            if (!fileSmall.equals(fileLarge)) {
                UploadInfo<ImageMessage> smallFileUploadInfo = new UploadInfo<ImageMessage>(upload, imageMessage, uploadCallback);
                smallFileUploadInfo.mExtra.put("thumbnail", "small");
                smallFileUploadInfo.mExtra.put("small_bmp_file", fileSmall);
                smallFileUploadInfo.mExtra.put("file_bytes", fileSmall.length());
                upload.setUploadOnly(true);
                uploads.add(smallFileUploadInfo);
            }
        }

        //大图最后上传
        UploadInfo<ImageMessage> largeFileUploadInfo = new UploadInfo<ImageMessage>(upload, imageMessage, uploadCallback);
        // The original always comes last, and its file_bytes value feeds the progress total until
        // its upload starts.
        largeFileUploadInfo.mExtra.put("thumbnail", "large");
        largeFileUploadInfo.mExtra.put("file_bytes", imageMessage.getFileSize());
        uploads.add(largeFileUploadInfo);

        // From here the latch belongs to applyUploadUrl, which counts it down in both reply paths.
        this.applyUploadUrl(upload, uploads, latch, callback);
    }

    @WorkerThread
    public File saveBmpToDisk(Bitmap bitmap, int quality,
                              Bitmap.CompressFormat compressFormat,
                              String dirPath, String fileName) {
        // Null bitmap, empty directory or empty file name return null and write nothing.
        if (bitmap == null) {
            return null;
        } else if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        File bmpFile = null;
        FileOutputStream out = null;
        try {
            File dir = new File(dirPath);
            // Missing directories are created first; a failure shows up as an exception in the
            // write below.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            bmpFile = new File(dir, fileName);
            // An existing file is reused and overwritten, since FileOutputStream truncates it.
            if (!bmpFile.exists()) {
                bmpFile.createNewFile();
            }
            bmpFile.setReadable(true);
            bmpFile.setWritable(true);
            out = new FileOutputStream(bmpFile);
            // Android ignores the quality value for PNG, which is lossless, so 80 affects only
            // JPEG output.
            bitmap.compress(compressFormat, quality, out);
        } catch (Throwable t) {
            Logger.e(TAG, "# saveSmallBmp : ", t);
        } finally {
            // Flush and close errors are swallowed so the method can still return the file.
            if (null != out) {
                try {  out.flush(); } catch (Throwable ig) {}
                try { out.close(); } catch (Throwable ig) {}
            }
        }
        return bmpFile;
    }

    /** 请求上传upload_key，获取后才可正式上传图片 */
    private void applyUploadUrl(final ApplyFileUpload upload, final List<UploadInfo<ImageMessage>> uploadInfos,
                                final CountDownLatch seriallyLatch, final ISendMessageCallback callback) {
        // One-element array so the anonymous listener can record the entry being processed; a
        // failure reports against that entry, which is the first one if no success has run.
        final UploadInfo[] current = new UploadInfo[] { uploadInfos.get(0) };

        IRequestListener uploadCallback = new IRequestListener() {
            // A single IQ reply serves every entry; each entry is given the same response before
            // it is processed.
            @Override public void onSuccess(final Stanza packet) {
                if (packet instanceof ApplyFileUpload) {
                    // The entries are processed on the parallel executor, off the thread that
                    // delivered the IQ reply.
                    ExecutorHelper.executeParallel(new Runnable() {
                        @Override public void run() {
                            try {
                                // Entries run in list order, thumbnail first. The loop moves to
                                // the next entry only while the previous one's mIsUploadedSuccess
                                // is true; otherwise it stops there.
                                for (UploadInfo uploadInfo : uploadInfos) {
                                    current[0] = uploadInfo;
                                    //Get upload key
                                    uploadInfo.mIqResponse = (ApplyFileUpload) packet;
                                    onObtainUploadUrlSuccess(uploadInfo, callback);
                                    if (!uploadInfo.mIsUploadedSuccess) break; //停在最后一次上传或者出错;
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "# onSuccess", e);
                            } finally {
                                // Released in finally whether or not the loop throws, so the
                                // serial worker always resumes after the reply.
                                seriallyLatch.countDown();
                            }
                        }
                    });
                }
            }

            @Override public void onFailure(PacketException exception) {
                // A failed apply request marks the current entry's image as an error and still
                // releases the serial worker.
                try {
                    onObtainUploadUrlFailure(exception, current[0], callback);
                } catch (Exception e) {
                    Logger.e(TAG, "onFailure", e);
                } finally {
                    seriallyLatch.countDown();
                }
            }
        };

        GzbIMClient.getInstance().sendStanza(upload, uploadCallback);
    }

    private void onObtainUploadUrlFailure(PacketException exception, UploadInfo<ImageMessage> uploadInfo,
                                          ISendMessageCallback callback) {
        // The message and request are taken from the entry, so failures report the stanza id of
        // the shared apply request.
        ApplyFileUpload iq = uploadInfo.mIqRequest;
        ImageMessage imageMessage = uploadInfo.mImageMessage;
        Logger.e(TAG, "#onObtainUploadUrlFailure : " + iq.getStanzaId(), exception);
        imageMessage.setTransferStatus(TransferStatus.ERROR);
        if (callback != null) {
            callback.error(ISendMessageCallback.ERROR.UNKNOWN);
        }
        // Clearing the URL makes a later resend start over with a fresh apply request.
        imageMessage.setImageUrl("");
        ImageMessageHelper.updateImageMessage(imageMessage);
        BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
    }

    /** 上传upload_key成功之后的回调，里面也有callback.sent和callback.error回调.
     * @param callback */
    private void onObtainUploadUrlSuccess(UploadInfo<ImageMessage> uploadInfo, final ISendMessageCallback callback) {
        // Handles the server's answer for one entry: either the image already exists and the
        // stanza is sent now, or the entry's file is uploaded to the returned URL.
        ApplyFileUpload request = uploadInfo.mIqRequest;
        ApplyFileUpload response = uploadInfo.mIqResponse;
        final ImageMessage imageMessage = uploadInfo.mImageMessage;

        // The digest from the request is copied back, so the saved message matches what the server
        // compared.
        imageMessage.setDigest(request.getDigest());
        imageMessage.setImageId(response.getFileid());
        // Server already holds the file: the rows are completed first, then the stanza is sent
        // without a resend flag, and the callback reports the send result.
        if (!response.isNeedUpload()) {//文件已经在服务器端存在,直接发送结果
            RichImageMsgEvent richImageMsgEvent = new RichImageMsgEvent();
            imageMessage.setImageUrl(response.getDownloadUrl());
            imageMessage.setProgress(1.0);
            imageMessage.setTransferStatus(TransferStatus.FINISH);
            imageMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
            ImageMessageHelper.updateImageMessage(imageMessage);
            BaseMessageHelper.updateBaseMessage(mContext, imageMessage);
            richImageMsgEvent.setBaseMessage(imageMessage);
            Message xmppMsg = new Message();
            xmppMsg.setStanzaId(imageMessage.getStanzaId());
            try {
                xmppMsg.setTo(JidCreate.from(GzbJid.getJid(imageMessage.getTo())));
            } catch (XmppStringprepException e) {
                Logger.e(TAG, "#uploadSingleFile : ", e);
            }
            xmppMsg.setType(Message.Type.chat);
            xmppMsg.addExtension(richImageMsgEvent);
            MsgStateEvent msgStateEvent = new MsgStateEvent();
            msgStateEvent.setRequest(true);
            xmppMsg.addExtension(msgStateEvent);
            xmppMsg.addExtension(new DeliveryReceiptRequest());
            GzbIMClient.getInstance().sendStanza(xmppMsg, new IRequestListener() {
                @Override
                public void onSuccess(Stanza packet) {
                    if (callback != null) {
                        callback.sent();
                    }
                }
                @Override
                public void onFailure(PacketException exception) {
                    if (callback != null) {
                        callback.error(ISendMessageCallback.ERROR.UNKNOWN);
                    }
                }
            });
        } else {//之前没有上传过
            // The upload URL occupies the image URL field until the upload's finish handler stores
            // the download URL.
            imageMessage.setImageUrl(response.getUploadUrl());
            upLoadImageFile(uploadInfo);
        }
    }

    /**
     * Uploads one entry's file. The listener forwards every event to the entry, which passes it on
     * to the shared progress listener it was built with.
     */
    private void upLoadImageFile(final UploadInfo<ImageMessage> uploadInfo) {
        final ImageMessage imageMessage = uploadInfo.mImageMessage;
        HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.IMAGE);
        cacheFile.setId(imageMessage.getId());
        // The original file is used for the large entry and for any entry without a thumbnail
        // marker.
        if ("large".equals(uploadInfo.mExtra.get("thumbnail")) || uploadInfo.mExtra.get("thumbnail") == null) {// 大图
            cacheFile.setPath(imageMessage.getFilePath());
            cacheFile.setUrl(imageMessage.getImageUrl());
            cacheFile.setFileSize(imageMessage.getFileSize());
        } else { //小图
            // The thumbnail entry uploads the saved small file; if that file is gone, the original
            // is uploaded in its place.
            File file = (File) uploadInfo.mExtra.get("small_bmp_file");
            if (file != null && file.exists() && file.isFile()) {
                cacheFile.setPath(file.getPath());
                cacheFile.setFileSize(file.length());
            } else {
                cacheFile.setPath(imageMessage.getFilePath());
                cacheFile.setFileSize(imageMessage.getFileSize());
            }
            // The thumbnail goes to the same upload URL with thumbnail=small added, so the server
            // can store it as the small version.
            cacheFile.setUrl(imageMessage.getImageUrl() + "&thumbnail=small");
        }

        // Stored on the entry so the progress listener can read its content length and bytes sent
        // when aggregating.
        uploadInfo.mHttpCacheFile = cacheFile;
        ImageMessageHelper.updateImageUrl(imageMessage.getId(), imageMessage.getImageUrl());
        GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile, new FileProgressListener(cacheFile) {
            @Override
            public void update(long bytesRead, long contentLength, boolean done,
                               Request networkRequest, Request request,
                               Response networkResponse, Response response) {
                // Passes through to the base listener unchanged, which is what raises the start,
                // progress, error and finish callbacks below.
                super.update(bytesRead, contentLength, done, networkRequest, request, networkResponse, response);
            }

            @Override
            public void onStart(HttpCacheFile cacheFile) {
                uploadInfo.onStart();
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                uploadInfo.onCancel();
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                uploadInfo.onProgress();
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                uploadInfo.onError(errorCode);
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                uploadInfo.onFinish(response);
            }
        });
    }
}
