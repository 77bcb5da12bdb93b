package com.syvitec.sdk.chatmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.ReceiveMsgUnreadNumTable;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;
import com.syvitec.utils.DateTimeUtils;

import org.jivesoftware.smack.packet.Stanza;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 接收消息的未读数管理: the number of unread received messages per chat (chat_with jid), kept in
 * memory and written through to the receive_msg_unread_num table.
 * <p>
 * A reset records the time up to which the chat was read; a message that is not newer than that
 * time does not count again while the chat has no unread messages.
 */
public class ReceiveMsgUnreadNumMgr {

    private static final String TAG = "ReceiveMsgUnreadNumMgr";

    private static final ReceiveMsgUnreadNumMgr sInstance = new ReceiveMsgUnreadNumMgr();

    /**
     * chat_with jid -> count and time; guarded by this.
     */
    private final Map<String, UnreadEntry> mUnreadMap = new HashMap<>();

    private ReceiveMsgUnreadNumMgr() {
    }

    public static ReceiveMsgUnreadNumMgr getInstance() {
        return sInstance;
    }

    /**
     * The unread count of the chat; 0 when unknown.
     */
    public synchronized long getUnReadCountBy(String chatWith) {
        if (TextUtils.isEmpty(chatWith)) {
            return 0L;
        }
        UnreadEntry entry = mUnreadMap.get(chatWith);
        return entry == null ? 0L : entry.num;
    }

    /**
     * Counts one more unread message of the chat, received at timestamp.
     */
    public void increaseOne(String chatWith, long timestamp) {
        if (TextUtils.isEmpty(chatWith)) {
            return;
        }
        UnreadEntry copy;
        synchronized (this) {
            UnreadEntry entry = obtain(chatWith);
            if (entry.num == 0 && timestamp > 0 && timestamp <= entry.time) {
                // Already read up to a later time (e.g. on another device); nothing to count.
                return;
            }
            entry.num++;
            if (timestamp > entry.time) {
                entry.time = timestamp;
            }
            copy = entry.copy();
        }
        save(chatWith, copy);
    }

    /**
     * The chat is read up to timestamp (0 = everything): its count becomes 0.
     */
    public void resetZero(String chatWith, long timestamp) {
        if (TextUtils.isEmpty(chatWith)) {
            return;
        }
        UnreadEntry copy;
        synchronized (this) {
            boolean known = mUnreadMap.containsKey(chatWith);
            UnreadEntry entry = obtain(chatWith);
            if (known && entry.num == 0 && entry.time >= timestamp) {
                return;
            }
            entry.num = 0;
            entry.time = Math.max(entry.time, timestamp);
            copy = entry.copy();
        }
        save(chatWith, copy);
    }

    /**
     * Sets the count the server reports for the chat.
     */
    public void setUnReadCount(String chatWith, int num) {
        if (TextUtils.isEmpty(chatWith) || num < 0) {
            return;
        }
        UnreadEntry copy;
        synchronized (this) {
            UnreadEntry entry = obtain(chatWith);
            entry.num = num;
            copy = entry.copy();
        }
        save(chatWith, copy);
    }

    /**
     * The entry of the chat, added when missing; call with the lock held.
     */
    private UnreadEntry obtain(String chatWith) {
        UnreadEntry entry = mUnreadMap.get(chatWith);
        if (entry == null) {
            entry = new UnreadEntry();
            mUnreadMap.put(chatWith, entry);
        }
        return entry;
    }

    /**
     * Replaces the memory copy by the rows of the current user's database (after login).
     */
    public void syncDataFromDBToMemory() {
        Map<String, UnreadEntry> rows = new HashMap<>();
        if (DBHelper.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = DBHelper.getWritableDatabase().rawQuery("SELECT " + ReceiveMsgUnreadNumTable.CHAT_WITH + ","
                        + ReceiveMsgUnreadNumTable.UNREAD_NUM + "," + ReceiveMsgUnreadNumTable.LAST_UNREAD_MSG_TIMESTAMP
                        + " FROM " + ReceiveMsgUnreadNumTable.TABLE_NAME, new String[]{});
                while (cursor != null && cursor.moveToNext()) {
                    String chatWith = cursor.getString(0);
                    if (TextUtils.isEmpty(chatWith)) {
                        continue;
                    }
                    UnreadEntry entry = new UnreadEntry();
                    entry.num = cursor.getInt(1);
                    entry.time = cursor.getLong(2);
                    rows.put(chatWith, entry);
                }
            } catch (Exception e) {
                Logger.e(TAG, "#syncDataFromDBToMemory", e);
            } finally {
                CursorUtils.close(cursor);
            }
        }
        synchronized (this) {
            mUnreadMap.clear();
            mUnreadMap.putAll(rows);
        }
    }

    /**
     * Asks the server for the number of unprocessed messages of every chat that has unread
     * messages here, and takes the server's number (they may have been read on another device).
     * The conversation list is told about every changed chat.
     */
    public void pullUnreadNum(final Context context) {
        Map<String, Long> snapshot = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, UnreadEntry> e : mUnreadMap.entrySet()) {
                if (e.getValue().num > 0) {
                    snapshot.put(e.getKey(), e.getValue().num);
                }
            }
        }
        final String endTime = DateTimeUtils.formatIsoMillis(System.currentTimeMillis()
                + GzbIMClient.getInstance().getServerTimeOffset());
        for (final Map.Entry<String, Long> item : snapshot.entrySet()) {
            com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ iq =
                    new com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ();
            iq.setWith(item.getKey());
            iq.setEndTime(endTime);
            iq.setOnlyUnProcessed(true);
            GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
                @Override
                public void onSuccess(Stanza stanza) {
                    if (!(stanza instanceof com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ)) {
                        return;
                    }
                    int count = ((com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ) stanza).getTotalCount();
                    if (count != item.getValue()) {
                        setUnReadCount(item.getKey(), count);
                        Conversation conversation = ConversationHelper.getInstance().getExistCoversationByChatWith(item.getKey());
                        ConversationHelper.getInstance().notifyConversationUpdatedEvent(context, conversation);
                    }
                }

                @Override
                public void onFailure(PacketException e) {
                    Logger.w(TAG, "#pullUnreadNum failed for " + item.getKey() + ": " + e.getMessage());
                }
            });
        }
    }

    /**
     * Writes the row of the chat; errors are logged only, the memory copy stays. Called without
     * the lock, so a thread inside a database transaction never waits for it while another thread
     * holding it waits for the database.
     */
    private void save(String chatWith, UnreadEntry entry) {
        if (!DBHelper.isOpen()) {
            return;
        }
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(ReceiveMsgUnreadNumTable.CHAT_WITH, chatWith);
            values.put(ReceiveMsgUnreadNumTable.UNREAD_NUM, entry.num);
            values.put(ReceiveMsgUnreadNumTable.LAST_UNREAD_MSG_TIMESTAMP, entry.time);
            db.insert(ReceiveMsgUnreadNumTable.TABLE_NAME, null, values);
        } catch (Exception e) {
            Logger.e(TAG, "#save " + chatWith, e);
        }
    }

    private static class UnreadEntry {
        long num;
        /**
         * Time of the newest counted message, or the time the chat was read up to.
         */
        long time;

        UnreadEntry copy() {
            UnreadEntry entry = new UnreadEntry();
            entry.num = num;
            entry.time = time;
            return entry;
        }
    }
}
