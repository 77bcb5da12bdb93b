package com.syvitec.sdk.conversation;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * SDK对会话(最近联系人)的功能交互控制类. Conversations live in the conversation table
 * (ConversationHelper). It also remembers the chats whose read state ("processed") has not yet
 * been confirmed by the server, so that they can be sent again after the next login.
 */
public class GzbConversationModule {

    private static final String TAG = "GzbConversationModule";

    /**
     * Preference file of the pending read states; the key is per logged-in user.
     */
    private static final String PREF_FILE = "gzb_conversation_module";
    private static final String KEY_UNREAD_CHAT_WITH = "unread_chat_with_";

    private final Context mContext;
    private final ConversationHelper mHelper;
    private final Object mUnreadLock = new Object();
    private IMLib mIMLib;

    public GzbConversationModule(Context context) {
        mContext = context.getApplicationContext();
        mHelper = ConversationHelper.getInstance();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Every stored, changed or deleted message is announced on BaseMessageTable.CONTENT_URI (see
     * BaseMessageHelper.notifyConversation); the conversation of its chat follows its last message.
     */
    private final ContentObserver mMessageObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            final String msgId = uri.getQueryParameter("message_id");
            final String chatWith = uri.getQueryParameter("chat_with");
            if (msgId == null || chatWith == null || "false".equals(uri.getQueryParameter("last_message_flag"))) {
                return;
            }
            final String from = uri.getQueryParameter("from");
            final String to = uri.getQueryParameter("to");
            if (QueryParamConstant.MethodType.DELETE == QueryParamConstant.MethodType.fromName(uri.getQueryParameter(QueryParamConstant.KEY_METHOD))) {
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.updateConversationForDeleteMessage(mContext, msgId, from, to, chatWith);
                    }
                });
            } else {
                mHelper.addOrUpdateConversationForLastMsg(mContext, msgId, from, to, chatWith);
            }
        }
    };

    public void onBind(IMLib imLib) {
        mIMLib = imLib;
        mContext.getContentResolver().unregisterContentObserver(mMessageObserver);
        mContext.getContentResolver().registerContentObserver(BaseMessageTable.CONTENT_URI, true, mMessageObserver);
    }

    public void onUnBind() {
        mIMLib = null;
        mContext.getContentResolver().unregisterContentObserver(mMessageObserver);
    }

    /**
     * 服务是否初始化
     */
    public boolean isServiceReady() {
        return mIMLib != null;
    }

    /**
     * The stored conversation with this chat partner, created (and stored) when there is none.
     */
    @WorkerThread
    public Conversation getOrCreateConversationBy(GzbId chatWithId) {
        return mHelper.getOrCreateConversationBy(mContext,
                new GzbJid(GzbIMClient.getInstance().getCurrentUserJid()),
                GzbJid.obtain(chatWithId));
    }

    /**
     * The stored conversation with this chat partner, or else a new one that is not stored yet;
     * persistConversation stores it later (e.g. when a draft is kept).
     */
    @WorkerThread
    public Conversation getOrCreateConversationBy(GzbId chatWithId, GzbConversationType conversationType) {
        Conversation conversation = mHelper.getExistCoversationByChatWith(GzbJid.getJid(chatWithId));
        if (conversation != null) {
            return conversation;
        }
        return mHelper.getOrCreateConversationBy(mContext,
                new GzbJid(GzbIMClient.getInstance().getCurrentUserJid()),
                GzbJid.obtain(chatWithId),
                conversationType);
    }

    /**
     * Same as getOrCreateConversationBy(GzbId, GzbConversationType) for the id of the given type.
     */
    public Conversation getOrCreateConversationBy(String id, GzbIdType idType, GzbConversationType conversationType) {
        return getOrCreateConversationBy(new GzbId(id, idType), conversationType);
    }

    /**
     * Stores a conversation that is not stored yet and returns the stored one; a stored
     * conversation is returned as given.
     */
    @WorkerThread
    public Conversation persistConversation(Conversation conversation) {
        return mHelper.persistConversation(mContext, conversation);
    }

    /**
     * Stores the changed fields (e.g. the pin) of a stored conversation; returns the rows changed.
     */
    @WorkerThread
    public int updateConversation(Conversation conversation) {
        return mHelper.updateConversation(mContext, conversation);
    }

    /**
     * @return the deleted conversation, or null when nothing was deleted
     */
    @WorkerThread
    public Conversation deleteConversation(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        return mHelper.deleteConversation(mContext, conversation);
    }

    /**
     * @return true when any conversation was deleted
     */
    @WorkerThread
    public boolean deleteAllConversations() {
        return mHelper.deleteAllConversations(mContext);
    }

    /**
     * Keeps the draft on the conversation and in its stored row; a conversation that is not
     * stored only keeps it in memory.
     */
    @WorkerThread
    public void setDraft(Conversation conversation, String draft) {
        if (conversation == null) {
            return;
        }
        conversation.setDraft(draft);
        if (conversation.getRowId() > 0 && conversation.getConversationId() != null) {
            mHelper.updateConversation(mContext, conversation);
        }
    }

    @WorkerThread
    public CharSequence getDraftByChatWithId(GzbId chatWithId) {
        return mHelper.getDraftByChatWithId(chatWithId);
    }

    /**
     * Marks the chat as having a read state that the server has not confirmed yet.
     */
    public void addUnreadChatWithId(GzbId chatWithId) {
        String jid = GzbJid.getJid(chatWithId);
        synchronized (mUnreadLock) {
            Set<String> set = getUnreadChatWithIds();
            if (set.add(jid)) {
                saveUnreadChatWithIds(set);
            }
        }
    }

    /**
     * The server confirmed the read state of this chat.
     */
    public void deleteUnreadByChatWithId(GzbId chatWithId) {
        String jid = GzbJid.getJid(chatWithId);
        synchronized (mUnreadLock) {
            Set<String> set = getUnreadChatWithIds();
            if (set.remove(jid)) {
                saveUnreadChatWithIds(set);
            }
        }
    }

    /**
     * Sends the read state again for every chat whose read state was not confirmed (e.g. read
     * while offline). Runs in the background; each send waits for its answer.
     */
    public void readSomeConversationsOffline() {
        final Set<String> pending;
        synchronized (mUnreadLock) {
            pending = getUnreadChatWithIds();
        }
        if (pending.isEmpty()) {
            return;
        }
        Logger.i(TAG, "#readSomeConversationsOffline " + pending);
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (String jid : pending) {
                    GzbIMClient.getInstance().chatMessageModule().readWithForOffline(new GzbId(jid));
                }
            }
        });
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    private String getUnreadKey() {
        return KEY_UNREAD_CHAT_WITH + GzbIMClient.getInstance().getCurrentUserJid();
    }

    /**
     * A copy of the stored set, safe to change.
     */
    private Set<String> getUnreadChatWithIds() {
        return new HashSet<>(getPreferences().getStringSet(getUnreadKey(), new HashSet<String>()));
    }

    private void saveUnreadChatWithIds(Set<String> set) {
        getPreferences().edit().putStringSet(getUnreadKey(), set).apply();
    }
}
