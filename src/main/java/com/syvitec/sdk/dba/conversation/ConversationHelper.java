/*
 * Keeps the local "conversation" table of the SQLCipher database in step with chat messages, and
 * turns its rows into Conversation objects. Each object's title, avatar, sender name and extra
 * data are refreshed from vcards, chat rooms, public accounts or web apps. Inserts, updates and
 * deletes report the change to the portal module and then notify the ContentResolver with a URI
 * under ConversationTable.CONTENT_URI carrying method, row id, conversation id and batch flag.
 * Last-message updates are buffered per chat-with id in a map guarded by one lock, and a
 * single-threaded scheduler drains up to 20 of them per run. cancelUpdates must run before the
 * database is closed.
 */
package com.syvitec.sdk.dba.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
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
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Process-wide singleton; the private constructor and the eager sInstance mean every caller shares
 * the same buffer, lock and scheduler.
 */
public class ConversationHelper {

    private static final String TAG = "ConversationHelper";

    /**
     * The cache of mBuff
     */
    private final Object mBuffLock = new Object();
    /**
     * Pending last-message requests keyed by chat-with id, so a second request for the same chat
     * replaces the first one instead of queuing twice. The 100 is only an initial capacity, not a
     * limit. Iteration order does not matter because getCachedMessages sorts by timestamp. Read
     * and written only while holding mBuffLock.
     */
    private final HashMap<String, UpdateConversationRequest> mBuff = new LinkedHashMap<>(100);

    /**
     * The Executor Service
     */
    private final ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * The repeating drain task. It is null until the first request, and is replaced only when the
     * previous task reports isDone, which happens after it cancels itself on an empty buffer.
     */
    private ScheduledFuture scheduledFuture;

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static ConversationHelper sInstance = new ConversationHelper();

    private ConversationHelper() { }

    public static ConversationHelper getInstance() {
        return sInstance;
    }

    /**
     * Drops the pending requests and the drain task, and waits for a run in progress to end; logout
     * calls it before it closes the database.
     */
    public void cancelUpdates() {
        // Clearing and cancelling under the lock stops a drain run from picking up requests
        // between the two steps. cancel(false) lets a run that is already executing finish rather
        // than interrupting it mid-transaction.
        synchronized (mBuffLock) {
            mBuff.clear();
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
        }
        // The executor has a single thread and runs tasks in order, so get() on this empty task
        // returns only after any drain run already executing has ended. Interruption or execution
        // errors are logged rather than thrown, so the caller continues with the close either way.
        try {
            mScheduledExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            Logger.e(TAG, "cancelUpdates", e);
        }
    }

