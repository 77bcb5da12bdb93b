/*
 * Keeps the app's conversation list in an in-memory synchronized list and fills each conversation
 * with display data taken from the message, vcard, chat-room, public-account and web-app helpers.
 * New last messages are buffered per chat-with JID. After a 10 second delay on a single scheduler
 * thread, the buffer is applied in one database transaction that finds or creates a conversation
 * for each buffered message. Each add, update and delete on the list is announced through
 * notifyChange on a URI built from ConversationTable.CONTENT_URI, carrying method, row_id,
 * conversation_id and batch query parameters. Lookups match conversations by chat-with id or
 * conversation UUID, and getConversionBy refreshes the latest message, unread count and display
 * info before returning.
 */
package com.syvitec.sdk.dba.conversation;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.dba.publicaccount.PublicAccountHelper;
import com.syvitec.sdk.dba.webapps.AppHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.log.LogTime;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One eagerly created instance is shared by all callers, so every caller sees the same list and
 * the same pending buffer.
 */
public class MemoryConversationHelper {

    private static final String TAG = "ConversationHelper";

    private static MemoryConversationHelper sInstance = new MemoryConversationHelper();

    /**
     * Guards both mBuff and isRunning, which the caller thread and the scheduled flush task touch.
     */
    private final Object mBuffLock = new Object();
    /**
     * True from the moment a flush is scheduled until that flush finishes, so a burst of messages
     * schedules only one task.
     */
    private boolean isRunning = false;
    /**
     * Maps a chat-with JID to the newest message id seen for it. A later put for the same JID
     * replaces the earlier one, so only the last message per chat is applied.
     */
    private final HashMap<String, String> mBuff = new HashMap<>(100);
    /**
     * A single thread, so scheduled flushes never run at the same time.
     */
    private final ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * The conversation store itself. Single calls are thread-safe, but iterating it needs the
     * list's own lock held.
     */
    private final List<Conversation> mMemoryDB = Collections.synchronizedList(new ArrayList<Conversation>());

    private MemoryConversationHelper() {}

    public static MemoryConversationHelper getInstance() {
        return sInstance;
    }

    /**
     * Returns the live list, not a copy. Callers that iterate it must synchronize on it, and any
     * change they make alters the store.
     */
    @WorkerThread
    public List<Conversation> getAllConversations() {
        return mMemoryDB;
    }


    /**
     * The returned list is new, but it holds the same Conversation objects as the store, so the
     * timestamp updates below also change the stored conversations.
     */
    public List<Conversation> getConversations(GzbConversationType conversationType){
        List<Conversation> conversationList = new ArrayList<>();
        // The synchronized list's lock is held while iterating, since another thread may
        // change the list.
        synchronized (mMemoryDB) {
            for (Conversation conversation : mMemoryDB){
                if (conversation.getConversationType().equals(conversationType)){
                    conversationList.add(conversation);
                }
            }
        }

        // The database lookups run after the list lock is released, so other threads are not
        // blocked during the queries.
        for (Conversation conversation : conversationList){
            String lastMessageTimestampByJid = BaseMessageHelper.getLastMessageTimestampByJid(
                    GzbJid.getJid(conversation.getChatWithId()));
            // A null or empty timestamp leaves the previous modified timestamp unchanged instead
            // of reaching Long.valueOf.
            if (!TextUtils.isEmpty(lastMessageTimestampByJid)) { //避免出现异常时的上抛 处理
                conversation.setModifiedTimestamp(Long.valueOf(lastMessageTimestampByJid));
            }
        }
        return conversationList;
    }


