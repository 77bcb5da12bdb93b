/*
 * Sends, fetches, reads, deletes and cancels chat messages over an XMPP connection and keeps the
 * local message database in step. Outgoing messages are dispatched by runtime type to per-kind
 * handlers on one dedicated send thread, inside a database transaction. Archive queries (recent,
 * history, per-conversation and by id) pull messages from the server, turn cancelled ones into
 * notice messages, drop deleted ones and bulk-insert the rest. Responses from the recent and
 * history queries are processed one page at a time on a second single-thread executor. A
 * main-looper Handler posts a recycle worker that deletes aged read and unread messages on a
 * background executor and reposts itself every minute while enabled. A concurrent map records
 * locally cancelled text messages until clearExpiredMessages drops entries older than five
 * minutes.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.ImageMessageHelper;
import com.syvitec.sdk.dba.chatmessage.VideoMessageHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.event.RingAndVibrateEvent;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.im.ResendMsgsTasksManager;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CancelArchiveMessageIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.DelArchiveMessageIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.QueryRecentArchiveMsgIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyDownloadTokenIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileTranSpondIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFilesCountIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFilesGetIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.UnProcessedOfflineFilesGetIQ;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GzbChatMessageModule {

    private final static String TAG = "GzbChatMessageModule";
    private Context mContext;
    private IMLib imLib;
    /**
     * Milliseconds-since-epoch as a string, set through setFetchMessageTimestamp. When it is not
     * empty, the conversation-less fetchMessages parses it with Long.valueOf and formats it as a
     * UTC ISO start time for the first recent-archive request. An empty value sends an empty start
     * time.
     */
    private String fetchMessageTimestamp = "";
    /**
     * Bound to the main looper and used only to delay-post the recycle worker. The worker's run()
     * just hands the real pass to ExecutorHelper, so no deletion runs on the main thread.
     */
    private Handler mMessageHandler;
    /**
     * Written under the instance lock by start and stop, and read without the lock by the
     * background pass. volatile makes a stop visible to a pass that is already on the executor, so
     * it skips the reschedule at the end.
     */
    private volatile boolean mRecycleTaskEnabled;
    /**
     * Keyed by message id. Values are TextMessage entries whose timestamp is the moment of local
     * cancellation in server-adjusted time. A concurrent map is needed because cancelMessages
     * writes from an executor thread while request callbacks and clearExpiredMessages remove
     * entries.
     */
    private Map<String, TextMessage> mCancelledMessages;
    /**
     * Replaced on every start of the recycle task. It is called from the executor thread after
     * each deletion pass, not on the main thread.
     */
    private IMessageRecycleListener mMsgRecycleListener;
    /**
     * Posted on mMessageHandler. One pass checks each of the two recycle kinds against its own
     * interval and config flag, then reposts the worker for one minute later.
     */
    Runnable mRecycleMessagesWorker = new Runnable() {
        // Age after which unread messages are deleted, from config key "msg.idleTime", defaulting
        // to 90 days (90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms). The long literal keeps the
        // product from overflowing int. The value also caps the idle time of read messages.
        private long getMessageExpireTime () {
            return SharePreHelper.getGeneralConfig(mContext, "msg.idleTime", 90 * 24 * 60 * 60 * 1000L);
        }

        // Deletes unread messages older than the expiry, at most once per "msg.recycle.interval"
        // (default 24 h). All times are the local clock plus the stored server offset. Example:
        // offset 0, last pass 25 h ago, interval 24 h: 25 h ≥ 24 h, so it deletes unread rows with
        // timestamps before now − 90 days, then records the new pass time.
        private void recycleUnReadMessages() {
            long offset = UserPreHelper.getTimeOffset(mContext);
            long now = System.currentTimeMillis() + offset;
            long lastTimestamp = UserPreHelper.getRecycleUnReadMessageTimestamp(mContext);
            long interval = SharePreHelper.getGeneralConfig(mContext, "msg.recycle.interval", 24 * 60 * 60 * 1000);
            if (now - lastTimestamp >= interval) {
                long idleTime = getMessageExpireTime();
                Logger.i(TAG, "exec recycle all messages task, interval:" + interval + ", idleTime:" + idleTime);
                // The cutoff is an absolute timestamp, so the helper deletes rows older than it
                // rather than computing ages itself.
                BaseMessageHelper.delAllUnReadMessages(mContext, now - idleTime);

                if (mMsgRecycleListener != null) {
                    mMsgRecycleListener.onUnReadMsgRecycled();
                }

                // The clock is read again after the deletion, so the next interval is measured
                // from the end of this pass, not from its start.
                long newTimestamp = System.currentTimeMillis() + offset;
                UserPreHelper.saveRecycleUnReadMessageTimestamp(mContext, newTimestamp);
            }
        }

        // Same scheme for read messages, with a 5-minute default interval. The idle time is the
        // smaller of "msg.idleTime.read" (default 30 min) and the unread expiry. Example: read
        // idle 30 min and expiry 90 days give 30 min; if "msg.idleTime" were set to 10 min, read
        // messages would be kept only 10 min, so they never outlive unread ones.
        private void recycleReadedMessages() {
            long offset = UserPreHelper.getTimeOffset(mContext);
            long now = System.currentTimeMillis() + offset;
            long lastTimestamp = UserPreHelper.getRecycleReadedMessageTimestamp(mContext);
            long interval = SharePreHelper.getGeneralConfig(mContext, "msg.recycle.interval.read", 5 * 60 * 1000);
            if (now - lastTimestamp >= interval) {
                long idleTime = Math.min(SharePreHelper.getGeneralConfig(mContext, "msg.idleTime.read", 30 * 60 * 1000),
                        getMessageExpireTime());
                Logger.i(TAG, "exec recycle readed messages task, interval:" + interval + ", idleTime:" + idleTime);
                BaseMessageHelper.delAllReadedMessages(mContext, now - idleTime);

                if (mMsgRecycleListener != null) {
                    mMsgRecycleListener.onReadedMsgRecycled();
                }

                long newTimestamp = System.currentTimeMillis() + offset;
                UserPreHelper.saveRecycleReadedMessageTimestamp(mContext, newTimestamp);
            }
        }

        // Runs on the main looper. It only schedules work, so the main thread never waits on
        // database deletes.
        @Override
        public void run() {
            Logger.i(TAG, "post recycle messages task.");
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the executor thread because stopRecycleMessagesTask may
                    // have run between posting the worker and this pass starting.
                    if (!mRecycleTaskEnabled) {
                        return;
                    }

                    // Each recycle kind is enabled separately by a config flag that defaults to
                    // false. With neither flag set, a pass deletes nothing but still reschedules
                    // itself.
                    if (SharePreHelper.getGeneralConfig(mContext, "msg.client.recycle.enabled", false)) {
                        recycleUnReadMessages();
                    }

                    if (SharePreHelper.getGeneralConfig(mContext, "msg.client.recycle.enabled.read", false)) {
                        recycleReadedMessages();
                    }

                    // Reschedules itself one minute later, unless the task was stopped while
                    // this pass ran. The per-pass intervals decide whether each minute actually
                    // deletes anything.
                    synchronized (GzbChatMessageModule.this) {
                        if (mRecycleTaskEnabled) {
                            startRecycleMessagesTask(mMsgRecycleListener, 60 * 1000L);
                        }
                    }
                }
            });
        }
    };
    /**
     * Single send thread: every public sendMessage call is queued here, so dispatches run one at a
     * time in submission order.
     */
    private ThreadPoolExecutor mMessageExecutorService;
    /**
     * Single processing thread for recent-archive and history pages. Each page is classified and
     * inserted before the next request is issued from this thread, so pages are written in order.
     */
    private ThreadPoolExecutor mSingleThreadedExecutorService;

    /**
     * Builds two one-thread pools with unbounded queues and daemon threads. A daemon thread does
     * not keep the process alive on its own account.
     */
    public GzbChatMessageModule(Context context) {
        mMessageHandler = new Handler(Looper.getMainLooper());
        mRecycleTaskEnabled = false;
        mCancelledMessages = new ConcurrentHashMap<>();

        mContext = context;

        mSingleThreadedExecutorService = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    // Used only to build thread names such as "GZB-Message Handler
                    // Executor(SingleThread) 0". The pool calls newThread only when it needs a
                    // worker.
                    private final String name = "Message Handler Executor(SingleThread)";
                    // Increases each time the pool creates a thread. With core-thread timeout on,
                    // a new thread, and a new number, follows every idle minute.
                    private int count = 0;
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        thread.setName("GZB-" + name + " " + count++);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets the single core thread exit after one idle minute; the next task starts a fresh
        // thread. Queued tasks still run in order because the pool never holds more than one
        // thread.
        mSingleThreadedExecutorService.allowCoreThreadTimeOut(true);

        mMessageExecutorService = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final String name = "Send Message Handler Executor(SingleThread)";
                    private int count = 0;

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        thread.setName("GZB-" + name + " " + count++);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mMessageExecutorService.allowCoreThreadTimeOut(true);
    }

    /**
     * Stores the IMLib instance and registers a new listener/filter pair for sync packets with the
     * client.
     */
    public void onBind(IMLib imLib_) {
        this.imLib = imLib_;
        GzbIMClient.getInstance().addSyncPacketListener(new ChatMessageListenerImpl(), new ChatMessageFilterImpl());
    }

    /**
     * Stops the recycle task first, so no new deletion pass is posted while per-user state is
     * being torn down.
     */
    public void onUnBind() {
        stopRecycleMessagesTask();
        ResendMsgsTasksManager.getInstance().stop(); // its rescans read the user's database, which logout closes
        // Clears the helper's cached last messages and sending-message records for the session
        // that is ending.
        BaseMessageHelper.removeAllLastMsg();
        BaseMessageHelper.removeAllSendingMessages();
    }

    /**
     * Synchronized with stopRecycleMessagesTask and with the worker's reschedule block. Calling
     * stop first removes any pending post, so at most one worker waits on the handler. The delay
     * is 0 from the public overload and 60,000 ms from the worker's own reschedule.
     */
    private synchronized void startRecycleMessagesTask(IMessageRecycleListener listener, long delay) {
        stopRecycleMessagesTask();
        mMessageHandler.postDelayed(mRecycleMessagesWorker, delay);
        mRecycleTaskEnabled = true;
        mMsgRecycleListener = listener;
    }

    /**
     * The first pass is posted with no delay; later passes follow every minute until stopped.
     */
    public void startRecycleMessagesTask(IMessageRecycleListener listener) {
        startRecycleMessagesTask(listener, 0L);
    }

    /**
     * Removes a pending post and clears the flag. A pass already on the executor finishes its
     * current deletions but then sees the flag off and does not repost itself.
     */
    public synchronized void stopRecycleMessagesTask() {
        mMessageHandler.removeCallbacks(mRecycleMessagesWorker);
        mRecycleTaskEnabled = false;
    }

    /**
     * Passes the message to ResendMsgsTasksManager.normalSend before queuing it and again after a
     * successful send; an error calls markResendTimes instead. The actual dispatch runs later on
     * the single send thread, so this method returns at once.
     */
    public void sendMessage(final BaseMessage message, final ISendMessageCallback callback) {
        ResendMsgsTasksManager.getInstance().normalSend(message);
        // The wrapper runs the manager calls in finally blocks, so the resend bookkeeping happens
        // even when the caller's callback throws. A null callback is allowed.
        final ISendMessageCallback wrapCB = new ISendMessageCallback() {
            @Override
            public void sent() {
                try {
                    if (callback != null) {
                        callback.sent();
                    }
                } finally {
                    ResendMsgsTasksManager.getInstance().normalSend(message);
                }
            }

            @Override
            public void error(ISendMessageCallback.ERROR error) {
                try {
                    if (callback != null) {
                        callback.error(error);
                    }
                } finally {
                    ResendMsgsTasksManager.getInstance().markResendTimes(message);
                }
            }
        };
        // The whole per-type dispatch runs inside one database transaction on the send thread. If
        // the handler throws, the exception is logged and the transaction ends without being
        // marked successful.
        mMessageExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper.beginTransaction();
                    sendMessage(message, OperateType.SEND, wrapCB);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(TAG, "sendMessage failed:" + e);
                } finally {
                    DBHelper.endTransaction();
                }
            }
        });
    }

    /**
     * The first matching instanceof branch wins. The OperateType (SEND, RESEND or FORWARD) tells
     * the handler which path it is on. A message of none of the listed types is not sent and its
     * callback is not called.
     */
    private void sendMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        if (baseMessage instanceof TextMessage) {
            sendTextMessage(baseMessage, operateType, callback);
        } else if (baseMessage instanceof ImageMessage) {
            sendImageMessage(baseMessage, operateType, callback);
        } else if (baseMessage instanceof VoiceMessage) {
            sendVoiceMessage(baseMessage, operateType, callback);
        } else if (baseMessage instanceof FileMessage) {
            // FileMessage goes through the session-file path of RichMessageHandler, not through
            // sendFileMessage.
            sendSessionFileMessage(baseMessage, operateType, callback);
        } else if (baseMessage instanceof VideoMessage) {
            sendSessionVideoMessage(baseMessage, operateType, callback);
        } else if (baseMessage instanceof CustomMessage) {
            // The custom handler receives only the message; the operate type and the callback are
            // not passed on.
            sendCustomMessage((CustomMessage)baseMessage, operateType, callback);
        } else if (baseMessage instanceof EmoticonMessage) {
            sendEmoticonMessage(baseMessage, operateType, callback);
        }else if (baseMessage instanceof RedPacketMessage) {
            // Red-packet and function messages likewise reach their handler without the operate
            // type or the callback.
            sendRedPacketMessage(baseMessage, operateType, callback);
        } else if(baseMessage instanceof FunctionMessage) {
            sendFunctionMessage(baseMessage, operateType, callback);
        } else if(baseMessage instanceof RichContentMessage) {
            // A new TextMessage is built from the rich message's plain text, addressed to the same
            // recipient with the same conversation type, and that new object is what gets sent.
            baseMessage = TextMessage.createForSend(GzbJid.getJid(baseMessage.getTo()), ((RichContentMessage) baseMessage).getPlainText(),baseMessage.getConversationType());
            sendTextMessage(baseMessage, operateType, callback);// 以文本消息发送
        }
    }

    /**
     * Loads the stored message by id on the parallel executor and resends it with
     * OperateType.RESEND. This path skips the send thread, the transaction and the resend-manager
     * wrapper. An unknown id does nothing and never calls the callback.
     */
    public void reSendMessage(final String messageId, final ISendMessageCallback callback) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(messageId);
                if (baseMessage != null) {
                    sendMessage(baseMessage, OperateType.RESEND, callback);
                }
            }
        });
    }

    /**
     * Loads the message off the caller's thread. A null result, for an unknown id, is ignored by
     * the BaseMessage overload.
     */
    public void forwardMessage(final String messageId, final String to, final GzbConversationType type,
                               final ISendMessageCallback callback) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(messageId);
                forwardMessage(baseMessage, to, type, callback);
            }
        });
    }

    /**
     * Forwards the messages one after another in list order, all with the same callback, so the
     * callback can fire once for each message sent.
     */
    public void forwardMessage(final List<String> messageIdList, final String to, final GzbConversationType type,
                               final ISendMessageCallback callback) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (String baseMessageId : messageIdList) {
                    BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(baseMessageId);
                    forwardMessage(baseMessage, to, type, callback);
                }
            }
        });
    }

    /**
     * Turns the loaded message into a new outgoing one in place: the current user as sender, the
     * target as both recipient and chat partner, and one fresh UUID as both id and stanza id. It
     * also sets SENDING status, the send direction and the read state. The send runs on the
     * caller's thread, outside the send executor and without a transaction.
     */
    public void forwardMessage(BaseMessage baseMessage, String withId, GzbConversationType type, final ISendMessageCallback callback) {
        if (baseMessage != null) {
            baseMessage.setFrom(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
            baseMessage.setTo(new GzbId(withId, type));
            baseMessage.setChatWithId(new GzbId(withId, type));
            String id = StringUtils2.generateUuid();
            baseMessage.setId(id);
            baseMessage.setStanzaId(id);
            baseMessage.setStatus(BaseMessage.MessageStatus.SENDING);
            baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
            baseMessage.setUnread(false);
            // Server-adjusted send time. Example: local clock 1,000,000 ms with server offset
            // −2,000 ms gives a timestamp of 998,000.
            baseMessage.setTimestamp(System.currentTimeMillis() + GzbIMClient.getInstance().getServerTimeOffset());
            sendMessage(baseMessage, OperateType.FORWARD, callback);
        }
    }

    private void sendTextMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendTextMessage(baseMessage, operateType, callback);
    }

    private void sendImageMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendImageMessage(baseMessage, operateType, callback);
    }

    private void sendVoiceMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendVoiceMessage(baseMessage, operateType, callback);
    }

    /**
     * Uses FileMessageHandler and passes only the message and the operate type.
     */
    private void sendFileMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        FileMessageHandler.getInstance(mContext).handlerSendFileMessage(baseMessage, operateType);
    }

    private void sendSessionFileMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendSessionFileMessage(baseMessage, operateType, callback);
    }

    private void sendSessionVideoMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendSessionVideoMessage(baseMessage, operateType, callback);
    }

    private void sendCustomMessage(final CustomMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        CustomMessageHandler.getInstance().handlerSendMessage(baseMessage);
    }

    private void sendEmoticonMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendEmoticonMessage(baseMessage, operateType, callback);
    }

    private void sendRedPacketMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendRedPacketMessage(baseMessage);
    }

    private void sendFunctionMessage(BaseMessage baseMessage, OperateType operateType, ISendMessageCallback callback) {
        RichMessageHandler.getInstance(mContext).handlerSendFunctionMessage(baseMessage);
    }

    /**
     * Sends a SPECIFIC archive query for the given message ids in one conversation. inc sets
     * whether message content is included. The response is not inserted: each returned message
     * only updates the unread count and timestamp of the local row with the same stanza id.
     */
    public void fetchMessagesById(String with, List<String> ids, GzbConversationType conversationType, boolean inc) {
        QueryRecentArchiveMsgIQ queryRecentArchiveMsgReq = new QueryRecentArchiveMsgIQ();
        queryRecentArchiveMsgReq.setWith(GzbIdUtils.generateUserJid(with, conversationType));
        queryRecentArchiveMsgReq.setWithContent(inc);
        queryRecentArchiveMsgReq.setCmdType(QueryRecentArchiveMsgIQ.CmdType.SPECIFIC);
        queryRecentArchiveMsgReq.addMessageIdList(ids);

        GzbIMClient.getInstance().sendStanza(queryRecentArchiveMsgReq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                // A null, non-result or unexpected response is logged and ignored, leaving local
                // rows unchanged.
                if (stanza == null || ((IQ) stanza).getType() != IQ.Type.result
                        || !(stanza instanceof QueryRecentArchiveMsgIQ)) {
                    Logger.e(TAG, "fetchMessagesById failed");
                    return;
                }

                for (BaseMessage baseMessage : ((QueryRecentArchiveMsgIQ)stanza).getBaseMessages()) {
                    BaseMessageHelper.updateUnreadNumByStanzaId(mContext, baseMessage.getStanzaId(), baseMessage.getUnReadNum()
                            , baseMessage.getTimestamp(), GzbJid.getJid(baseMessage.chatWithId));
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "fetchMessagesById failed", exception);
            }
        });
    }

    /**
     * Splits one page of pulled messages. Cancelled messages become read "message cancelled"
     * notices, deleted messages are scheduled for local deletion, and all others are copied into
     * processedMessages in order. Deletions are collected in a map, so a repeated id is deleted
     * once, and all of them run in a single transaction after the loop.
     */
    private void processPulledMessages(List<BaseMessage> baseMessages, List<BaseMessage> processedMessages) {
        Map<String, Boolean> deletedMessages = new HashMap<>();
        long start = System.currentTimeMillis();

        for (BaseMessage baseMessage : baseMessages) {
            // For a cancelled video or file message, any transfer is cancelled and the local file
            // removed right away. Its map value is then false, so the later
            // deleteMessageByMessageId call receives null instead of the context.
            if (baseMessage.isCanceled()) {
                String messageId = baseMessage.getId();
                // true means deleteMessageByMessageId receives mContext; false means it receives
                // null.
                Boolean deleteFile = true;
                if (baseMessage.getType() == BaseMessage.MessageType.VIDEO
                        || baseMessage.getType() == BaseMessage.MessageType.FILE) {
                    GzbIMClient.getInstance().chatMessageModule().cancelFileWithDeleteMessage(messageId);
                    deleteFile = false;
                }

                String nickname;
                // Picks the name shown in the notice. A message this user sent uses the user's own
                // nickname. A received message in a chat whose JID contains "jeconference" uses
                // the actual sender. Any other received message uses the chat partner.
                if (baseMessage.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                    nickname = VcardHelper.getNickName(GzbIMClient.getInstance().getCurrentUserJid());
                } else {
                    if (GzbJid.getJid(baseMessage.getChatWithId()).contains("jeconference")) {
                        nickname = VcardHelper.getNickName(GzbJid.getJid(baseMessage.getSenderId()));
                    } else {
                        nickname = VcardHelper.getNickName(GzbJid.getJid(baseMessage.getChatWithId()));
                    }
                }
                // The notice text comes from the SDK's configured cancel template, with the
                // nickname as its only format argument.
                String content = String.format(GzbSdk.getInstance().getCancelMessageContent(), nickname);

                deletedMessages.put(messageId, deleteFile);
                NotifyMessage notifyMessage = new NotifyMessage();
                notifyMessage.setTextBody(content);
                notifyMessage.setIsShowInRecent(true);
                // The notice carries the cancelled message's stanza id as both id and stanza id,
                // and the original timestamp, so it keeps the identity and time of the message it
                // replaces.
                notifyMessage.setId(baseMessage.getStanzaId());
                notifyMessage.setStanzaId(baseMessage.getStanzaId());
                notifyMessage.setFrom(baseMessage.getFrom());
                notifyMessage.setTo(baseMessage.getTo());
                notifyMessage.setChatWithId(baseMessage.getChatWithId());
                // Forced to received, read and SUCCESS, so the notice shows in the recent list
                // without adding to any unread count.
                notifyMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                notifyMessage.setUnread(false);
                notifyMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                notifyMessage.setTimestamp(baseMessage.getTimestamp());
                processedMessages.add(notifyMessage);
            } else if (baseMessage.isDeleted()) {
                deletedMessages.put(baseMessage.getStanzaId(), false);
            } else {
                processedMessages.add(baseMessage);
            }
        }

        long t = System.currentTimeMillis();
        // A page with nothing cancelled or deleted skips the transaction entirely.
        if (deletedMessages.size() > 0) {
            DBHelper.beginTransaction();
            try {
                for (Map.Entry<String, Boolean> entry : deletedMessages.entrySet()) {
                    BaseMessageHelper.deleteMessageByMessageId(entry.getValue() ? mContext : null, entry.getKey());
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                DBHelper.endTransaction();
            }
        }

        // t1 is the time spent classifying the page; t2 is the time spent on the deletion
        // transaction.
        Logger.d(TAG, "processPulledMessages t1:" + (t - start) + ", t2:" + (System.currentTimeMillis() - t));
    }

    /**
     * Pages through the full message history using an opaque server context string saved in user
     * preferences. The stored value "finished" means history is complete and no request is sent.
     * Each response is processed on the single processing thread, which then issues the next
     * request itself, so a restart resumes from the last saved context. The request timeout is 30
     * s.
     */
    public void fetchHistoryMessages() {
        String context = UserPreHelper.getFetchHistoryMsgContext(mContext);
        if (context.equals("finished")) {
            Logger.i(TAG, "fetchHistoryMessages history message has been fetched.");
            return;
        }

        final long t1 = System.currentTimeMillis();
        QueryRecentArchiveMsgIQ queryRecentArchiveMsgReq = new QueryRecentArchiveMsgIQ("jeExtension", "je:eim:archives");
        queryRecentArchiveMsgReq.setCmdType(QueryRecentArchiveMsgIQ.CmdType.HISTORY);
        queryRecentArchiveMsgReq.setContext(context);
        Logger.d(TAG, "fetchHistoryMessages sendStanza");
        GzbIMClient.getInstance().sendStanza(queryRecentArchiveMsgReq, 30000L, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                Logger.d(TAG, "fetchHistoryMessages onSuccess: syncMessages time " + (System.currentTimeMillis() - t1) + "ms");
                mSingleThreadedExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "fetchHistoryMessages begin process messages");
                        // A non-result type is only logged; the response is still processed when
                        // it has the expected class.
                        if (((IQ) stanza).getType() != IQ.Type.result) {
                            Logger.e(TAG, "fetchHistoryMessages IQ error ");
                        }
                        if (stanza instanceof QueryRecentArchiveMsgIQ) {
                            QueryRecentArchiveMsgIQ queryRecentArchiveMsgRsp = (QueryRecentArchiveMsgIQ) stanza;

                            List<BaseMessage> unreadMessageList = new ArrayList<>();
                            processPulledMessages(queryRecentArchiveMsgRsp.getBaseMessages(), unreadMessageList);
                            long t2 = System.currentTimeMillis();
                            // Unlike the recent sync, this insert passes true as the helper's
                            // extra flag.
                            BaseMessageHelper.bulkInsertBaseMessage(mContext, unreadMessageList, true);
                            Logger.d(TAG, "[syncAllData]  fetchHistoryMessages after insert " + unreadMessageList.size() +" messages took:"+ (System.currentTimeMillis() - t2) +"ms");

                            // An empty context in the response marks the last page. Otherwise the
                            // context is saved before the next request, so a failure on that
                            // request leaves the saved context pointing at the page that failed.
                            if (TextUtils.isEmpty(queryRecentArchiveMsgRsp.getContext())) {
                                Logger.i(TAG, "fetchHistoryMessages finish fetch history messages.");
                                UserPreHelper.saveFetchHistoryMsgContext(mContext, "finished");
                            } else {
                                UserPreHelper.saveFetchHistoryMsgContext(mContext, queryRecentArchiveMsgRsp.getContext());
                                fetchHistoryMessages();
                            }
                        } else {
                            Logger.e(TAG, "fetchHistoryMessages stanza instanceof QueryRecentArchiveMsgIQ false");
                        }
                    }
                });

            }

            @Override
            public void onFailure(PacketException e) {
                // On failure nothing is saved; the next call to fetchHistoryMessages retries from
                // the stored context.
                Logger.e(TAG, "fetchHistoryMessages failure:"+e.getMessage());
            }
        });
    }

    /**
     * Fetches every archived message of one conversation in pages of 200, starting at index. After
     * each page it recurses while the server's total count exceeds index + 200. Example: total 450
     * runs index 0 (450 > 200), then 200 (450 > 400), then 400 (450 > 600 is false), and posts
     * SUCCESS after three requests. Pages are processed on the callback thread, not the single
     * processing thread.
     */
    public void fetchMessages(final String with, final GzbConversationType conversationType, final int index) {
        final long t1 = System.currentTimeMillis();
        QueryRecentArchiveMsgIQ queryRecentArchiveMsgReq = new QueryRecentArchiveMsgIQ();
        queryRecentArchiveMsgReq.setWith(GzbIdUtils.generateUserJid(with, conversationType));
        queryRecentArchiveMsgReq.setCmdType(QueryRecentArchiveMsgIQ.CmdType.ALL);
        queryRecentArchiveMsgReq.setStartIndex(index);
        queryRecentArchiveMsgReq.setMaxNumber(String.valueOf(200));
        Logger.d(TAG, "fetchMessages sendStanza");
        GzbIMClient.getInstance().sendStanza(queryRecentArchiveMsgReq, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                Logger.d(TAG, "fetchMessages onSuccess: syncMessages time " + (System.currentTimeMillis() - t1) + "ms");
                if (((IQ) stanza).getType() != IQ.Type.result) {
                    Logger.e(TAG, "fetchMessages IQ error ");
                    // A FAIL event carries the conversation's id, so listeners can tell which
                    // conversation's sync failed.
                    EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL, new GzbId(with, conversationType)));
                }
                if (stanza instanceof QueryRecentArchiveMsgIQ) {
                    QueryRecentArchiveMsgIQ queryRecentArchiveMsgRsp = (QueryRecentArchiveMsgIQ) stanza;

                    List<BaseMessage> unreadMessageList = new ArrayList<>();
                    processPulledMessages(queryRecentArchiveMsgRsp.getBaseMessages(), unreadMessageList);
                    long t2 = System.currentTimeMillis();
                    BaseMessageHelper.bulkInsertBaseMessage(mContext, unreadMessageList, true);
                    Logger.d(TAG, "[syncAllData] after insert " + unreadMessageList.size() +" messages took:"+ (System.currentTimeMillis() - t2) +"ms");

                    if (queryRecentArchiveMsgRsp.getTotalCount() > (index + 200)) {
                        fetchMessages(with, conversationType, index + 200);
                    } else {
                        EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.SUCCESS, new GzbId(with, conversationType)));
                    }

                } else {
                    Logger.e(TAG, "stanza instanceof QueryRecentArchiveMsgIQ false");
                    EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL, new GzbId(with, conversationType)));
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "fetchMessages " + e.getMessage());
                EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL, new GzbId(with, conversationType)));
            }
        });
    }

    /**
     * With an empty with, it starts the global recent sync; otherwise it syncs one conversation
     * from index 0. In both cases the resend manager is started right after the first request is
     * sent, without waiting for the sync to finish.
     */
    public void fetchMessages(final String with, GzbConversationType conversationType) {
        long start = System.currentTimeMillis();
        if (TextUtils.isEmpty(with)) {
            // The finished flag is cleared here and set to true only once the last recent page has
            // been processed, so an interrupted sync leaves it false.
            UserPreHelper.saveIsFinishFetchRecentMsg(mContext, false);
            String timeStamp = "";
            if (!TextUtils.isEmpty(fetchMessageTimestamp)) {
                timeStamp = DateTimeUtils.utcIsoFormat.get().format(new Date(Long.valueOf(fetchMessageTimestamp)));
            }
            // The first request carries no server context. The list is shared by all pages of this
            // sync; depth starts at 1 and grows by one per page.
            fetchMessages(with, "", timeStamp, new ArrayList<BaseMessage>(), 1);
        } else {
            fetchMessages(with, conversationType, 0);
            Logger.d(TAG, "syncMessages time " + (System.currentTimeMillis() - start) + "ms");
        }

        ResendMsgsTasksManager.getInstance().start();
    }

    /**
     * One page of the RECENT archive query with unread pulling on. After the first page, startTime
     * is empty and the server's context drives paging. The same list is reused: each page's
     * surviving messages are appended, inserted, then the list is cleared before the next request.
     */
    private void fetchMessages(final String with, final String context, final String startTme,
                               final List<BaseMessage> list, final int depth) {
        // The incremental-sync flag is read once per page request. It decides whether the newest
        // timestamp is saved after every page or only after the last one.
        final boolean isNewEIM = SharePreHelper.getGeneralConfig(mContext, "msg.sync.incr.enabled", false);
        final long t1 = System.currentTimeMillis();
        QueryRecentArchiveMsgIQ queryRecentArchiveMsgReq = new QueryRecentArchiveMsgIQ();
        queryRecentArchiveMsgReq.setWith(with);
        queryRecentArchiveMsgReq.setContext(context);
        queryRecentArchiveMsgReq.setStartTime(startTme);
        queryRecentArchiveMsgReq.setCmdType(QueryRecentArchiveMsgIQ.CmdType.RECENT);
        queryRecentArchiveMsgReq.setIncPullUnRead(true);
        Logger.d(TAG, "[syncAllData] " + "send queryRecentArch startTime: " + startTme.toString());
        GzbIMClient.getInstance().sendStanza(queryRecentArchiveMsgReq, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                Logger.d(TAG, "fetchMessages onSuccess syncMessages time " + (System.currentTimeMillis() - t1) + "ms");
                mSingleThreadedExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "fetchMessages begin process messages.");
                        if (((IQ) stanza).getType() != IQ.Type.result) {
                            Logger.e(TAG, "fetchMessages IQ error ");
                            EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL));
                        } else if (stanza instanceof QueryRecentArchiveMsgIQ) {
                            QueryRecentArchiveMsgIQ queryRecentArchiveMsgRsp = (QueryRecentArchiveMsgIQ) stanza;
                            // processPulledMessages appends to the shared list, which was cleared
                            // after the previous page, so it holds only this page's messages.
                            processPulledMessages(queryRecentArchiveMsgRsp.getBaseMessages(), list);

                            long t2 = System.currentTimeMillis();
                            BaseMessageHelper.bulkInsertBaseMessage(mContext, list);
                            Logger.d(TAG, "[syncAllData] after insert " + list.size() +" messages took "+ (System.currentTimeMillis() - t2) +"ms");

                            // A non-empty context means more pages follow. With incremental sync
                            // on, the newest timestamp of this page is saved before the list is
                            // cleared, so progress is kept even if a later page fails.
                            if (!TextUtils.isEmpty(queryRecentArchiveMsgRsp.getContext())) {
                                if (isNewEIM) {
                                    saveLastFetchMessageTimestamp(list);
                                }
                                list.clear();
                                fetchMessages(with, queryRecentArchiveMsgRsp.getContext(), "", list, depth + 1);
                            } else {
                                // Only the global sync, with an empty with, marks completion and
                                // saves the newest timestamp of the final page.
                                if (TextUtils.isEmpty(with)) {
                                    Logger.d(TAG, "[syncAllData] fetchMessages finished");
                                    UserPreHelper.saveIsFinishFetchRecentMsg(mContext, true);
                                    saveLastFetchMessageTimestamp(list);
                                }

                                // After the final page, unless this login is a reconnect, runs
                                // BaseMessageHelper.updateMessageStatus. It also passes RECEIVE
                                // and PROGRESS to FileMessageHelper.updateTrasferStatus for
                                // received file transfers.
                                if (GzbIMClient.getInstance().loginModule().getGzbLoginType() != GzbLoginType.RE_CONNECT) {
                                    long t3 = System.currentTimeMillis();
                                    BaseMessageHelper.updateMessageStatus();
                                    FileMessageHelper.updateTrasferStatus(BaseMessage.MessageDirection.RECEIVE.getValue(),
                                            TransferStatus.PROGRESS.getValue());
                                    Logger.d(TAG, "[syncAllData] updateMessageStatus time " + (System.currentTimeMillis() - t3) + "ms");
                                }
                            }
                        } else {
                            Logger.e(TAG, "stanza instanceof QueryRecentArchiveMsgIQ false");
                            EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL));
                        }
                    }
                });
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "[syncAllData] fetchMessages failed." + e.getMessage());
                // A network failure posts FAIL with no conversation id. The finished flag stays
                // false, and any pages already inserted remain.
                EventBus.getDefault().post(new SyncMessageEvent(SyncMessageEvent.Status.FAIL));
            }
        });
    }

    /**
     * Sorts in place by ascending timestamp. Long.compareTo avoids the overflow that subtracting
     * two timestamps could cause.
     */
    private void sortMessages(List<BaseMessage> list) {
        if (!list.isEmpty()) {
            Collections.sort(list, new Comparator<BaseMessage>() {
                @Override
                public int compare(BaseMessage o1, BaseMessage o2) {
                    return Long.valueOf(o1.getTimestamp()).compareTo(Long.valueOf(o2.getTimestamp()));
                }
            });
        }
    }

    /**
     * Sorts the caller's list in place by ascending timestamp, then compares the newest entry with
     * the stored value. It saves only when the newest is greater, so the stored value never moves
     * backwards. A missing or unparseable stored value counts as 0. Example: stored "1700", newest
     * 1800 saves "1800"; newest 1600 leaves "1700".
     */
    private void saveLastFetchMessageTimestamp(List<BaseMessage> list) {
        if (!list.isEmpty()) {
            Collections.sort(list, new Comparator<BaseMessage>() {
                @Override
                public int compare(BaseMessage o1, BaseMessage o2) {
                    return Long.valueOf(o1.getTimestamp()).compareTo(Long.valueOf(o2.getTimestamp()));
                }
            });

            String oldTimestamp = UserPreHelper.getLastFetchRecentMsgStamp(mContext);
            long oldTimestampLong = 0L;
            try {
                oldTimestampLong = Long.valueOf(oldTimestamp);
            } catch (Exception e) {

            }
            if(list.get(list.size() - 1).getTimestamp() > oldTimestampLong) {
                UserPreHelper.saveLastFetchRecentMsgStamp(mContext, String.valueOf(list.get(list.size() - 1).getTimestamp()));
            }
        }
    }

    /**
     * Image and voice downloads go to the shared RichMessageHandler instance.
     */
    public void downloadImage(BaseMessage baseMessage) {
        RichMessageHandler.getInstance(mContext).downloadImage(baseMessage);
    }

    public void downloadVoice(BaseMessage baseMessage) {
        RichMessageHandler.getInstance(mContext).downloadVoice(baseMessage);
    }

    /**
     * Looks up the file message by stanza id on the parallel executor and starts a fresh download
     * with a new RichMessageHandler. false means no resume; resumeFileMessage passes true.
     */
    public void receiveFileMessage(String messageId) {
        final String stanzaId = messageId;
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                FileMessage fileMessage = FileMessageHelper.getFileMessage(stanzaId);
                if (fileMessage == null) {
                    Logger.e(TAG, "receiveFileMessage but fileMessage is null");
                    return;
                }
                new RichMessageHandler(mContext).downloadFile(fileMessage, false);
            }
        });
    }

    /**
     * Unlike receiveFileMessage, the lookup runs on the caller's thread. A missing row is logged
     * and no download starts.
     */
    public void receiveVideoMessage(String messageId) {
        VideoMessage videoMessage = VideoMessageHelper.getVideoMessage(messageId);
        if (videoMessage == null) {
            Logger.e(TAG, "receiveVideoMessage but videoMessage is null");
            return;
        }

        new RichMessageHandler(mContext).downloadVideo(videoMessage, false);
    }

    /**
     * Restarts a download from the START transfer status.
     */
    public void reDownloadFileMessage(String messageId) {
        reDownloadFileMessage(messageId, TransferStatus.START);
    }

    /**
     * Resets the progress to 0 and sets the given status, and writes both to the database before
     * the download starts, so the stored row shows the restart even before the first progress
     * update.
     */
    public void reDownloadFileMessage(String messageId, TransferStatus transferStatus) {
        final String stanzaId = messageId;
        final TransferStatus status = transferStatus;
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                FileMessage fileMessage = FileMessageHelper.getFileMessage(stanzaId);
                if (fileMessage == null) {
                    Logger.e(TAG, "reDownloadFileMessage but fileMessage is null");
                    return;
                }

                fileMessage.setTransferStatus(status);
                fileMessage.setProgress(0.0);
                FileMessageHelper.updateFileMessage(mContext, fileMessage);

                new RichMessageHandler(mContext).downloadFile(fileMessage, false);
            }
        });
    }

    /**
     * Runs cancelFileMessage on the parallel executor, so the caller does not wait for the
     * transaction.
     */
    public void cancelFileMessageAsync(String messageId) {
        final String stanzaId = messageId;
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                cancelFileMessage(stanzaId);
            }
        });
    }

    /**
     * Cancels an in-flight transfer: the OkHttp call tagged with the message id and the HTTP file
     * module's job for that id. Then, in one transaction, it marks the message FAIL and the
     * transfer CANCEL with progress 0. It runs synchronously on the caller's thread.
     */
    public void cancelFileMessage(String messageId) {
        Logger.i(TAG, "cancelFileMessage:" + messageId);
        final String stanzaId = messageId;
        OkHttpHelper.cancelCallByTag(messageId);
        GzbIMClient.getInstance().httpFileModule().cancel(messageId);

        DBHelper.beginTransaction();
        try {
            BaseMessageHelper.updateMessageStatus(stanzaId, BaseMessage.MessageStatus.FAIL);
            FileMessageHelper.updateFileTrasfer(mContext, stanzaId, 0.0, TransferStatus.CANCEL.getValue());
            DBHelper.setTransactionSuccessful();
        }catch (Exception e) {
            Logger.e(TAG, "cancelFileMessage failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * After the cancel, deletes the local file at the stored path if it exists and is a regular
     * file. processPulledMessages uses this for cancelled file and video messages.
     */
    public void cancelFileWithDeleteMessage(String messageId) {
        final String stanzaId = messageId;
        cancelFileMessage(stanzaId);
        String filePath = FileMessageHelper.getFilePath(stanzaId);
        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {
            boolean result = file.delete();
            Logger.d(TAG, "deleteSDFile: " + result + " filePath " + filePath);
        }
    }

    /**
     * Same as receiveFileMessage, but downloadFile is called with true to continue the existing
     * transfer.
     */
    public void resumeFileMessage(String messageId) {
        final String stanzaId = messageId;
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                FileMessage fileMessage = FileMessageHelper.getFileMessage(stanzaId);
                if (fileMessage == null) {
                    Logger.e(TAG, "resumeFileMessage but fileMessage is null");
                    return;
                }
                new RichMessageHandler(mContext).downloadFile(fileMessage, true);
            }
        });
    }

    /**
     * Resolves the server-side file id for the local message and asks the server to pass the
     * offline file on to the receiver's JID. Only a failure is logged.
     */
    private void forwardFileMessage(String fileId, String receiver, GzbConversationType conversationType) {
        OfflineFileTranSpondIQ offlineFileTranSpondReq = new OfflineFileTranSpondIQ();
        offlineFileTranSpondReq.setFileId(FileMessageHelper.getFileId(fileId));
        offlineFileTranSpondReq.setReceiver(GzbIdUtils.generateUserJid(receiver, conversationType));
        GzbIMClient.getInstance().sendStanza(offlineFileTranSpondReq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {

            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "forwardFileMessage " + e.getMessage());
            }
        });
    }

    /**
     * Reports a single message as read. It sends a normal-type message to the "jemessage." service
     * on the current domain, carrying a delivery-receipt request and a MsgStateEvent with the
     * given id. The local database is not changed here. An empty id sends nothing.
     */
    public void readMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        String to = "jemessage." + GzbIMClient.getInstance().getDomain();
        try {
            Message message = new Message();
            message.setStanzaId(StanzaIdUtil.newStanzaId());
            message.setTo(JidCreate.from(to));
            message.setType(Message.Type.normal);
            message.addExtension(new DeliveryReceiptRequest());

            MsgStateEvent msgStateEvent = new MsgStateEvent();
            msgStateEvent.setMessageId(messageId);

            message.addExtension(msgStateEvent);

            // The ACK listener is registered before sending, so an acknowledgement that arrives at
            // once is still matched. The timeout detector is scheduled afterwards.
            ACKTimeoutDetector.getInstance(mContext).addACKListener(message.getStanzaId(), message);
            GzbIMClient.getInstance().sendStanza(message);
            ACKTimeoutDetector.getInstance(mContext).scheduleDetectorService(message);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the id overload, but it first marks the local row read and uses the message's stanza id
     * in the MsgStateEvent. A null message does nothing.
     */
    public void readMessage(BaseMessage baseMessage) {
        if (baseMessage == null) {
            return;
        }

        String to = "jemessage." + GzbIMClient.getInstance().getDomain();
        try {
            Message message = new Message();
            message.setStanzaId(StanzaIdUtil.newStanzaId());
            message.setTo(JidCreate.from(to));
            message.setType(Message.Type.normal);
            message.addExtension(new DeliveryReceiptRequest());

            String messageId = baseMessage.getStanzaId();
            BaseMessageHelper.setMessageReaded(mContext, baseMessage);
            MsgStateEvent msgStateEvent = new MsgStateEvent();
            msgStateEvent.setMessageId(messageId);

            message.addExtension(msgStateEvent);

            ACKTimeoutDetector.getInstance(mContext).addACKListener(message.getStanzaId(), message);
            GzbIMClient.getInstance().sendStanza(message);
            ACKTimeoutDetector.getInstance(mContext).scheduleDetectorService(message);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs readWith on the parallel executor with isNow defaulting to true.
     */
    public void readWithAsync(final String withId, final GzbConversationType conversationType) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                readWith(withId, conversationType);
            }
        });
    }

    public void readWith(String with, GzbConversationType conversationType) {
        readWith(with, conversationType, true);
    }

    /**
     * Marks a whole conversation read. It finds the last received message and updates the unread
     * rows up to it, passing mContext when isNow is true and null otherwise. If such a message
     * exists, it sends a processed event for it. The chat id is added to the conversation module's
     * unread set before sending and removed only when the send succeeds, so a failed send leaves
     * it recorded there.
     */
    public void readWith(final String with, final GzbConversationType conversationType, boolean isNow) {
        try {
            final String withJid = GzbIdUtils.generateUserJid(with, conversationType);
            BaseMessage baseMessage = BaseMessageHelper.getLastReceivedMessage(withJid);
            if (isNow) {
                BaseMessageHelper.updateUnreadMessageByChatWith(mContext, withJid, baseMessage);
            } else {
                BaseMessageHelper.updateUnreadMessageByChatWith(null, withJid, baseMessage);
            }

            if (baseMessage != null) {
                String to = "jemessage." + GzbIMClient.getInstance().getDomain();
                Message message = new Message();
                message.setStanzaId(StringUtils2.generateUuid());
                message.setTo(JidCreate.from(to));
                message.setType(Message.Type.normal);
                message.addExtension(ChatMessageFactory.generateProcessedEvent(withJid, baseMessage));
                message.addExtension(new DeliveryReceiptRequest());

                ACKTimeoutDetector.getInstance(mContext).addACKListener(message.getStanzaId(), message);
                GzbIMClient.getInstance().conversationModule().addUnreadChatWithId(new GzbId(withJid));
                GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza stanza) {
                        GzbIMClient.getInstance().conversationModule().deleteUnreadByChatWithId(new GzbId(withJid));
                    }

                    @Override
                    public void onFailure(PacketException e) {
                    }
                });
                ACKTimeoutDetector.getInstance(mContext).scheduleDetectorService(message);
            }
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like readWith, but it uses the last message of either direction and blocks the calling
     * thread until the send callback fires, on success or failure. It must not be called on the
     * thread that delivers IRequestListener callbacks, or the wait never ends.
     */
    public void readWithForOffline(GzbId gzbId) {
        try {
            final String withJid = GzbJid.getJid(gzbId);
            String to = "jemessage." + GzbIMClient.getInstance().getDomain();
            BaseMessage baseMessage = BaseMessageHelper.getLastBaseMessageByChatWith(withJid);
            BaseMessageHelper.updateUnreadMessageByChatWith(mContext, withJid, baseMessage);

            if (baseMessage != null) {
                Message message = new Message();
                message.setStanzaId(StringUtils2.generateUuid());
                message.setTo(JidCreate.from(to));
                message.setType(Message.Type.normal);
                message.addExtension(ChatMessageFactory.generateProcessedEvent(withJid, baseMessage));
                message.addExtension(new DeliveryReceiptRequest());

                ACKTimeoutDetector.getInstance(mContext).addACKListener(message.getStanzaId(), message);
                GzbIMClient.getInstance().conversationModule().addUnreadChatWithId(new GzbId(withJid));
                // The latch has a count of one, so whichever callback fires first releases the
                // wait.
                final CountDownLatch latch = new CountDownLatch(1);
                GzbIMClient.getInstance().sendStanza(message, new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza stanza) {
                        GzbIMClient.getInstance().conversationModule().deleteUnreadByChatWithId(new GzbId(withJid));
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(PacketException e) {
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {

                }
                ACKTimeoutDetector.getInstance(mContext).scheduleDetectorService(message);
            }
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the message only to learn its chat partner and conversation type, then deletes it
     * through deleteMessages. An unknown id returns without calling the callback.
     */
    public void deleteMessage(String messageId, BaseMessage.MessageType type,
                              final IResult<Void, GzbErrorCode> callback) {
        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(messageId);
        if (baseMessage == null) {
            return;
        }

        List<String> list = new ArrayList<>();
        list.add(messageId);

        deleteMessages(baseMessage.getChatWithId().getId(), list, baseMessage.getConversationType(), type, callback);
    }

    /**
     * Deletes one message without a callback, so the server's answer is not reported.
     */
    public void deleteMessage(String with, String messageId, GzbConversationType conversationType, BaseMessage.MessageType type) {
        String jid = GzbIdUtils.generateUserJid(with, conversationType);

        List<String> list = new ArrayList<>();
        list.add(messageId);
        deleteMessages(jid, list, conversationType, type, null);
    }

    /**
     * On the parallel executor, builds one ArchiveMessage per id and sends them all in one delete
     * request. Each local row is deleted inside the loop, before the server answers. Example with
     * FILE type and ids ["a_offline", "b"]: the first goes as "offlineFile" with id "a_offline",
     * and the second as "message" with the stanza id stored for "b".
     */
    public void deleteMessages(final String withId, final List<String> messageIds, final GzbConversationType conversationType,
                               final BaseMessage.MessageType msgType, final IResult<Void, GzbErrorCode> callback) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                String jid = GzbIdUtils.generateUserJid(withId, conversationType);

                List<ArchiveMessage> archiveMessageList = new ArrayList<>();
                for (String messageId : messageIds) {
                    String typeStr = "message";
                    ArchiveMessage archiveMessage = new ArchiveMessage();
                    if (msgType == BaseMessage.MessageType.FILE) {
                        // Offline and chat-room shared file ids are sent exactly as given, typed
                        // accordingly, with local file deletion switched off.
                        if (messageId.endsWith("_offline")) {
                            typeStr = "offlineFile";
                            archiveMessage.setId(messageId);
                            archiveMessage.setDelLocalFile(false);
                        } else if (messageId.endsWith("_chatRoomShared")){
                            typeStr = "chatRoomSharedFile";
                            archiveMessage.setId(messageId);
                            archiveMessage.setDelLocalFile(false);
                        } else {
                            // The stanza id is looked up before the row is deleted at the end of
                            // this iteration. Reversing the order would leave nothing to look it
                            // up from.
                            archiveMessage.setId(BaseMessageHelper.getStanzaId(messageId));
                        }
                    } else {
                        archiveMessage.setId(BaseMessageHelper.getStanzaId(messageId));
                    }
                    archiveMessage.setWith(jid);
                    archiveMessage.setType(typeStr);

                    archiveMessageList.add(archiveMessage);
                    BaseMessageHelper.deleteMessageByMessageId(mContext, messageId);
                }

                DelArchiveMessageIQ delArchiveMsgReq = new DelArchiveMessageIQ();
                delArchiveMsgReq.addArchiveMessageList(archiveMessageList);

                GzbIMClient.getInstance().sendStanza(delArchiveMsgReq, new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza stanza) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(PacketException e) {
                        if (callback != null) {
                            // Every failure is reported as ERROR_REQUEST_TIMEOUT, whatever the
                            // exception was.
                            callback.onError(GzbErrorCode.ERROR_REQUEST_TIMEOUT);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the JID and cancels a single message through cancelMessages.
     */
    public void cancelMessage(String with, String messageId, GzbConversationType conversationType,
                              BaseMessage.MessageType type, final IResult callback) {
        String jid = GzbIdUtils.generateUserJid(with, conversationType);

        List<String> list = new ArrayList<>();
        list.add(messageId);
        cancelMessages(jid, list, conversationType, type, callback);
    }

    /**
     * Sends one recall request for all ids, using the same id and type mapping as deleteMessages,
     * but leaves local rows alone. For TEXT messages, each id is first recorded in
     * mCancelledMessages with a null body, so isCancelByLocal returns true while the request is
     * pending. On failure those entries are removed again. On success the callback fires only for
     * a result-type reply.
     */
    public void cancelMessages(final String withId, final List<String> messageIds, final GzbConversationType conversationType, final BaseMessage.MessageType msgType, final IResult callback) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                String jid = GzbIdUtils.generateUserJid(withId, conversationType);

                List<ArchiveMessage> archiveMessageList = new ArrayList<>();
                for (String messageId : messageIds) {
                    String typeStr = "message";
                    ArchiveMessage archiveMessage = new ArchiveMessage();
                    if (msgType == BaseMessage.MessageType.FILE) {
                        if (messageId.endsWith("_offline")) {
                            typeStr = "offlineFile";
                            archiveMessage.setId(messageId);
                            archiveMessage.setDelLocalFile(false);
                        } else if (messageId.endsWith("_chatRoomShared")) {
                            typeStr = "chatRoomSharedFile";
                            archiveMessage.setId(messageId);
                            archiveMessage.setDelLocalFile(false);
                        } else {
                            archiveMessage.setId(BaseMessageHelper.getStanzaId(messageId));
                        }
                    } else {
                        archiveMessage.setId(BaseMessageHelper.getStanzaId(messageId));
                    }

                    if (msgType == BaseMessage.MessageType.TEXT) {
                        TextMessage textMessage = new TextMessage();
                        // This timestamp is overwritten by putCancelledMessage, which stamps the
                        // entry with the current server-adjusted time.
                        textMessage.setTimestamp(UserPreHelper.getTimeOffset(mContext) + System.currentTimeMillis());
                        textMessage.setTextBody(null);
                        textMessage.setId(messageId);
                        putCancelledMessage(textMessage);
                    }

                    archiveMessage.setWith(jid);
                    archiveMessage.setType(typeStr);

                    archiveMessageList.add(archiveMessage);
                }

                CancelArchiveMessageIQ cancelArchiveMessageReq = new CancelArchiveMessageIQ();
                cancelArchiveMessageReq.addArchiveMessageList(archiveMessageList);

                GzbIMClient.getInstance().sendStanza(cancelArchiveMessageReq, new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza stanza) {
                        if (((IQ) stanza).getType() == IQ.Type.result) {
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    }

                    @Override
                    public void onFailure(PacketException e) {
                        Logger.e(TAG, "cancelMessages " + e);
                        for (String message : messageIds) {
                            // The map keys are the same message ids that were put in above, so
                            // exactly the placeholders of this request are removed.
                            mCancelledMessages.remove(message);
                        }

                        if (callback != null) {
                            GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                            errorCode.setDescription(e.getMessage());
                            callback.onError(errorCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests a download token and stores it in user preferences on success. A failure only logs,
     * and the previously stored token stays.
     */
    public synchronized void getDownloadToken() {
        GzbIMClient.getInstance().sendStanza(new ApplyDownloadTokenIQ(), new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof ApplyDownloadTokenIQ) {
                    UserPreHelper.saveToken(mContext, ((ApplyDownloadTokenIQ) stanza).getToken());
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getDownloadToken " + e);
            }
        });
    }

    /**
     * Requests the list of unprocessed offline files. A failure reports ERROR_REQUEST_FAILED with
     * the exception's message to the callback.
     */
    public void getUnProcessedOfflineFiles(final IResult callback) {
        UnProcessedOfflineFilesGetIQ unProcessedOfflineFilesGetReq = new UnProcessedOfflineFilesGetIQ();
        GzbIMClient.getInstance().sendStanza(unProcessedOfflineFilesGetReq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof UnProcessedOfflineFilesGetIQ) {
                    UnProcessedOfflineFilesGetIQ unProcessedOfflineFilesGetRsp = (UnProcessedOfflineFilesGetIQ) stanza;

                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getUnProcessedOfflineFiles " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Requests the number of offline files in a time range for one peer. Failures reach the
     * callback as ERROR_REQUEST_FAILED.
     */
    public void getOfflineFilesCount(String startTime, String endTime, String with, final IResult callback) {
        OfflineFilesCountIQ offlineFilesCountReq = new OfflineFilesCountIQ();
        offlineFilesCountReq.setStartTime(startTime);
        offlineFilesCountReq.setEndime(endTime);
        offlineFilesCountReq.setWith(with);
        GzbIMClient.getInstance().sendStanza(offlineFilesCountReq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof OfflineFilesCountIQ) {
                    OfflineFilesCountIQ offlineFilesCountRsp = (OfflineFilesCountIQ) stanza;

                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getOfflineFilesCount " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Requests one page of offline files, from startIndex and up to maxNumber entries, in a time
     * range for one peer. Failures reach the callback as ERROR_REQUEST_FAILED.
     */
    public void getOfflineFiles(String startTime, String endTime, String with, int startIndex, int maxNumber,
                                final IResult callback) {
        OfflineFilesGetIQ offlineFilesGetReq = new OfflineFilesGetIQ();
        offlineFilesGetReq.setStartTime(startTime);
        offlineFilesGetReq.setEndTime(endTime);
        offlineFilesGetReq.setWith(with);
        offlineFilesGetReq.setStartIndex(startIndex);
        offlineFilesGetReq.setMaxNumber(maxNumber);
        GzbIMClient.getInstance().sendStanza(offlineFilesGetReq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof OfflineFilesGetIQ) {
                    OfflineFilesGetIQ offlineFilesGetRsp = (OfflineFilesGetIQ) stanza;

                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getOfflineFiles " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Posts a RingAndVibrateEvent unless the conversation is a chat room or public account that
     * the current user has set to do-not-disturb. Other id types always ring.
     */
    public void notifyRingAndVibrate(GzbId gzbId) {
        if (gzbId.getGzbIdType() == GzbIdType.CHATROOM &&
                GzbIMClient.getInstance().chatRoomModule().isNotDisturb(GzbIMClient.getInstance().getCurrentUserJid(), gzbId.getId())) {
            return;
        }

        if (gzbId.getGzbIdType() == GzbIdType.PUBLIC &&
                GzbIMClient.getInstance().publicAccountModule().isNotDisturb(GzbIMClient.getInstance().getCurrentUserJid(), gzbId.getId())) {
            return;
        }

        EventBus.getDefault().post(new RingAndVibrateEvent(gzbId));
    }

    /**
     * A chat-room message that mentions the user (isRemindMe) rings even when the room is set to
     * do-not-disturb. All other messages go through the do-not-disturb check.
     */
    public void notifyRingAndVibrate(BaseMessage baseMessage) {
        GzbId gzbId = baseMessage.getChatWithId();
        if (gzbId.getGzbIdType() == GzbIdType.CHATROOM && baseMessage.isRemindMe()) {
            EventBus.getDefault().post(new RingAndVibrateEvent(gzbId));
        } else {
            notifyRingAndVibrate(gzbId);
        }
    }

    /**
     * Hands an incoming chat message to MessageHandlerFactory, which handles it using the module's
     * context.
     */
    void onReceiveChatMessage(String from, Message packet) {
        MessageHandlerFactory.handlerRecvMessage(mContext, from, packet);
    }

    void onSendChatMessage(String to, Message message) {
    }

    public BaseMessage getBaseMessage(String stanzaId) {
        return BaseMessageHelper.getBaseMessageById(stanzaId);
    }

    public List<BaseMessage> getBaseMessageList(String with, GzbConversationType conversationType) {
        return BaseMessageHelper.getBaseMessageList(with, conversationType);
    }

    public List<BaseMessage> getBaseMessageList(String with, BaseMessage.MessageType type, GzbConversationType conversationType) {
        return BaseMessageHelper.getBaseMessageList(with, type, conversationType);
    }

    public List<BaseMessage> getBaseMessageList(String with, int startIndex, int maxSize, GzbConversationType conversationType) {
        return BaseMessageHelper.getBaseMessageList(with, startIndex, maxSize, conversationType);
    }

    public List<BaseMessage> getBaseMessageList(String with, GzbConversationType conversationType, int limit, long timestamp) {
        return BaseMessageHelper.getBaseMessageList(with, conversationType, limit, timestamp);
    }

    public List<ImageMessage> getImageMsgListByChatWithId(String with, GzbConversationType conversationType, String menSetChatRoom) {
        return ImageMessageHelper.getImagesByChatWith(with, conversationType, menSetChatRoom);
    }

    public List<BaseMessage> search(String keyword, int pageNum, int pageSize) {
        return BaseMessageHelper.search(keyword, pageNum, pageSize);
    }

    public List<FileMessage> searchFile(String keyword, int pageNum, int pageSize) {
        return FileMessageHelper.search(keyword, pageNum, pageSize);
    }

    /**
     * The static helpers read straight from the database helpers and use no state of this
     * instance.
     */
    public static int getBaseMessageOffset(String with, String messageId, GzbConversationType conversationType) {
        return BaseMessageHelper.getBaseMessageOffset(with, messageId, conversationType);
    }

    public static BaseMessage getLastMessageByChatWith(GzbId gzbId) {
        String jid = GzbJid.getJid(gzbId);
        return BaseMessageHelper.getLastMessageByChatWith(jid);
    }

    public static String getLastMessageTimestamp() {
        return BaseMessageHelper.getLastMessageTimestamp();
    }

    /**
     * Must be set before the conversation-less fetchMessages call to take effect as that sync's
     * start time.
     */
    public void setFetchMessageTimestamp(String timestamp) {
        fetchMessageTimestamp = timestamp;
    }

    public String getFetchMessageTimestamp() {
        return fetchMessageTimestamp;
    }

    public static void delAllMessages() {
        BaseMessageHelper.delAllMessages();
    }

    public String getRemindMessageId(String chatRoomId) {
        return UserPreHelper.getRemindMeIdFromPreference(mContext, chatRoomId);
    }

    public void saveRemindMessageId(String chatRoomId, String messageId) {
        UserPreHelper.saveRemindMeIdToPreference(mContext, chatRoomId, messageId);
    }

    /**
     * True for any id recorded in the map, including null-body placeholders added by
     * cancelMessages.
     */
    public boolean isCancelByLocal(String messageId) {
        if (mCancelledMessages.containsKey(messageId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns only entries with a body. Placeholders from cancelMessages have a null body, so for
     * those it returns null even though isCancelByLocal is true.
     */
    public TextMessage getCancelledMessage(String messageId) {
        TextMessage message = mCancelledMessages.get(messageId);
        if (message != null && message.getTextBody() != null) {
            return message;
        }
        return null;
    }

    /**
     * Always stamps the entry with the current server-adjusted time, which restarts its
     * five-minute lifetime. A null message is ignored. A message with a null id makes
     * ConcurrentHashMap.put throw NullPointerException.
     */
    public void putCancelledMessage(TextMessage message) {
        if (message != null) {
            message.setTimestamp(UserPreHelper.getTimeOffset(mContext) + System.currentTimeMillis());
            mCancelledMessages.put(message.getId(), message);
        }
    }

    /**
     * Removes entries older than five minutes (300,000 ms) of server-adjusted time; nothing else
     * expires them, so someone has to call this. The comparison is strict: an entry stamped at T
     * is kept at T + 300,000 and removed at T + 300,001. Removing during the loop is allowed
     * because ConcurrentHashMap iterators are weakly consistent.
     */
    public void clearExpiredMessages() {
        long offset = UserPreHelper.getTimeOffset(mContext);
        long now = System.currentTimeMillis() + offset;

        for (Map.Entry<String, TextMessage> entry : mCancelledMessages.entrySet()) {
            TextMessage message = entry.getValue();
            if (message != null && (now - message.getTimestamp()) > 5 * 60 * 1000) {
                mCancelledMessages.remove(entry.getKey());
            }
        }
    }

    /**
     * Outcome of one send. The dispatch path in this class wraps it so that the resend manager is
     * updated after either method.
     */
    public interface ISendMessageCallback {
        void sent();

        void error(ERROR error);

        enum ERROR {
            UNKNOWN,
            NOT_CONNECT,
            TIMEOUT
        }
    }

    /**
     * Called on the recycle executor thread after each deletion pass, once for unread and once for
     * read messages, and only when that pass actually ran.
     */
    public interface IMessageRecycleListener {
        void onUnReadMsgRecycled();

        void onReadedMsgRecycled();
    }
}