    /**
     * Loads every row through getAllConversationsCursor. Each row gets its latest message by the
     * sender/target jid pair, its unread count by chat-with jid, and fresh display data. These
     * enrichments change only the returned objects and are not written back. Each row costs
     * several extra queries. A null or empty cursor gives an empty list.
     */
    @WorkerThread
    public List<Conversation> getAllConversations() {
        List<Conversation> conversationList = new ArrayList<>(20);

        Cursor cursor = getAllConversationsCursor();
        // The count check keeps moveToFirst and the loop from running on an empty cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Conversation c = cursorToConversation(cursor);
                c.setLatestMessage(BaseMessageHelper.getLastMessageByJid(GzbJid.getJid(c.getSenderUserId()), GzbJid.getJid(c.getTargetId())));
                c.setUnreadMessageCount(BaseMessageHelper.getUnreadMessageCountByChatWith(GzbJid.getJid(c.getChatWithId())));
                syncVcardInfoToConversation(c);
                conversationList.add(c);
                cursor.moveToNext();
            }
        }

        // Closes the cursor on the empty path too, because getAllConversationsCursor hands
        // ownership of it to this method.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return conversationList;
    }

    /**
     * Query all of conversations in database.
     *
     * @return all of conversations' cursor
     */
    @WorkerThread
    public Cursor getAllConversationsCursor() {
        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // The transaction is marked successful only when at least one row came back; an empty
        // table ends it without the success mark.
        DBHelper.beginTransaction();
        try {
            cursor = db.query("conversation",
                    null, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                DBHelper.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.e(TAG, "#getAllConversationsCursor", e);
        } finally {
            if (null != db) {
                DBHelper.endTransaction();
            }
        }
        // The cursor is still open and the caller must close it. It is null if the query threw,
        // since the exception is only logged.
        return cursor;
    }

    /**
     * Query all of conversations in database by conversationType.
     *
     * @return the conversations of that type
     */
    public List<Conversation> getConversations(GzbConversationType conversationType) {
        // Unlike cursorToConversation, this fills objects from nine selected columns only. Fields
        // such as conversation id, draft, is_top and notification status are left as
        // Conversation.obtain sets them.
        List<Conversation> cons = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("_id").append(",")
                .append("chat_with_id").append(",")
                .append("chat_with_name").append(",")
                .append("portrait_url").append(",")
                .append("conversation_title").append(",")
                .append("conversation_type").append(",")
                .append("sender_user_id").append(",")
                .append("target_id").append(",")
                .append("modified_timestamp")
                .append(" FROM ").append("conversation")
                .append(" WHERE ").append("conversation_type")
                .append(" = ?");

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // rawQuery runs outside any try block, so a query error propagates to the caller instead
        // of being logged. The type is bound as its integer value, matching how
        // conversationToContentValues stores it.
        Cursor cursor = db.rawQuery(sql.toString(),
                new String[]{
                        String.valueOf(conversationType.getValue())
                });


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Conversation conversation = Conversation.obtain(
                        GzbConversationType.fromInt(cursor.getInt(cursor.getColumnIndex("conversation_type"))),
                        new GzbId(cursor.getString(cursor.getColumnIndex("target_id"))),
                        cursor.getString(cursor.getColumnIndex("conversation_title"))
                );

                conversation.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
                conversation.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                conversation.setChatWithId(new GzbId(cursor.getString(cursor.getColumnIndex("chat_with_id"))));
                conversation.setChatWithName(cursor.getString(cursor.getColumnIndex("chat_with_name")));

                conversation.setSenderUserId(new GzbId(cursor.getString(cursor.getColumnIndex("sender_user_id"))));
                conversation.setModifiedTimestamp(cursor.getLong(cursor.getColumnIndex("modified_timestamp")));
                cons.add(conversation);
                cursor.moveToNext();
            }
        }

        CursorUtils.close(cursor);

        // Runs after the cursor is closed. The stored modified_timestamp is replaced by the chat's
        // last message timestamp when one exists. For example, a returned string "1500" becomes
        // 1500L. An empty or null string keeps the stored value, and a non-numeric string would
        // make Long.valueOf throw.
        for (Conversation conversation : cons) {
            String timestamp = BaseMessageHelper.getLastMessageTimestampByJid(GzbJid.getJid(conversation.getChatWithId()));
            if (!TextUtils.isEmpty(timestamp)) {
                conversation.setModifiedTimestamp(Long.valueOf(timestamp));
            }
        }

        return cons;
    }

    /**
     * Looks up one row by conversation UUID. A public-account conversation whose account no longer
     * exists locally is returned as null, as if the row were absent. Otherwise the latest message
     * and unread count, both looked up by chat-with jid, plus fresh display data are attached in
     * memory.
     */
    @Nullable
    @WorkerThread
    public Conversation getConversionBy(Context context, UUID conversationId) {
        Conversation result = null;

        LogTime.getLogTime();
        Cursor cursor = getConversionCursorBy(conversationId);
        // moveToFirst is false both for a missing row and for a null cursor, and either way the
        // result stays null.
        if (cursor != null && cursor.moveToFirst()) {
            result = cursorToConversation(cursor);
            LogTime.getLogTime();

            // Only public-account ids are checked for a matching local account; other id types
            // pass through unchanged.
            if (result.getChatWithId().getGzbIdType().equals(GzbIdType.PUBLIC)) {
                if (!PublicAccountHelper.getInstance().isPublicAccountExist(GzbJid.getJid(result.getChatWithId()))) {
                    result = null;
                }
            }

            if (null != result) {
                LogTime.getLogTime();
                result.setLatestMessage(BaseMessageHelper.getLastMessageByChatWith(GzbJid.getJid(result.getChatWithId())));

                LogTime.getLogTime();
                result.setUnreadMessageCount(BaseMessageHelper.getUnreadMessageCountByChatWith(GzbJid.getJid(result.getChatWithId())));

                syncVcardInfoToConversation(result);
            }
        }

        CursorUtils.close(cursor);
        return result;
    }

    /**
     * Dispatches on conversation type and edits the object in place without writing to the
     * database. Any type other than CHATROOM, PRIVATE, VISITOR or PUBLIC, including WEB_APP, falls
     * to the web-app branch, which requires a non-null sender user id.
     */
    public void syncVcardInfoToConversation(Conversation conversation) {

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
     * Fills group display data from the chat room stored locally (looked up without members). A
     * missing room leaves the title and avatar as they were but still writes the certified flag as
     * false.
     */
    private void syncVcardInfoToGroup(Conversation c, GzbId chatWithId) {
        long startTime = System.currentTimeMillis();
        ChatRoom chatRoom = ChatRoomHelper.getChatRoomWithoutMembersById(GzbJid.getJid(chatWithId));
        long endTime = System.currentTimeMillis();

        String chatRoomTitle = "";
        String roomAvatarUrl = "";
        boolean isCertified = false;

        // With no room found the defaults stay "" and false, so the empty checks below take their
        // fallback branches.
        if (chatRoom != null) {
            chatRoomTitle = chatRoom.getSubject();
            roomAvatarUrl = chatRoom.getAvatarUrl();
            isCertified = chatRoom.isCertified();
        }

        c.putExtraData("extra_is_certified_chatroom", isCertified);

        // An empty subject keeps the current title and copies it into chatWithName, so both names
        // match either way.
        if (!TextUtils.isEmpty(chatRoomTitle)) {
            c.setConversationTitle(chatRoomTitle);
            c.setChatWithName(chatRoomTitle);
        } else {
            Logger.d(TAG, "#syncVcardInfoToGroup load room name fail for chatWithId: " + chatWithId.getId());
            c.setChatWithName(c.getConversationTitle());
        }

        if (!TextUtils.isEmpty(roomAvatarUrl)) {
            c.setPortraitUrl(roomAvatarUrl);
        } else {
            Logger.d(TAG, "#syncVcardInfoToGroup load avatarUrl fail for chatWithId: " + chatWithId.getId());
        }
        // Group conversations store the room jid as sender name rather than a person's name.
        c.setSenderUserName(GzbJid.getJid(chatWithId));
    }

    /**
     * Fills one-to-one display data from the contact's vcard. Sex is normalised to "1", "2" or
     * "0", and the result is stored in extra data under "extra_sex".
     */
    private void syncVcardInfoToPrivate(Conversation c, GzbId chatWithId) {
        long startTime = System.currentTimeMillis();
        String sex = "0";
        Vcard vcard = VcardHelper.getVcardByUserId(chatWithId);
        long endTime = System.currentTimeMillis();
        if (vcard != null) {

            sex = vcard.getSex();
            // Only "1" and "2" are kept. For example, "3", "" or null all become "0".
            if (TextUtils.isEmpty(sex)
                    || (!"1".equals(sex) && !"2".equals(sex))) {
                sex = "0";
            }

            // An empty vcard avatar keeps whatever portrait url the conversation already had,
            // rather than clearing it.
            if (!TextUtils.isEmpty(vcard.getAvatarUrl())) {
                c.setPortraitUrl(vcard.getAvatarUrl());
            }

            if (!TextUtils.isEmpty(vcard.getNickName())) {
                c.setConversationTitle(vcard.getNickName());
                c.setChatWithName(vcard.getNickName());
            } else {
                c.setConversationTitle(chatWithId.getId());
                c.setChatWithName(chatWithId.getId());
            }
        } else {
            // Without a vcard the portrait is cleared and the raw id is used for both names until
            // better data arrives.
            c.setPortraitUrl("");
            c.setConversationTitle(chatWithId.getId());
            c.setChatWithName(chatWithId.getId());
            // Requests the vcard from the server so that a later sync can replace the id with a
            // real name and avatar. No wait is made for the reply.
            GzbIMClient.getInstance().contactModule().massGetVcardFromServer(chatWithId.getId());
        }
        // Private conversations store the contact's jid as sender name.
        c.setSenderUserName(GzbJid.getJid(chatWithId));

        c.putExtraData("extra_sex", sex);
    }

    /**
     * Same vcard handling as the private case, but a missing vcard is not fetched here. The sender
     * name comes from the visitor's attached public account instead of the visitor's jid.
     */
    private void syncVcardInfoToVisitor(Conversation c, GzbId chatWithId) {
        String sex = "0";
        Vcard vcard = VcardHelper.getVcardByUserId(chatWithId);
        if (vcard != null) {

            // Same normalisation as the private branch: anything but "1" or "2" becomes "0".
            sex = vcard.getSex();
            if (TextUtils.isEmpty(sex)
                    || (!"1".equals(sex) && !"2".equals(sex))) {
                sex = "0";
            }

            if (!TextUtils.isEmpty(vcard.getAvatarUrl())) {
                c.setPortraitUrl(vcard.getAvatarUrl());
            }

            if (!TextUtils.isEmpty(vcard.getNickName())) {
                c.setConversationTitle(vcard.getNickName());
                c.setChatWithName(vcard.getNickName());
            } else {
                Logger.d(TAG, "#syncVcardInfoToVisitor load vcard info success for chatWithId: " + chatWithId.getId() + " ,but load name fail!");
                c.setConversationTitle(chatWithId.getId());
                c.setChatWithName(chatWithId.getId());
            }
        } else {
            Logger.d(TAG, "#syncVcardInfoToVisitor load vcard info fail for chatWithId: " + chatWithId.getId());
            c.setPortraitUrl("");
            c.setConversationTitle(chatWithId.getId());
            c.setChatWithName(chatWithId.getId());
        }

        // The sender name prefers the attached account's name. Without a name it becomes the
        // account jid and visitor jid joined by an underscore; for example, "pa@host" and "v@host"
        // give "pa@host_v@host".
        PublicAccount publicAccount = VcardHelper.getAttachedPublicAccount(GzbJid.getJid(chatWithId));
        if (null != publicAccount) {
            if (!TextUtils.isEmpty(publicAccount.getName())) {
                c.setSenderUserName(publicAccount.getName());
            } else {
                c.setSenderUserName(GzbJid.getJid(publicAccount.getJid()) + "_" + GzbJid.getJid(chatWithId));
            }
        } else {
            // the attached public account is missing locally, fall back to its jid
            String attachedPublicAccountJid = VcardHelper.getAttachedPublicAccountJid(GzbJid.getJid(chatWithId));
            // The jid is lowercased first, so the substring match ignores case. A match sets that
            // literal as sender name without a local account record.
            if (!TextUtils.isEmpty(attachedPublicAccountJid) && attachedPublicAccountJid.toLowerCase().contains("wxpublicaccount")) {
                c.setSenderUserName("wxpublicaccount");
            } else {
                // In this branch the sender name keeps its previous value. The visitor's vcard is
                // requested asynchronously with a null second argument.
                Logger.e(TAG, "#syncVcardInfoToVisitor this visitor 关联的 publicAccount 不存在 : " + chatWithId + " , " + attachedPublicAccountJid);
                GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer( GzbJid.getJid(chatWithId), null );
            }
        }
        c.putExtraData("extra_sex", sex);
    }

    /**
     * Takes name and avatar from the locally stored public account found by the chat-with jid. An
     * empty name keeps the current title and copies it into chatWithName. The sender name is not
     * touched here.
     */
    private void syncVcardInfoToPublicAccount(Conversation c, GzbId chatWithId) {
        String title = PublicAccountHelper.getInstance().getPublicAccountNameByJid(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(title)) {
            c.setConversationTitle(title);
            c.setChatWithName(title);
        } else {
            Logger.d(TAG, "#syncVcardInfoToPublicAccount load publicAccount name fail for chatWithId: "
                    + chatWithId.getId() + " " + GzbJid.getJid(chatWithId));
            c.setChatWithName(c.getConversationTitle());
        }

        String url = PublicAccountHelper.getInstance().getPublicAccountAvatarByJid(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(url)) {
            c.setPortraitUrl(url);
        } else {
            Logger.d(TAG, "#syncVcardInfoToPublicAccount load avatarUrl fail for chatWithId: " + chatWithId.getId() + " " + GzbJid.getJid(chatWithId));
        }
    }

    /**
     * Takes name and icon from the web app whose app id is the chat-with jid, falling back to the
     * current title as the public-account branch does.
     */
    private void syncVcardInfoToWebApp(Conversation c, GzbId chatWithId) {
        String title = AppHelper.getInstance().getWebAppNameByAppId(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(title)) {
            c.setConversationTitle(title);
            c.setChatWithName(title);
        } else {
            Logger.d(TAG, "#syncVcardInfoToWebApp load webApp name fail for chatWithId: " + chatWithId.getId() + " " + GzbJid.getJid(chatWithId));
            c.setChatWithName(c.getConversationTitle());
        }

        String url = AppHelper.getInstance().getWebAppIconByAppId(GzbJid.getJid(chatWithId));
        if (!TextUtils.isEmpty(url)) {
            c.setPortraitUrl(url);
        } else {
            Logger.d(TAG, "#syncVcardInfoToWebApp load iconUrl fail for chatWithId: " + chatWithId.getId() + " " + GzbJid.getJid(chatWithId));
        }

        // Reads the sender user id's id, so this branch needs getSenderUserId to be set before
        // syncVcardInfoToConversation is called. An empty company name leaves the sender name
        // unchanged.
        String appCompanyName = GzbIMClient.getInstance().appAgentModule().getWebAppCompanyNameByTid(c.getSenderUserId().getId());
        // 设置应用会话中的名字
        if (!TextUtils.isEmpty(appCompanyName)) {
            c.setSenderUserName(appCompanyName);
        }
    }

    /**
     * Query the specific conversation from database by conversationId .
     *
     * @param conversationId conversation's id
     * @return the specific conversation's cursor
     */
    Cursor getConversionCursorBy(UUID conversationId) {
        // Package-private lookup by the UUID's string form. The cursor is returned open and, when
        // exactly one row matched, already positioned on it; the caller must close it. Only that
        // one-row case marks the transaction successful.
        Cursor cursor = null;

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.query("conversation",
                    null,
                    "conversation_id=?",
                    new String[]{
                            conversationId.toString()
                    },
                    null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                DBHelper.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.e(TAG, "#getConversionCursorBy", e);
        } finally {
            if (null != db) {
                DBHelper.endTransaction();
            }
        }
        return cursor;
    }

    /**
     * Query the specific conversation from database by senderUserId and targetId .
     *
     * @param senderUserId    the senderUserId
     * @param targetId        conversation's id
     * @return the specific conversation
     */
    public Conversation getOrCreateConversationBy(Context context,
                                                  GzbJid senderUserId,
                                                  GzbJid targetId) {
        // Builds a throwaway BaseMessage with from set to the sender and both to and chatWith set
        // to the target, so the same pair lookup used for real messages can be reused. Inside one
        // transaction it returns the existing row or inserts a new one. The result is null if an
        // exception was logged.
        Conversation result = null;

        BaseMessage conversation = BaseMessage.obtainTmpMessage();
        conversation.setFrom(new GzbId(senderUserId.getJid()));
        conversation.setTo(new GzbId(targetId.getJid()));
        conversation.setChatWithId(new GzbId(targetId.getJid()));
        conversation.setType(BaseMessage.MessageType.NONE);

        // Only PRIVATE, CHATROOM, PUBLIC and WEB_APP ids set a conversation type here. Any other
        // id type leaves the message's type as obtainTmpMessage set it, and the first matching
        // branch wins.
        if (GzbJid.obtain(conversation.getChatWithId()).getType().equals(GzbIdType.PRIVATE)) {
            conversation.setConversationType(GzbConversationType.PRIVATE);
        } else if (GzbJid.obtain(conversation.getChatWithId()).getType().equals(GzbIdType.CHATROOM)) {
            conversation.setConversationType(GzbConversationType.CHATROOM);
        } else if (GzbJid.obtain(conversation.getChatWithId()).getType().equals(GzbIdType.PUBLIC)) {
            conversation.setConversationType(GzbConversationType.PUBLIC);
        } else if (GzbJid.obtain(conversation.getChatWithId()).getType().equals(GzbIdType.WEB_APP)) {
            conversation.setConversationType(GzbConversationType.WEB_APP);
        }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            // The lookup matches the pair in either direction, so a conversation created from an
            // incoming message is found again when starting from the outgoing side.
            result = getExistConversationFor(conversation);
            if (result == null) {
                Logger.d(TAG, "#getOrCreateConversationBy : result = null");
                result = doAddConversationFor(context, conversation);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "getOrCreateConversationBy " + e);
        } finally {
            DBHelper.endTransaction();
        }
        return result;
    }

    /**
     * Does not touch the database. It builds an in-memory conversation with a fresh random UUID,
     * and "tmp conversation" stays as the title only if the sync finds no name. No row id is
     * assigned.
     */
    @NonNull
    public Conversation getOrCreateConversationBy(Context context,
                                                  GzbJid senderUserId,
                                                  GzbJid targetId,
                                                  GzbConversationType conversationType) {
        Conversation conversation = Conversation.obtain(
                conversationType,
                new GzbId(targetId),
                "tmp conversation"
        );

        conversation.setConversationId(UUID.randomUUID());
        // The sender id is set before syncVcardInfoToConversation because the web-app branch reads
        // it. Moving the sync earlier would fail for web-app ids.
        conversation.setSenderUserId(new GzbId(senderUserId));
        conversation.setTargetId(new GzbId(targetId));
        conversation.setChatWithId(new GzbId(targetId));
        conversation.setConversationType(conversationType);
        syncVcardInfoToConversation(conversation);
        conversation.setNotificationStatus(Conversation.ConversationNotificationStatus.NOTIFY);

        return conversation;
    }

    /**
     * Delete the specific conversation from database.
     *
     * @param existConversation the deleting conversation
     */
    public Conversation deleteConversation(Context context, Conversation existConversation) {
        Conversation rst = null;
        if (existConversation.getConversationId() == null) {
            throw new IllegalArgumentException("The ID of existConversation must not null!");
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {

            int rowAffected = db.delete("conversation",
                    "conversation_id=?",
                    new String[]{
                            existConversation.getConversationId().toString()
                    });

            // The portal report and the success mark happen only when a row was removed, so a
            // delete of a missing id leaves the transaction without the success mark.
            if (rowAffected > 0) {
                rst = existConversation;
                if (existConversation != null) {
                    // Rebuilds an equal UUID from its string form before passing it to the portal
                    // module.
                    UUID conversationUUid = UUID.fromString(existConversation.getConversationId().toString());
                    GzbIMClient.getInstance().portalModule().onConversationChange(false,
                            QueryParamConstant.MethodType.DELETE, conversationUUid,
                            existConversation.getConversationType().getName().toLowerCase());
                }
                DBHelper.setTransactionSuccessful();
            }
            Logger.i(TAG, "delete conversation success:" + existConversation.getConversationTitle());
        } catch (Exception e) {
            Logger.e(TAG, "#deleteConversation", e);
        } finally {
            if (null != db) {
                DBHelper.endTransaction();
            }
            // The ContentResolver is notified only after the transaction has ended and only for an
            // actual delete. The URI path is the lowercased type name, and the query carries
            // method, row id, conversation id and batch=false.
            if (null != rst) {
                Uri uri = ConversationTable.CONTENT_URI
                        .buildUpon()
                        .appendPath(existConversation.getConversationType().getName().toLowerCase())
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("row_id", String.valueOf(rst.getRowId()))
                        .appendQueryParameter("conversation_id", rst.getConversationId().toString())
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }


        }
        return rst;
    }

    /**
     * Static and outside any transaction. It removes every row whose chat_with_id equals the
     * argument and neither reports to the portal module nor notifies observers. Failures are
     * logged and swallowed, and the count of removed rows is only logged.
     */
    public static void deleteConversationByChatWith(String chatWithId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        try {
            int rowAffected = db.delete("conversation",
                    "chat_with_id=?",
                    new String[]{
                            chatWithId
                    });

            Logger.i(TAG, "deleteConversationByChatWith success :" + chatWithId + ", rows:" + rowAffected);

        } catch (Exception e) {
            Logger.e(TAG, "#deleteConversationByChatWith failed:" + e);
        }
    }

    /**
     * Delete all of conversations in database.
     *
     * @return if exist any conversation: true, otherwise false.
     */
    public boolean deleteAllConversations(Context context) {
        boolean rst = false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            int rowAffected = db.delete("conversation",
                    null,
                    null);
            if (rowAffected > 0) {
                UUID conversationUUid = UUID.randomUUID();
                GzbIMClient.getInstance().portalModule().onConversationChange(true,
                        QueryParamConstant.MethodType.DELETE, conversationUUid, "all");
                rst = true;
                DBHelper.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.e(TAG, "#deleteAllConversations", e);
        } finally {
            if (null != db) {
                DBHelper.endTransaction();
            }
            // The observer URI uses the path "all" with batch=true and carries no row or
            // conversation id, since many rows changed at once.
            if (rst) {
                Uri uri = ConversationTable.CONTENT_URI
                        .buildUpon()
                        .appendPath("all")
                        .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                        .appendQueryParameter("batch", String.valueOf(true))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return rst;
    }

    /**
     * A row id of zero or less is treated as not yet stored. Such a conversation is resolved
     * through the sender and chat-with lookup-or-insert. The caller gets the stored conversation
     * rather than the passed object, and null if that lookup logged an exception. Stored
     * conversations are returned unchanged.
     */
    @NonNull
    public Conversation persistConversation(Context context, Conversation conversation) {
        if (conversation.getRowId() <= 0) { // conversation is transient, doesn't persist in database yet
            return getOrCreateConversationBy(
                    context,
                    GzbJid.obtain(conversation.getSenderUserId()),
                    GzbJid.obtain(conversation.getChatWithId())
            );
        }

        return conversation;
    }

    /**
     * Under the lock, takes the oldest pending requests, at most 20, removes them from the buffer
     * and returns their message ids. For example, with 25 buffered requests the 20 oldest are
     * returned and 5 wait for the next run a second later.
     */
    private List<String> getCachedMessages() {
        List<String> ret = new ArrayList<>();
        synchronized (mBuffLock) {
            List<UpdateConversationRequest> list = new ArrayList<UpdateConversationRequest>();
            Iterator<Map.Entry<String, UpdateConversationRequest>> iter = mBuff.entrySet().iterator();
            while(iter.hasNext()) {
                list.add(iter.next().getValue());
            }

            Collections.sort(list, new Comparator<UpdateConversationRequest>() {
                @Override
                public int compare(UpdateConversationRequest lhs, UpdateConversationRequest rhs) {
                    // Compares with < and > rather than subtracting, so large long timestamps
                    // cannot overflow into a wrong int sign. Equal timestamps keep their list
                    // order because Collections.sort is stable.
                    return lhs.getTimestamp() > rhs.getTimestamp() ? 1 : (lhs.getTimestamp() < rhs.getTimestamp() ? -1 : 0);
                }
            });

            for(int i = 0; i < 20 && i < list.size(); i++) {
                ret.add(list.get(i).getMessageId());
                // Removal uses the request's own chatWith, which matches the map key only while
                // chatWith has not been changed through its setter after queuing.
                mBuff.remove(list.get(i).getChatWith());
            }
        }
        return ret;
    }

    /**
     * Applies a whole batch in one transaction, loading each message by id and creating or
     * refreshing its conversation. Exceptions that reach this level are logged. The requests were
     * already removed from the buffer, so a failed batch is not retried.
     */
    private void processSomeMessages(Context context, List<String> msgIds) {
        long process_total_start = System.currentTimeMillis();

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        long process_start = 0;
        long process_end = 0;
        DBHelper.beginTransaction();

        try {
            process_start = System.currentTimeMillis();
            for(String msgId: msgIds) {
                BaseMessage message = BaseMessageHelper.getBaseMessageById(msgId);
                createNewOrGetExistConversationFor(context, message);
            }
            DBHelper.setTransactionSuccessful();
            process_end = System.currentTimeMillis();

        } catch (Throwable e) {
            Logger.e(TAG, "#addOrUpdateConversationForLastMsg", e);

        } finally {
            DBHelper.endTransaction();
        }

        long process_total_end = System.currentTimeMillis();

        Logger.d(TAG, "process total messages:" + msgIds.size() + ", use :" + (process_end - process_start)
                + ", total:" + (process_total_end - process_total_start));
    }

    /**
     * Update conversation the newest content and send time by last message
     *
     */
    public void updateConversationForDeleteMessage(Context context,
                                                   String lastMsgId,
                                                   String senderUserJid,
                                                   String targetId,
                                                   String fileUuid) {
        // 是否已经存在
        Conversation result = getExistCoversationByChatWith(fileUuid);

        // Acts only when a conversation exists whose chat_with_id equals fileUuid. It then queues
        // the newest remaining message between sender and target. If no message remains, nothing
        // is queued and the row stays as it was.
        if (null != result) {
            BaseMessage l = BaseMessageHelper.getLastMessageByJid(senderUserJid, targetId);
            if (null != l) {
                addOrUpdateConversationForLastMsg(context, l.getId(), senderUserJid, targetId, fileUuid);
            }
        }
    }

    @NonNull
    @WorkerThread
    public void addOrUpdateConversationForLastMsg(Context context,
                                                  String msgId, String senderUserJid,
                                                  String targetId, String chatWithID) {
        // The put replaces any pending request for the same chat, and the replacement carries the
        // current time, so that chat moves to the back of the drain order.
        synchronized (mBuffLock) {
            UpdateConversationRequest u = new UpdateConversationRequest(msgId, chatWithID);
            mBuff.put(chatWithID, u);
            // isDone is true once the previous task has cancelled itself, so a request arriving
            // after that starts a new drain task.
            if (scheduledFuture == null || scheduledFuture.isDone()) {
                    // Runs immediately and then every 1000 ms after the previous run ends. The
                    // context captured here comes from the call that started this task and is used
                    // for every batch until the task stops.
                    scheduledFuture = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            List<String> msgsToProcess = getCachedMessages();
                            if (msgsToProcess.size() > 0) {
                                processSomeMessages(context, msgsToProcess);
                            }

                            // The empty check and cancel share the lock with put. A request added
                            // before the check keeps the task running. One added after the cancel
                            // sees isDone and schedules a new task, so no request is left without
                            // a drain.
                            synchronized (mBuffLock) {
                                int size = mBuff.size();
                                if (size == 0) {
                                    scheduledFuture.cancel(false);
                                }
                            }
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * use for sdk
     *
     * @param newMessage the new message which be created before
     * @return the special address conversation
     */
    public Conversation createNewOrGetExistConversationFor(Context context, BaseMessage newMessage) {
        Conversation result = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            result = getExistConversationFor(newMessage);
            if (result == null) {
                Logger.d(TAG, "#getExistConversationFor : result = null");
                result = doAddConversationFor(context, newMessage);
            } else {
                BaseMessage lastMsg = BaseMessageHelper.getLastMessageByChatWith(GzbJid.getJid(newMessage.getChatWithId()));

                // For example, a read message with timestamp 100 against a last message at 150
                // skips the update. A null last message, an unread flag or a timestamp of 150 or
                // more triggers it. The rewrite stamps modified_timestamp with the current time,
                // not the message time.
                if (lastMsg == null || newMessage.isUnread()
                        || newMessage.getTimestamp() >= lastMsg.getTimestamp()) {
                    updateConversation(context, result);
                }
            }
            DBHelper.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.e(TAG, "#createNewOrGetExistConversationFor", e);
        } finally {
            DBHelper.endTransaction();
        }
        return result;
    }

    /**
     * The sender's id is passed as the initial title and stays only if the sync finds no better
     * name. The target becomes the target id, and the message is attached as latest before the row
     * is inserted through addConversation.
     */
    @NonNull
    private Conversation doAddConversationFor(Context context, BaseMessage newMessage) {
        GzbConversationType conversationType = newMessage.getConversationType();
        String sender = newMessage.getFrom().getId();

        Conversation conversation = Conversation.obtain(conversationType, newMessage.getTo(), sender);
        conversation = syncMsgStatusToConversation(newMessage, conversation);
        conversation.setLatestMessage(newMessage);

        syncVcardInfoToConversation(conversation);
        addConversation(context, conversation);
        return conversation;
    }

    /**
     * Copies from the BaseMessage parameter named conversation into the Conversation parameter
     * named msg: target, sender, chat-with id, object name taken from the message type, and a
     * NOTIFY status.
     */
    private Conversation syncMsgStatusToConversation(BaseMessage conversation, Conversation msg) {
        msg.setTargetId(conversation.getTo());
        msg.setObjectName(conversation.getType().toString());
        msg.setSenderUserId(conversation.getFrom());
        msg.setChatWithId(conversation.getChatWithId());
        msg.setNotificationStatus(Conversation.ConversationNotificationStatus.NOTIFY);
        return msg;
    }

    /**
     * Get the conversation which is between two people or is in the room with these people
     *
     * @param msg if message's type is single chat, means between this person and me, vice versa
     *            if message's type is group chat, means that these people in the group chat
     * @return the special address conversation
     */
    private Conversation getExistConversationFor(BaseMessage msg) {
        // Binds from, to, to, from into the placeholders. For example, from a and to b matches
        // rows with sender a and target b, or sender b and target a. No match or a logged
        // exception gives null.
        Conversation result = null;
        Cursor cursor = null;
        String sql = Strings.format(
                "SELECT * FROM {TABLE_NAME} WHERE (({SENDER_USER_ID}=? AND {TARGET_ID}= ?) OR ({SENDER_USER_ID}= ? AND {TARGET_ID}= ?))")
                .with("TABLE_NAME", "conversation")
                .with("SENDER_USER_ID", "sender_user_id")
                .with("TARGET_ID", "target_id")
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(sql, new String[]{
                    GzbJid.getJid(msg.getFrom()), GzbJid.getJid(msg.getTo()),
                    GzbJid.getJid(msg.getTo()), GzbJid.getJid(msg.getFrom())
            });
            if (cursor != null) {
                // More than one match breaks the one-row-per-pair rule. The first row is still
                // kept in result, and the duplicate is only logged, so the caller
                // receives that first row.
                if (cursor.getCount() > 1) {
                    if (cursor.moveToFirst()) {
                        result = cursorToConversation(cursor);
                    }
                    Logger.e(TAG, "#getExistConversationFor", new IllegalStateException("find more than one Conversation for message: " + msg));
                } else if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    result = cursorToConversation(cursor);
                }
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#getExistConversationFor", e);
        } finally {
            DBHelper.endTransaction();
            // The cursor is closed in finally, so it is released on the exception path too.
            CursorUtils.close(cursor);

        }
        return result;
    }

    /**
     * @param chatWithId msg fileUuid
     * @return the special address conversation
     */
    public Conversation getExistCoversationByChatWith(String chatWithId) {
        // A null id returns null without querying. More than one match throws inside the try,
        // where it is caught and logged, so this lookup returns null in that case. The pair lookup
        // above returns the first row instead.
        Conversation result = null;

        if (chatWithId != null) {
            Cursor cursor = null;
            String sql = Strings.format(
                    "SELECT * FROM {TABLE_NAME} WHERE ({CHAT_WITH_ID}= ?)")
                    .with("TABLE_NAME", "conversation")
                    .with("CHAT_WITH_ID", "chat_with_id")
                    .build();

            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                cursor = db.rawQuery(sql, new String[]{chatWithId});
                if (cursor != null) {

                    if (cursor.getCount() > 1) {
                        throw new IllegalStateException("find more than one Conversation for chatWith : " + chatWithId);
                    } else if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                        result = cursorToConversation(cursor);
                    }
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "#getExistCoversationByChatWith", e);
            } finally {
                DBHelper.endTransaction();
            }
            CursorUtils.close(cursor);
        }

        return result;
    }

    /**
     * Update the specific conversation in database.
     *
     * @param updateConversation the conversation which will be updated
     */
    public int updateConversation(Context context, Conversation updateConversation) {
        int rowAffected = 0;
        // A null conversation id throws IllegalArgumentException before any database work.
        if (updateConversation.getConversationId() == null) {
            throw new IllegalArgumentException("The ID of oldConversation must not null!");
        }
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Built before the transaction. Converting also stamps the current time and a "Modified
        // in" comment onto the passed object itself.
        ContentValues values = conversationToContentValues(updateConversation);
        DBHelper.beginTransaction();
        try {
            rowAffected = db.updateWithOnConflict("conversation", values,
                    "conversation_id=?",
                    new String[]{
                            updateConversation.getConversationId().toString()
                    },
                    SQLiteDatabase.CONFLICT_NONE
            );
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#updateConversation", e);
        } finally {
            DBHelper.endTransaction();
        }
        // Observers are notified only after the transaction has ended and only when a row actually
        // changed. The returned count is 0 on failure.
        if (rowAffected > 0) {
            notifyConversationUpdatedEvent(context, updateConversation);
        }
        return rowAffected;
    }

    public void notifyConversationUpdatedEvent(Context context, Conversation conversation) {

        // A null context or conversation is a silent no-op. Otherwise the conversation id must be
        // non-null, because it is converted to a string both for the portal report and for the
        // URI.
        if (context == null || conversation == null) {
            return;
        }
        UUID conversationUUid = UUID.fromString(conversation.getConversationId().toString());
        GzbIMClient.getInstance().portalModule().onConversationChange(false,
                QueryParamConstant.MethodType.UPDATE, conversationUUid,
                conversation.getConversationType().getName().toLowerCase());

        Uri uri = ConversationTable.CONTENT_URI
                .buildUpon()
                .appendPath(conversation.getConversationType().getName().toLowerCase())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("row_id", String.valueOf(conversation.getRowId()))
                .appendQueryParameter("conversation_id", conversation.getConversationId().toString())
                .appendQueryParameter("batch", String.valueOf(false))
                .build();
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Add the specific conversation in database.
     * @param conversation the conversation which will be inserted
     * @return the inserted conversation
     */
    @WorkerThread
    public Conversation addConversation(Context context, Conversation conversation) {
        // Inserts through doAddConversation, reports ADD to the portal inside the transaction, and
        // after the transaction ends notifies observers when both context and result are non-null.
        // A logged exception returns null.
        Conversation rst = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            rst = doAddConversation(db, conversation);
            GzbIMClient.getInstance().portalModule().onConversationChange(false,
                    QueryParamConstant.MethodType.ADD, UUID.fromString(rst.getConversationId().toString()),
                    conversation.getConversationType().getName().toLowerCase());
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#addConversation", e);
        } finally {
            DBHelper.endTransaction();
            if (context != null && rst != null) {
                Uri uri = ConversationTable.CONTENT_URI
                        .buildUpon()
                        .appendPath(conversation.getConversationType().getName().toLowerCase())
                        .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                        .appendQueryParameter("row_id", String.valueOf(rst.getRowId()))
                        .appendQueryParameter("conversation_id", rst.getConversationId().toString())
                        .appendQueryParameter("batch", String.valueOf(false))
                        .build();
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return rst;
    }

    private Conversation doAddConversation(SQLiteDatabase db, Conversation newConversation) {
        // Always assigns a fresh random UUID, replacing any id the object already had. This keeps
        // conversation_id from being written as the string "null".
        newConversation.setConversationId(UUID.randomUUID());
        long rowId = db.insert("conversation",
                null,
                conversationToContentValues(newConversation));
        // SQLiteDatabase.insert reports a failed insert as -1, and that value is stored as the row
        // id unchanged.
        newConversation.setRowId(rowId);
        return newConversation;
    }

    /**
     * Transform specific row in cursor to a conversation
     *
     * @return a specific conversation
     */
    private Conversation cursorToConversation(Cursor cursor) {
        // Reads the cursor's current row and needs every column used here, including "_count" and
        // "COMMENT", to be present. A null or closed cursor gives null. A malformed
        // conversation_id makes UUID.fromString throw.
        Conversation result = null;
        if (null != cursor && !cursor.isClosed()) {
            result = Conversation.obtain(
                    GzbConversationType.fromInt(cursor.getInt(cursor.getColumnIndex("conversation_type"))),
                    new GzbId(cursor.getString(cursor.getColumnIndex("target_id"))),
                    cursor.getString(cursor.getColumnIndex("conversation_title"))
            );

            result.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            result.setRowCount(cursor.getLong(cursor.getColumnIndex("_count")));
            result.setConversationId(UUID.fromString(cursor.getString(cursor.getColumnIndex("conversation_id"))));
            result.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            // Only the stored value 1 means pinned; any other integer reads as false.
            result.setTop(cursor.getInt(cursor.getColumnIndex("is_top")) == 1);
            result.setObjectName(cursor.getString(cursor.getColumnIndex("object_name")));
            result.setSenderUserId(new GzbId(cursor.getString(cursor.getColumnIndex("sender_user_id"))));
            result.setSenderUserName(cursor.getString(cursor.getColumnIndex("sender_user_name")));
            result.setChatWithId(new GzbId(cursor.getString(cursor.getColumnIndex("chat_with_id"))));
            result.setChatWithName(cursor.getString(cursor.getColumnIndex("chat_with_name")));
            result.setDraft(cursor.getString(cursor.getColumnIndex("draft")));
            result.setModifiedTimestamp(cursor.getLong(cursor.getColumnIndex("modified_timestamp")));
            result.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
            result.setNotificationStatus(Conversation.ConversationNotificationStatus.setValue(cursor.getInt(cursor.getColumnIndex("notification_status"))));

        }
        return result;
    }

    /**
     * Transform a conversation to ContentValues
     *
     * @param conversation a specific conversation
     * @return ContentValues
     */
    private ContentValues conversationToContentValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        // Through String.valueOf, a null id would be stored as the text "null". Both write paths
        // set or check the id first to avoid that.
        values.put("conversation_id", String.valueOf(conversation.getConversationId()));
        values.put("conversation_type", Integer.valueOf(conversation.getConversationType().getValue()));
        values.put("target_id", GzbJid.getJid(conversation.getTargetId()));
        values.put("conversation_title", conversation.getConversationTitle());
        values.put("portrait_url", conversation.getPortraitUrl());
        values.put("is_top", conversation.isTop() ? 1 : 0);  //is_top 0不置顶  1置顶
        values.put("object_name", conversation.getObjectName());
        values.put("sender_user_id", GzbJid.getJid(conversation.getSenderUserId()));
        values.put("sender_user_name", conversation.getSenderUserName());
        values.put("chat_with_id", GzbJid.getJid(conversation.getChatWithId()));
        values.put("chat_with_name", conversation.getChatWithName());
        values.put("draft", conversation.getDraft());

        // Writing a conversation also changes the passed object: its modified timestamp becomes
        // the current time, and its comment is rebuilt from that time. Every insert and update
        // therefore moves the row's timestamp to the moment of writing.
        Date d = new Date();
        conversation.setModifiedTimestamp(d.getTime());

        // The pattern includes milliseconds, the day of week and the time zone. It is formatted
        // with the default locale and time zone, so the comment text varies by device.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS E z");
        conversation.setComment("Modified in " + formatter.format(d));

        values.put("modified_timestamp", conversation.getModifiedTimestamp());
        values.put("COMMENT", conversation.getComment());

        // The notification status must be non-null, because its value is read here without a
        // check.
        values.put("notification_status", conversation.getNotificationStatus().getValue());

        return values;
    }

    /**
     * Get the draft of special conversation
     *
     * @param chatWithId conversation id
     * @return the draft of special conversation
     */
    public CharSequence getDraftByChatWithId(GzbId chatWithId) {
        // Returns "" when no row matches or more than one does. When exactly one row matches, the
        // stored draft is returned as is, which may be null for a null column. Only the one-row
        // case marks the transaction successful.
        Cursor cursor = null;
        String sql = Strings.format(
                "SELECT {DRAFT} FROM {TABLE_NAME} WHERE ({CHAT_WITH}= ?)")
                .with("TABLE_NAME", "conversation")
                .with("DRAFT", "draft")
                .with("CHAT_WITH", "chat_with_id")
                .build();

        String rst = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            cursor = db.rawQuery(sql, new String[]{GzbJid.getJid(chatWithId)});
            if (cursor != null) {

                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    rst = cursor.getString(cursor.getColumnIndex("draft"));
                    DBHelper.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "#addConversation", e);
        } finally {
            DBHelper.endTransaction();
        }
        CursorUtils.close(cursor);
        return rst;
    }

    /**
     * A pending last-message update: the message to apply, the chat-with key it is buffered under,
     * and the time it was queued. The timestamp decides drain order, oldest first.
     */
    public static class UpdateConversationRequest {
        /**
         * Stamps the current time, so a replacing request for the same chat sorts after older
         * pending ones.
         */
        UpdateConversationRequest(String messageId, String chatWith) {
            this.messageId = messageId;
            this.chatWith = chatWith;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Lets the caller supply the ordering timestamp instead of the current time.
         */
        UpdateConversationRequest(String messageId, String chatWith, long timestamp) {
            this.messageId = messageId;
            this.chatWith = chatWith;
            this.timestamp = timestamp;
        }

        private String messageId;
        private String chatWith;
        private long timestamp;

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getChatWith() {
            return chatWith;
        }

        /**
         * chatWith must keep matching the buffer key, because getCachedMessages removes the entry
         * by this value.
         */
        public void setChatWith(String chatWith) {
            this.chatWith = chatWith;
        }
    }
}