    /**
     * Looks a conversation up by its UUID. A public-account conversation whose account no longer
     * exists yields null, although it stays in the list.
     */
    @Nullable
    @WorkerThread
    public Conversation getConversionBy(Context context, UUID conversationId) {
        Conversation result = null;
        synchronized (mMemoryDB) {
            for (Conversation conversation : mMemoryDB) {
                if (conversation.getConversationId().equals(conversationId)) {
                    result = conversation;
                    // The public-account check runs while the list lock is held, since it sits
                    // inside the search loop.
                    if (result.getChatWithId().getGzbIdType().equals(GzbIdType.PUBLIC)
                            && !PublicAccountHelper.getInstance()
                            .isPublicAccountExist(GzbJid.getJid(conversation.getChatWithId()))) {
                        result = null;
                    }
                    break;
                }
            }
        }

        // The enrichment runs outside the lock. Each of the three steps is timed with LogTime and
        // logged under the ConversationLogTime tag.
        if (result != null) {
            long logTime = LogTime.getLogTime();
            result.setLatestMessage(BaseMessageHelper.getLastMessageByChatWith(GzbJid.getJid(result.getChatWithId())));
            Logger.d("ConversationLogTime", "result.setLatestMessage = " + LogTime.getElapsedMillis(logTime));
            long logTime2 = LogTime.getLogTime();
            result.setUnreadMessageCount(
                    BaseMessageHelper.getUnreadMessageCountByChatWith(GzbJid.getJid(result.getChatWithId())));
            Logger.d("ConversationLogTime", "result.setUnreadMessageCount = " + LogTime.getElapsedMillis(logTime2));
            long logTime3 = LogTime.getLogTime();
            syncVcardInfoToConversation(result);
            Logger.d("ConversationLogTime", "syncVcardInfoToConversation = " + LogTime.getElapsedMillis(logTime3));
        }
        return result;
    }

    /**
     * Dispatches on conversation type. Every type other than CHATROOM, PRIVATE, VISITOR and
     * PUBLIC, including WEB_APP, takes the web-app path.
     */
    private void syncVcardInfoToConversation(Conversation conversation) {
        GzbId chatWithId = conversation.getChatWithId();
        if (conversation.getConversationType() == GzbConversationType.CHATROOM) {
            syncVcardInfoToGroup(conversation, chatWithId);
        } else if (conversation.getConversationType() == GzbConversationType.PRIVATE) {
            syncVcardInfoToPrivate(conversation, chatWithId);
        } else if (conversation.getConversationType() == GzbConversationType.VISITOR) {
            syncVcardInfoToVisitor(conversation, chatWithId);
        } else if (conversation.getConversationType() == GzbConversationType.PUBLIC) {
            syncVcardInfoToPublicAccount(conversation, chatWithId);
        } else {
            syncVcardInfoToWebApp(conversation, chatWithId);
        }
    }

    /**
     * Stores whether the room is certified under extra_is_certified_chatroom, then takes the name
     * and avatar from the chat-room tables.
     */
    private void syncVcardInfoToGroup(Conversation conversation, GzbId chatWithId) {
        conversation.putExtraData("extra_is_certified_chatroom",
                ChatRoomHelper.isCertifiedChatRoom(GzbJid.getJid(chatWithId)));

        String roomName = ChatRoomHelper.getRoomNameById(GzbSdk.getInstance().getContext(), chatWithId.getId());
        if (!TextUtils.isEmpty(roomName)) {
            conversation.setConversationTitle(roomName);
            conversation.setChatWithName(roomName);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToGroup load room name fail for chatWithId: " + chatWithId.getId());
            // With no stored room name, the existing title is kept and the chat-with name is
            // copied from it, so the two stay equal.
            conversation.setChatWithName(conversation.getConversationTitle());
        }

        String avatarUrl = ChatRoomHelper.getAvatarUrlByJid(GzbSdk.getInstance().getContext(),
                GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(avatarUrl)) {
            conversation.setPortraitUrl(avatarUrl);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToGroup load avatarUrl fail for chatWithId: " + chatWithId.getId());
        }

        // For rooms, the sender user name is the room JID itself.
        conversation.setSenderUserName(GzbJid.getJid(chatWithId));
    }

