/*
 * Stores and reads rich text messages. The richTextMessage table holds, per message id, a
 * plain-text form that search matches against and the style list serialized as JSON with fastjson.
 * Fields common to all messages come from baseMessage. getRichContentMessage joins baseMessage,
 * the optional unread-count table and this table to rebuild one message. search finds matching ids
 * by plain text, then loads each one through getRichContentMessage. Inserting writes only this
 * table, so a message is found only once its baseMessage row also exists.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.CursorUtils;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class RichContentMessageHelper {
    private static String TAG = "RichContentMessageHelper";

    /**
     * Returns false, after logging, if building or inserting the row throws. The styles are stored
     * as the JSON text of getStyles(). A repeated msg_id replaces the earlier row because of the
     * table's UNIQUE ... ON CONFLICT REPLACE.
     */
    public static boolean insertRichContentMessage(RichContentMessage message) {
        boolean ret = false;
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(RichContentMessageTable.MSG_ID, message.getId());
            values.put(RichContentMessageTable.PLAIN_TEXT, message.getPlainText());
            values.put(RichContentMessageTable.RICH_TEXT, JSON.toJSONString(message.getStyles()));
            db.insert(RichContentMessageTable.TABLE_NAME, null, values);
            ret = true;
        } catch (Exception e) {
            Logger.e(TAG, "CAN NOT insert message", e);
        }
        return ret;
    }

    /**
     * Looks a message up by either its msg_id or its stanza_id. It returns null when no joined row
     * matches. It also returns null when two rows match, for example one message whose msg_id
     * equals id and another whose stanza_id does, because exactly one row is required.
     */
    public static RichContentMessage getRichContentMessage(String id) {
        RichContentMessage message = null;
        // The left outer join keeps messages that have no row in baseMessage_unread_num. The inner
        // join on richTextMessage drops messages that have no rich text row.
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
                RichContentMessageTable.PLAIN_TEXT,
                RichContentMessageTable.RICH_TEXT)
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id"
                        + "="
                        + "baseMessage_unread_num.msg_id_2")
                .join(RichContentMessageTable.TABLE_NAME)
                .on("baseMessage.msg_id"
                        + "="
                        + RichContentMessageTable.TABLE_NAME + "." + RichContentMessageTable.MSG_ID)
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                .build(), new String[]{id, id});
        if (null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {

            message = new RichContentMessage();

            String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String rowMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            String plainText = cursor.getString(cursor.getColumnIndex(RichContentMessageTable.PLAIN_TEXT));
            String richText = cursor.getString(cursor.getColumnIndex(RichContentMessageTable.RICH_TEXT));
            String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
            String sender = cursor.getString(cursor.getColumnIndex("sender_jid"));

            // Stored as integers; only 1 maps to true below.
            int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int unread = cursor.getInt(cursor.getColumnIndex("unread"));
            int unReadNum = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

            // The id stored on the message is the row's msg_id, also for a lookup by stanza_id.
            message.setId(rowMsgId);
            message.setStanzaId(stanzaId);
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
            message.setSenderId(TextUtils.isEmpty(sender) ? null : new GzbId(sender));
            // A parse failure is printed and ignored, so the message is still returned with its
            // styles left unset.
            try {
                message.setStyles(JSON.parseObject(richText, new TypeReference<List<RichContentMessage.Style>>() {
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty stored plain text is replaced by the message's content as a string. This
            // runs after the styles are set.
            if (TextUtils.isEmpty(plainText)) {
                plainText = message.getContent().toString();
            }
            message.setPlainText(plainText);

            // Here "@" anywhere in the plain text triggers the remind-me check against the current
            // user name and the configured remind targets.
            if (!TextUtils.isEmpty(plainText) && plainText.contains("@")) {
                final String[] reminds = GzbSdk.getInstance().getRemindMeTarget();
                message.setRemindMe(MessageUtils.isRemindMe(plainText, GzbIMClient.getInstance().getCurrentUserName(), reminds));
            }

            // These are the same ordered substring rules as the red packet helper: the first
            // matching marker wins, and an empty or unmatched chat_with gives PRIVATE.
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
     * Exact delete, the same as the red packet helper: only the row whose msg_id equals msgId.
     */
    public static void deleteMessageById(String msgId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Only this table is touched; the baseMessage row stays.
        db.delete(RichContentMessageTable.TABLE_NAME, RichContentMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * Returns up to limit messages whose plain text contains keyword, after skipping the first
     * offset matches. For example, offset 20 and limit 10 give the 21st to 30th matching ids.
     * keyword must not be null, since replaceAll is called on it.
     */
    public static List<BaseMessage> search(String keyword, int offset, int limit) {
        List<BaseMessage> messages = new LinkedList<BaseMessage>();
        // The LIMIT clause is appended to the WHERE text as "LIMIT offset,limit". As a worked
        // pattern, keyword "5%" becomes "%M5M%%", so only the literal text 5% matches. An empty
        // keyword becomes "%M%", which matches only text holding a literal percent sign.
        String sql = SQLiteQueryBuilder.select(
                RichContentMessageTable.MSG_ID)
                .from(RichContentMessageTable.TABLE_NAME)
                .where(RichContentMessageTable.PLAIN_TEXT + " LIKE ? ESCAPE 'M'"
                        + " LIMIT " + offset + "," + limit)
                .build();
        // The pattern starts with "%M" while M is the escape character, so "M" before the keyword
        // escapes its first character. A keyword starting with "%" or "_" therefore matches that
        // character literally. Every later M, % or _ is escaped too, so it matches itself.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{"%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%"});

        // Each hit is reloaded in full through getRichContentMessage. An id that does not resolve
        // is logged with a stack trace and skipped, so the list can be shorter than limit.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex(
                        RichContentMessageTable.MSG_ID));
                RichContentMessage message = getRichContentMessage(msgId);
                if (null != message) {
                    messages.add(message);
                } else {
                    Logger.e(TAG, "#search RichContentMessageTable not existing : msgId = "
                            + msgId + ", keyword = " + keyword, new Exception());
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);

        return messages;
    }
}
