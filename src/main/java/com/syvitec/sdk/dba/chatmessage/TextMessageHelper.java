/*
 * Stores and reads plain text messages. The textMessage table keeps each message's body keyed by
 * msg_id, while the shared message fields live in baseMessage. getTextMessage joins baseMessage,
 * the optional unread-count table and this table to rebuild one TextMessage, found by msg_id or
 * stanza_id. search matches bodies with an escaped LIKE pattern, then loads each hit through
 * getTextMessage. Inserting and deleting touch only this table.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.CursorUtils;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class TextMessageHelper {

    public static final String TAG = "TextMessageHelper";

    /**
     * Writes msg_id and body. A second insert with the same msg_id replaces the earlier row
     * because of the table's UNIQUE ... ON CONFLICT REPLACE. Returns true once insert returns,
     * without looking at the row id it gives back.
     */
    public static boolean insertTextMessage(TextMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TextMessageTable.MSG_ID, message.getId());
        values.put(TextMessageTable.BODY, message.getTextBody());
        db.insert(TextMessageTable.TABLE_NAME, null, values);

        return true;
    }

    /**
     * Matches id against both msg_id and stanza_id, and requires exactly one joined row. No match
     * returns null, and so do two matches (one row by msg_id and another by stanza_id). The id set
     * on the result is the row's msg_id, even when the lookup hit stanza_id.
     */
    public static TextMessage getTextMessage(String id) {
        TextMessage message = null;
        // The left outer join keeps messages with no row in baseMessage_unread_num. The inner join
        // on textMessage drops messages that have no body row.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(SQLiteQueryBuilder.select(
                "chat_with",
                "stanza_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "unread_num_2",
                "msg_type",
                "sender_jid",
                "is_sync",
                "baseMessage.msg_id",
                TextMessageTable.BODY)
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id"
                        + "="
                        + "baseMessage_unread_num.msg_id_2")
                .join(TextMessageTable.TABLE_NAME)
                .on("baseMessage.msg_id"
                        + "="
                        + TextMessageTable.TABLE_NAME + "." + TextMessageTable.MSG_ID)
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                .build(), new String[]{id, id});
        if (null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {

            message = new TextMessage();

            String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String rowMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            String body = cursor.getString(cursor.getColumnIndex(TextMessageTable.BODY));
            String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
            String sender = cursor.getString(cursor.getColumnIndex("sender_jid"));

            // Stored as integers; only the value 1 becomes true below.
            int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int unread = cursor.getInt(cursor.getColumnIndex("unread"));
            int unReadNum = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

            message.setId(rowMsgId);
            message.setStanzaId(stanzaId);
            message.setTextBody(body);
            message.setFrom(new GzbId(from));
            message.setTo(new GzbId(to));
            message.setTimestamp(timestamp);
            message.setId(rowMsgId);
            message.setUnread(unread == 1);
            message.setUnReadNum(unReadNum);
            message.setDirection(BaseMessage.MessageDirection.fromInt(direction));
            message.setType(BaseMessage.MessageType.fromInt(msgType));
            message.setStatus(BaseMessage.MessageStatus.fromInt(status));
            message.setChatWithId(new GzbId(chatWith));
            // An empty or null sender_jid leaves the sender as null.
            message.setSenderId(TextUtils.isEmpty(sender) ? null : new GzbId(sender));

            // An "@" anywhere in the body triggers the remind-me check against the current user
            // name and the configured remind targets.
            if (!TextUtils.isEmpty(body) && body.contains("@")) {
                final String[] reminds = GzbSdk.getInstance().getRemindMeTarget();
                message.setRemindMe(MessageUtils.isRemindMe(body, GzbIMClient.getInstance().getCurrentUserName(), reminds));
            }
            // Substring tests on chat_with run in order and the first hit wins. For example, a
            // value containing both jeconference and jeapp becomes CHATROOM. Empty or unmatched
            // values give PRIVATE.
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
     * Deletes only the row whose msg_id equals id.
     */
    public static void deleteTextMessageById(String id) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Only this table is touched; the message's baseMessage row stays.
        db.delete(TextMessageTable.TABLE_NAME, TextMessageTable.MSG_ID + " = ?", new String[]{id});
    }

    /**
     * Returns true when at least one textMessage row has this msg_id. A null or empty id returns
     * false without querying.
     */
    public static boolean isMsgIdExist(String msgId) {
        boolean result = false;
        if ((msgId == null) || (TextUtils.isEmpty(msgId))) {
            return result;
        }

        String sql = SQLiteQueryBuilder
                .select(TextMessageTable.MSG_ID)
                .from(TextMessageTable.TABLE_NAME)
                .where(TextMessageTable.MSG_ID + " = ?")
                .build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{msgId});

        if (null != cursor) {
            if (cursor.moveToNext()) {
                result = true;
            }
        }

        CursorUtils.close(cursor);

        return result;
    }

    /**
     * Returns up to limit messages whose body contains keyword, after skipping the first offset
     * matches. For example, offset 0 and limit 20 give the first 20 matching ids. keyword must not
     * be null, since replaceAll is called on it.
     */
    public static List<BaseMessage> search(String keyword, int offset, int limit) {
        List<BaseMessage> messages = new LinkedList<BaseMessage>();
        // offset and limit are written into the SQL as "LIMIT offset,limit". As a worked pattern,
        // keyword "a_b" becomes "%MaM_b%", matching only the literal text a_b. An empty keyword
        // becomes "%M%", which matches only bodies holding a literal percent sign.
        String sql = SQLiteQueryBuilder.select(
                TextMessageTable.MSG_ID)
                .from(TextMessageTable.TABLE_NAME)
                .where(TextMessageTable.BODY + " LIKE ? ESCAPE 'M'"
                        + " LIMIT " + offset + "," + limit)
                .build();
        // "M" is the escape character and is prefixed to the keyword, so its first character is
        // matched literally; every later "M", "%" or "_" is escaped too, so the whole keyword
        // matches itself.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{"%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%"});

        // Each hit is reloaded in full through getTextMessage. An id that does not resolve is
        // logged with a stack trace and skipped, so fewer than limit messages may come back.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex(
                        TextMessageTable.MSG_ID));
                TextMessage message = getTextMessage(msgId);
                if (null != message) {
                    messages.add(message);
                } else {
                    Logger.e(TAG, "#search()\nTextMessageTable not existing : msgId = "
                            + msgId + ", keyword = " + keyword, new Exception());
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);

        return messages;
    }
}