    /**
     * Sex is normalised to "1", "2" or "0". For example, a vcard value of "3" or an empty one
     * becomes "0", and so does a missing vcard.
     */
    private void syncVcardInfoToPrivate(Conversation conversation, GzbId chatWithId) {
        Vcard vcard = VcardHelper.getVcardByUserId(chatWithId);
        String sex = "0";
        if (vcard != null) {
            sex = vcard.getSex();
            if (TextUtils.isEmpty(sex) || (!"1".equals(sex) && !"2".equals(sex))) {
                sex = "0";
            }

            // An empty vcard avatar keeps the current portrait. Only a missing vcard clears it
            // below.
            if (!TextUtils.isEmpty(vcard.getAvatarUrl())) {
                conversation.setPortraitUrl(vcard.getAvatarUrl());
            }
            if (!TextUtils.isEmpty(vcard.getNickName())) {
                conversation.setConversationTitle(vcard.getNickName());
                conversation.setChatWithName(vcard.getNickName());
            } else {
                Logger.d(TAG,
                        "#syncVcardInfoToPrivate load vcard info success for chatWithId: " + chatWithId.getId()
                                + " ,but load name fail!");
                // The raw id is used as both title and chat-with name when the vcard has no
                // nickname.
                conversation.setConversationTitle(chatWithId.getId());
                conversation.setChatWithName(chatWithId.getId());
            }
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToPrivate load vcard info fail for chatWithId: " + chatWithId.getId());

            //取不到头像等信息时清空头像, 标题使用 id
            conversation.setPortraitUrl("");
            conversation.setConversationTitle(chatWithId.getId());
            conversation.setChatWithName(chatWithId.getId());
        }

        // For private chats, the sender user name is the peer's JID.
        conversation.setSenderUserName(GzbJid.getJid(chatWithId));

        conversation.putExtraData("extra_sex", sex);
    }

    /**
     * Fills name, portrait and sex the same way as for private chats. The sender user name then
     * tells which public account the visitor came through.
     */
    private void syncVcardInfoToVisitor(Conversation conversation, GzbId chatWithId) {
        String sex = "0";
        Vcard vcard = VcardHelper.getVcardByUserId(chatWithId);
        if (vcard != null) {
            sex = vcard.getSex();
            if (TextUtils.isEmpty(sex) || (!"1".equals(sex) && !"2".equals(sex))) {
                sex = "0";
            }

            if (!TextUtils.isEmpty(vcard.getAvatarUrl())) {
                conversation.setPortraitUrl(vcard.getAvatarUrl());
            }

            if (!TextUtils.isEmpty(vcard.getNickName())) {
                conversation.setConversationTitle(vcard.getNickName());
                conversation.setChatWithName(vcard.getNickName());
            } else {
                Logger.d(TAG,
                        "#syncVcardInfoToVisitor load vcard info success for chatWithId: " + chatWithId.getId()
                                + " ,but load name fail!");
                conversation.setConversationTitle(chatWithId.getId());
                conversation.setChatWithName(chatWithId.getId());
            }
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToVisitor load vcard info fail for chatWithId: " + chatWithId.getId());
            //取不到头像等信息时清空头像, 标题使用 id
            conversation.setPortraitUrl("");
            conversation.setConversationTitle(chatWithId.getId());
            conversation.setChatWithName(chatWithId.getId());
        }

        // 标识为来自哪个公众号的访客
        PublicAccount publicAccount = VcardHelper.getAttachedPublicAccount(GzbJid.getJid(chatWithId));
        if (publicAccount != null) {
            if (!TextUtils.isEmpty(publicAccount.getName())) {
                conversation.setSenderUserName(publicAccount.getName());
            } else {
                // With an account that has no name, the sender name combines both JIDs, as
                // accountJid + "_" + visitorJid.
                conversation.setSenderUserName(GzbJid.getJid(publicAccount.getJid()) + "_" + GzbJid.getJid(chatWithId));
            }
        } else {
            // 关联的公众号 jid 含 "wxpublicaccount" 时, 访客 userName 定义为 "wxpublicaccount"
            String attachedPublicAccountJid = VcardHelper.getAttachedPublicAccountJid(GzbJid.getJid(chatWithId));
            if (!TextUtils.isEmpty(attachedPublicAccountJid)
                    && attachedPublicAccountJid.toLowerCase().contains("wxpublicaccount")) {
                conversation.setSenderUserName("wxpublicaccount");
            } else {
                // With no attached account and no matching JID, only an error is logged and the
                // sender user name is left as it was.
                Logger.e(TAG, "#syncVcardInfoToVisitor this visitor 关联的 publicAccount 不存在 : "
                        + chatWithId + " , " + attachedPublicAccountJid);
                //重新拉取下信息 便于下次获取成功
                GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(GzbJid.getJid(chatWithId), null);
            }
        }

        // Put last, so sex is stored whichever branch above ran.
        conversation.putExtraData("extra_sex", sex);

    }

