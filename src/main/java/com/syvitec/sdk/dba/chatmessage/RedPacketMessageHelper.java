/*
 * Stores and reads red packet messages. Each row in the redPacketMessage table keeps a red packet
 * id and its content, keyed by a message id. The fields every message shares (sender, time, status
 * and so on) live in baseMessage instead. insertRedPacketMessage writes only the red packet part.
 * getRedPacketMessage inner-joins the two tables on msg_id, so it finds a message only once a
 * baseMessage row with the same msg_id also exists. isMsgIdExist and deleteRedPacketMessageById
 * touch the red packet table alone.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class RedPacketMessageHelper {
    public static final String TAG = "RedPacketMessageHelper";

    /**
     * Returns true when at least one red packet row has this msg_id. A null or empty id returns
     * false without running a query.
     */
    public static boolean isMsgIdExist(String msgId) {
        boolean exist = false;
        if (!TextUtils.isEmpty(msgId)) {
            Cursor cursor = DBHelper.getWritableDatabase().rawQuery(SQLiteQueryBuilder
                    .select(RedPacketMessageTable.RED_PACKET_ID)
                    .from(RedPacketMessageTable.TABLE_NAME)
                    .where(RedPacketMessageTable.MSG_ID + " = ?")
                    .build(), new String[]{msgId});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    exist = true;
                }
            }
            // Runs whether or not a row matched, so the cursor is released on both outcomes of the
            // lookup.
            CursorUtils.close(cursor);
        }
        return exist;
    }

    /**
     * Writes the msg_id, red packet id and content. Because msg_id is UNIQUE with ON CONFLICT
     * REPLACE, inserting the same id twice replaces the earlier row. Returns true once insert
     * returns, without looking at the row id it gives back.
     */
    public static boolean insertRedPacketMessage(RedPacketMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RedPacketMessageTable.MSG_ID, message.getId());
        values.put(RedPacketMessageTable.RED_PACKET_ID, message.getRedPacketId());
        values.put(RedPacketMessageTable.RED_PACKET_CONTENT, message.getContent());
        db.insert(RedPacketMessageTable.TABLE_NAME, null, values);

        return true;

    }

    /**
     * Rebuilds a full RedPacketMessage from baseMessage joined to its red packet row, matched on
     * msg_id only. It returns null unless exactly one joined row comes back. For example, it
     * returns null when either the baseMessage row or the red packet row is absent.
     */
    public static RedPacketMessage getRedPacketMessage(String msgId) {
        RedPacketMessage message = null;
        // String.valueOf turns a null msgId into the text "null", so the query then looks for that
        // literal id.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(SQLiteQueryBuilder.select(
                "chat_with",
                "stanza_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "msg_type",
                "sender_jid",
                "is_sync",
                RedPacketMessageTable.RED_PACKET_ID,
                RedPacketMessageTable.RED_PACKET_CONTENT)
                .from("baseMessage")
                .join(RedPacketMessageTable.TABLE_NAME).on("baseMessage.msg_id=" + RedPacketMessageTable.TABLE_NAME + "." + RedPacketMessageTable.MSG_ID)
                .where("baseMessage.msg_id = ?")
                .build(), new String[]{String.valueOf(msgId)});
        if (cursor.getCount() == 1 && cursor.moveToNext()) {

            message = new RedPacketMessage();

            String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            String redPacketId = cursor.getString(cursor.getColumnIndex(RedPacketMessageTable.RED_PACKET_ID));
            String redPacketContent = cursor.getString(cursor.getColumnIndex(RedPacketMessageTable.RED_PACKET_CONTENT));
            String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
            String sender = cursor.getString(cursor.getColumnIndex("sender_jid"));

            // Flags are stored as integers; only the value 1 reads as true below.
            int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int unread = cursor.getInt(cursor.getColumnIndex("unread"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

            message.setId(msgId);
            message.setStanzaId(stanzaId);
            message.setRedPacketId(redPacketId);
            message.setContent(redPacketContent);
            message.setFrom(new GzbId(from));
            message.setTo(new GzbId(to));
            message.setTimestamp(timestamp);
            message.setId(msgId);
            message.setUnread(unread == 1);
            message.setDirection(BaseMessage.MessageDirection.fromInt(direction));
            message.setType(BaseMessage.MessageType.fromInt(msgType));
            message.setStatus(BaseMessage.MessageStatus.fromInt(status));
            message.setChatWithId(new GzbId(chatWith));
            // An empty or null sender_jid leaves the sender as null rather than wrapping an empty
            // id.
            message.setSenderId(TextUtils.isEmpty(sender) ? null : new GzbId(sender));
            // Remind-me detection runs only when the content begins with "@". Content such as "hi
            // @all" is not checked here, whereas the text and rich text helpers test for "@"
            // anywhere.
            if (!TextUtils.isEmpty(redPacketContent) && redPacketContent.startsWith("@")) {
                final String[] reminds = GzbSdk.getInstance().getRemindMeTarget();
                message.setRemindMe(MessageUtils.isRemindMe(redPacketContent, GzbIMClient.getInstance().getCurrentUserName(), reminds));
            }

            // The conversation type comes from substrings of chat_with, tested in this order, and
            // the first match wins. A value containing jeconference is CHATROOM even if it also
            // contains jepublic. An empty or unmatched value falls back to PRIVATE.
            if (TextUtils.isEmpty(chatWith)) {
                message.setConversationType(GzbConversationType.PRIVATE);
            } else if (chatWith.contains("jeconference")) {
                message.setConversationType(GzbConversationType.CHATROOM);
            } else if (chatWith.contains("jepublic")) {
                message.setConversationType(GzbConversationType.PUBLIC);
            } else if (chatWith.contains("jeapp")) {
                message.setConversationType(GzbConversationType.WEB_APP);
            } else if (chatWith.contains("jevisitor")) {
                message.setConversationType(GzbConversationType.VISITOR);
            } else {
                message.setConversationType(GzbConversationType.PRIVATE);
            }

            message.setIsSync(isSync == 1);
        }
        CursorUtils.close(cursor);
        return message;
    }

    /**
     * Only the row whose msg_id equals msgId exactly is deleted.
     */
    public static void deleteRedPacketMessageById(String msgId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Only this table is touched; the message's baseMessage row stays.
        db.delete(RedPacketMessageTable.TABLE_NAME, RedPacketMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }
}