    /**
     * Name and avatar come from the public-account tables. A missing name keeps the title and
     * copies it into the chat-with name.
     */
    private void syncVcardInfoToPublicAccount(Conversation conversation, GzbId chatWithId) {
        String publicAccountName = PublicAccountHelper.getInstance()
                .getPublicAccountNameByJid(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(publicAccountName)) {
            conversation.setConversationTitle(publicAccountName);
            conversation.setChatWithName(publicAccountName);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToPublicAccount load publicAccount name fail for chatWithId: " + chatWithId.getId()
                            + " " + GzbJid.getJid(chatWithId));
            conversation.setChatWithName(conversation.getConversationTitle());
        }

        String avatarUrl = PublicAccountHelper.getInstance()
                .getPublicAccountAvatarByJid(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(avatarUrl)) {
            conversation.setPortraitUrl(avatarUrl);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToPublicAccount load avatarUrl fail for chatWithId: " + chatWithId.getId()
                            + " " + GzbJid.getJid(chatWithId));
        }
    }

    /**
     * Name and icon are looked up by the chat-with JID, but the tenant name below is looked up by
     * the sender user id.
     */
    private void syncVcardInfoToWebApp(Conversation conversation, GzbId chatWithId) {
        String webAppName = AppHelper.getInstance().getWebAppNameByAppId(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(webAppName)) {
            conversation.setConversationTitle(webAppName);
            conversation.setChatWithName(webAppName);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToWebApp load webApp name fail for chatWithId: " + chatWithId.getId()
                            + " " + GzbJid.getJid(chatWithId));
            conversation.setChatWithName(conversation.getConversationTitle());
        }

        String iconUrl = AppHelper.getInstance().getWebAppIconByAppId(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(iconUrl)) {
            conversation.setPortraitUrl(iconUrl);
        } else {
            Logger.d(TAG,
                    "#syncVcardInfoToWebApp load iconUrl fail for chatWithId: " + chatWithId.getId()
                            + " " + GzbJid.getJid(chatWithId));
        }

        // An empty tenant name leaves the sender user name unchanged.
        String tenmentName = AppHelper.getInstance().getWebAppTenmentNameByAppId(GzbJid.getJid(conversation.getSenderUserId()));
        if (!TextUtils.isEmpty(tenmentName)) {
            conversation.setSenderUserName(tenmentName);
        }
    }

    //--------------impl---------------------

    @NonNull
    public synchronized Conversation getOrCreateConversationBy(Context context, GzbJid fromJid, GzbJid toJid) {
        // Builds a throwaway message carrying from, to and chat-with, so the same find-or-create
        // path used for real messages can be reused. This method and
        // createNewOrGetExistConversationFor are both synchronized on this instance, so two
        // callers cannot both create a conversation for one chat.
        final BaseMessage tempMsg = BaseMessage.obtainTmpMessage();
        tempMsg.setFrom(new GzbId(fromJid.getJid()));
        tempMsg.setTo(new GzbId(toJid.getJid()));
        tempMsg.setChatWithId(new GzbId(toJid.getJid()));
        tempMsg.setType(BaseMessage.MessageType.NONE);
        // JID types other than PRIVATE, CHATROOM, PUBLIC and WEB_APP leave the conversation type
        // as obtainTmpMessage left it.
        if (GzbJid.obtain(tempMsg.getChatWithId()).getType()
                .equals(GzbIdType.PRIVATE)) {
            tempMsg.setConversationType(GzbConversationType.PRIVATE);
        } else if (GzbJid.obtain(tempMsg.getChatWithId()).getType()
                .equals(GzbIdType.CHATROOM)) {
            tempMsg.setConversationType(GzbConversationType.CHATROOM);
        } else if (GzbJid.obtain(tempMsg.getChatWithId()).getType()
                .equals(GzbIdType.PUBLIC)) {
            tempMsg.setConversationType(GzbConversationType.PUBLIC);
        } else if (GzbJid.obtain(tempMsg.getChatWithId()).getType()
                .equals(GzbIdType.WEB_APP)) {
            tempMsg.setConversationType(GzbConversationType.WEB_APP);
        }

        // Matching is by chat-with id only, so a conversation that already exists is returned
        // unchanged and no notification is sent.
        Conversation result = getExistConversationFor(tempMsg);
        if (result == null) {
            Logger.d(TAG, "#getOrCreateConversationBy : result = null");
            result = doAddConversationFor(context, tempMsg);
        }

        return result;
    }

    @NonNull
    public Conversation getOrCreateConversationBy(Context context, GzbJid from, GzbJid to, GzbConversationType conversationType) {
        // Builds a detached conversation with a fresh UUID. It is never added to the list and no
        // change is announced, so getConversionBy cannot find it by that id.
        Conversation tmpConversation = Conversation.obtain(conversationType, new GzbId(to), "tmp conversation");
        tmpConversation.setConversationId(UUID.randomUUID());
        tmpConversation.setSenderUserId(new GzbId(from));
        tmpConversation.setTargetId(new GzbId(to));
        tmpConversation.setChatWithId(new GzbId(to));
        tmpConversation.setConversationType(conversationType);
        syncVcardInfoToConversation(tmpConversation);
        tmpConversation.setNotificationStatus(Conversation.ConversationNotificationStatus.NOTIFY);
        return tmpConversation;
    }

    /**
     * Removal uses the list's equality check. The change is announced only when an element was
     * actually removed, and null is returned otherwise.
     */
    public Conversation deleteConversation(Context context, Conversation conversation) {
        Conversation deleted = null;

        // A conversation without an id is rejected before the list is touched, because the id is
        // needed for the notification URI.
        if (conversation.getConversationId() == null) {
            throw new IllegalArgumentException("The ID of existConversation must not null!");
        }

        if (mMemoryDB.remove(conversation)) {
            deleted = conversation;
        }


        if (deleted != null) {
            // Carries the removed conversation's own row id and UUID, with batch=false to mark a
            // single delete.
            Uri uri = ConversationTable.CONTENT_URI.buildUpon()
                    .appendPath(conversation.getConversationType().getName().toLowerCase())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("row_id", String.valueOf(deleted.getRowId()))
                    .appendQueryParameter("conversation_id", deleted.getConversationId().toString())
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    /**
     * Returns false for an empty list, and then sends no notification.
     */
    public boolean deleteAllConversations(Context context) {
        boolean isSuccess = false;
        if (!mMemoryDB.isEmpty())        //如果没有内容,直接false
        {
            mMemoryDB.clear();
            isSuccess = true;

            // One notification with path "all" and batch=true stands for the whole clear, not one
            // notification per conversation.
            Uri uri = ConversationTable.CONTENT_URI.buildUpon()
                    .appendPath("all")
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("batch", String.valueOf(true))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }

        return isSuccess;
    }

    @NonNull
    public Conversation persistConversation(Context context, Conversation conversation) {
        Conversation result = conversation;
        // A row id of zero or below is treated as not yet stored. The conversation is then
        // resolved by sender and chat-with JIDs through find-or-create, while a positive row id
        // returns the argument itself.
        if (conversation.getRowId() <= 0) {
            result = getOrCreateConversationBy(
                    context,
                    GzbJid.obtain(conversation.getSenderUserId()),
                    GzbJid.obtain(conversation.getChatWithId())
            );
        }
        return result;
    }

    @NonNull
    @WorkerThread
    public void addOrUpdateConversationForLastMsg(final Context context, String messageId, String isSend, String isChatWith, String chatWithJid) {

        // Records the message id under its chat JID and starts a 10 second timer only if none is
        // pending. For example, three messages for chat A and one for chat B within the window
        // produce two find-or-create calls, and A uses its third message id.
        boolean isChatWithEmpty = TextUtils.isEmpty(chatWithJid);

        synchronized (mBuffLock) {
            if (!isChatWithEmpty) {
                mBuff.put(chatWithJid, messageId);
            } else {
                Log.e("GzbChatMessageModule", "isChatWithEmpty = " + isChatWithEmpty);
                // When no JID is given, the message is read from the database to get its chat-with
                // JID. This read happens while mBuffLock is held.
                BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(messageId);
                mBuff.put(GzbJid.getJid(baseMessage.getChatWithId()), messageId);
            }

            if (!isRunning) {
                isRunning = true;
                // batch the buffered last messages and apply them after 10 seconds
                mScheduledExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The task holds mBuffLock for the whole batch, so
                        // addOrUpdateConversationForLastMsg callers wait until it ends. The buffer
                        // is copied and emptied first, so later messages start a fresh batch.
                        synchronized (mBuffLock) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, String> clone = (HashMap<String, String>) mBuff.clone();
                            mBuff.clear();

                            Log.e("GzbChatMessageModule", "clone.size() = " + clone.size());

                            Iterator<String> iterator = clone.values().iterator();
                            // The writable database is opened before the transaction starts. Every
                            // buffered message is processed inside one transaction.
                            DBHelper.getWritableDatabase();
                            DBHelper.beginTransaction();


                            try {
                                while (iterator.hasNext()) {
                                    String nextMessageId = iterator.next();
                                    BaseMessage lastMessage = BaseMessageHelper.getBaseMessageById(nextMessageId);
                                    createNewOrGetExistConversationFor(context,
                                            lastMessage);
                                }
                                DBHelper.setTransactionSuccessful();
                            } catch (Throwable t) {
                                Logger.e(TAG, "#addOrUpdateConversationForLastMsg", t);
                            } finally {
                                DBHelper.endTransaction();
                            }


                            Log.e("GzbChatMessageModule", "clone22222.size() = " + clone.size());

                            // Cleared while still holding the lock, so the next buffered message
                            // schedules a new flush.
                            isRunning = false;
                        }
                    }
                }, 10000L, TimeUnit.MILLISECONDS);
            }

        }
    }

    /**
     * Both branches run under this instance's lock. An existing conversation is only re-announced
     * through updateConversation, and its fields are not changed here.
     */
    @NonNull
    private synchronized Conversation createNewOrGetExistConversationFor(Context context, BaseMessage lastMessage) {
        Conversation result = getExistConversationFor(lastMessage);
        if (result == null) {
            Logger.d(TAG, "#createNewOrGetExistConversationFor : result = null");
            //add a new conversation for the last message
            result = doAddConversationFor(context, lastMessage);
        } else {
            updateConversation(context, result);
        }
        return result;
    }

    @NonNull
    private Conversation doAddConversationFor(Context context, BaseMessage lastMessage) {
        // The new conversation's target comes from the message's to id, and its sender user id
        // string comes from the message's from id.
        GzbConversationType conversationType_ = lastMessage.getConversationType();
        String senderUserId = lastMessage.getFrom().getId();
        Conversation conversation = Conversation.obtain(conversationType_,
                lastMessage.getTo(), senderUserId);
        conversation = syncMsgStatusToConversation(lastMessage, conversation);
        conversation.setLatestMessage(lastMessage);
        syncVcardInfoToConversation(conversation);
        // Added last, after the display info is filled. addConversation then assigns the UUID used
        // in the notification.
        addConversation(context, conversation);
        return conversation;
    }

    /**
     * Copies target, sender and chat-with ids plus the message type name, and sets notifications
     * to NOTIFY. It returns the same object it was given.
     */
    private Conversation syncMsgStatusToConversation(BaseMessage message, Conversation conversation) {
        conversation.setTargetId(message.getTo());
        conversation.setObjectName(message.getType().toString());
        conversation.setSenderUserId(message.getFrom());
        conversation.setChatWithId(message.getChatWithId());
        conversation.setNotificationStatus(Conversation.ConversationNotificationStatus.NOTIFY);
        return conversation;
    }

    /**
     * The first conversation with an equal chat-with id wins. Iterating here does not take the
     * list lock.
     */
    private Conversation getExistConversationFor(BaseMessage message) {
        for (Conversation conversation : mMemoryDB) {
            if (conversation.getChatWithId().equals(message.getChatWithId())) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Same match as getExistConversationFor, but a GzbId is built from the string for each
     * comparison.
     */
    public Conversation getExistCoversationByChatWith(String chatWithId) {
        for (Conversation conversation : mMemoryDB) {
            if (conversation.getChatWithId().equals(new GzbId(chatWithId))) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * indexOf uses equality, and the matching element is replaced with the passed object. Returns
     * 1 when found and 0 otherwise, like an affected-row count, and notifies only on a match.
     */
    public int updateConversation(Context context, Conversation conversation) {
        int result = 0;
        int position = mMemoryDB.indexOf(conversation);
        if (position != -1) {
            mMemoryDB.set(position, conversation);
            result = 1;
            notifyConversationUpdatedEvent(context, conversation);
        }
        return result;
    }

    /**
     * A null conversation is ignored. Otherwise the URI carries the conversation's row id and UUID
     * under the UPDATE method.
     */
    public void notifyConversationUpdatedEvent(Context context, Conversation conversation) {
        if (conversation != null) {
            Uri uri = ConversationTable.CONTENT_URI.buildUpon()
                    .appendPath(conversation.getConversationType().getName().toLowerCase())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("row_id", String.valueOf(conversation.getRowId()))
                    .appendQueryParameter("conversation_id", conversation.getConversationId().toString())
                    .appendQueryParameter("batch", String.valueOf(false))
                    .build();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @WorkerThread
    public Conversation addConversation(Context context, Conversation conversation) {
        // Every call assigns a new UUID, replacing any id the conversation had. There is no
        // duplicate check here, so callers look for an existing conversation first.
        conversation.setConversationId(UUID.randomUUID());

        mMemoryDB.add(conversation);

        Uri uri = ConversationTable.CONTENT_URI.buildUpon()
                .appendPath(conversation.getConversationType().getName().toLowerCase())
                .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                .appendQueryParameter("row_id", String.valueOf(mMemoryDB.size()))
                .appendQueryParameter("conversation_id", conversation.getConversationId().toString())
                .appendQueryParameter("batch", String.valueOf(false))
                .build();
        context.getContentResolver().notifyChange(uri, null);

        return conversation;
    }

    /**
     * Scans the whole list, so if several conversations share the chat-with id, the last one's
     * draft wins. Returns an empty string when none matches.
     */
    public CharSequence getDraftByChatWithId(GzbId chatWithId) {
        CharSequence  result = "";
        for (Conversation conversation : mMemoryDB){
            result = conversation.getChatWithId().equals(chatWithId) ? conversation.getDraft(): result;
        }
        return result;
    }
}
