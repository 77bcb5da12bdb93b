/*
 * Stores and reads notification messages whose text body lives in the notifyMessage table while
 * the rest of the message comes from baseMessage. insertNotifyMessage writes the body under the
 * message id. getNotifyMessage joins both tables, plus an optional unread-count table, to rebuild
 * a full NotifyMessage. search finds bodies by substring and reloads each hit through
 * getNotifyMessage.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.CursorUtils;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class NotifyMessageHelper {

    private static final String TAG = "NotifyMessageHelper";

    public NotifyMessageHelper() {
    }

    /**
     * Writes the body under the message id, not the stanza id. NotifyMessageTable declares
     * UNIQUE(msg_id) ON CONFLICT REPLACE, so storing the same id again replaces the earlier body.
     * The method returns true without checking the insert result.
     */
    public static boolean insertNotifyMessage(NotifyMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(NotifyMessageTable.MSG_ID, message.getId());
        cv.put(NotifyMessageTable.BODY, message.getTextBody());
        db.insert(NotifyMessageTable.TABLE_NAME, null, cv);
        return true;
    }

    /**
     * Rebuilds message msgId, or returns null unless the join yields exactly one row. The left
     * outer join keeps messages that have no unread-count row, while the inner join drops ids with
     * no stored body.
     */
    public static NotifyMessage getNotifyMessage(String msgId) {
        String sql = SQLiteQueryBuilder.select("chat_with",
                "stanza_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "unread_num_2",
                "msg_type",
                NotifyMessageTable.BODY).from(
                "baseMessage").leftOuterJoin("baseMessage_unread_num").on(
                "baseMessage.msg_id=baseMessage_unread_num.msg_id_2").join(NotifyMessageTable.TABLE_NAME).on(
                "baseMessage.msg_id=" + NotifyMessageTable.TABLE_NAME + "." + NotifyMessageTable.MSG_ID).where(
                "baseMessage.msg_id = ?").build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(msgId)});
        NotifyMessage message = null;
        if (cursor.getCount() == 1 && cursor.moveToNext()) {
            message = new NotifyMessage();
            String msgStandbyId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String msg_from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String msg_to = cursor.getString(cursor.getColumnIndex("msg_to"));
            String body = cursor.getString(cursor.getColumnIndex(NotifyMessageTable.BODY));
            String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
            int unread = cursor.getInt(cursor.getColumnIndex("unread"));
            int unreadTotal = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
            int dir = cursor.getInt(cursor.getColumnIndex("direction"));
            int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));

            message.setId(msgId);
            message.setStanzaId(msgStandbyId);
            message.setTextBody(body);
            message.setFrom(new GzbId(msg_from));
            message.setTo(new GzbId(msg_to));
            message.setTimestamp(ts);
            message.setUnread(unread == 1);
            message.setId(msgId);
            message.setUnReadNum(unreadTotal);
            message.setDirection(BaseMessage.MessageDirection.fromInt(dir));
            message.setType(BaseMessage.MessageType.fromInt(msgType));
            message.setChatWithId(new GzbId(chatWith));
            // Remind-me is evaluated only for a non-empty body, against the current user name and
            // the SDK's configured targets; an empty body leaves the flag at its default.
            if (!TextUtils.isEmpty(body)) {
                String[] targets = GzbSdk.getInstance().getRemindMeTarget();
                message.setRemindMe(MessageUtils.isRemindMe(body, GzbIMClient.getInstance().getCurrentUserName(), targets));
            }

            // The conversation type comes from ordered marker substrings in chatWith, with the
            // first match winning; an empty chatWith, or one with none of the four markers, gives
            // PRIVATE.
            if (TextUtils.isEmpty(chatWith)) {
                message.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWith.contains("jeconference"))
                    message.setConversationType(GzbConversationType.CHATROOM);
                else if (chatWith.contains("jepublic"))
                    message.setConversationType(GzbConversationType.PUBLIC);
                else if (chatWith.contains("jeapp"))
                    message.setConversationType(GzbConversationType.WEB_APP);
                else if (chatWith.contains("jevisitor"))
                    message.setConversationType(GzbConversationType.VISITOR);
                else
                    message.setConversationType(GzbConversationType.PRIVATE);
            }
        }

        CursorUtils.close(cursor);
        return message;
    }

    /**
     * True when a body row exists for msgId; a null or empty id returns false with no query.
     */
    public static boolean isMsgIdExist(String msgId) {
        boolean hasRow = false;
        if (TextUtils.isEmpty(msgId)) {
            return false;
        }

        String sql = SQLiteQueryBuilder.select(NotifyMessageTable.BODY).from(NotifyMessageTable.TABLE_NAME)
                .where(NotifyMessageTable.MSG_ID + " = ?").build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{msgId});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                hasRow = true;
            }
        }
        CursorUtils.close(cursor);
        return hasRow;
    }

    /**
     * Searches bodies for the whole pattern literally (M is the LIKE escape character), with the
     * same LIMIT offset,rows as the multi-content search, then loads each hit in full; ids that no
     * longer load are logged and skipped.
     */
    public static List<BaseMessage> search(String pattern, int offset, int rows) {
        List<BaseMessage> messages = new LinkedList<>();
        // offset and rows are written into the SQL text as integers while the pattern is bound as
        // a parameter; offset 0 with rows 20 returns the first twenty matching rows.
        String sql = SQLiteQueryBuilder.select(NotifyMessageTable.MSG_ID).from(NotifyMessageTable.TABLE_NAME).where(NotifyMessageTable.BODY + " LIKE ? ESCAPE 'M' LIMIT " + offset + "," + rows).build();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{"%M" + pattern.replaceAll("(?!^)[M%_]", "M$0") + "%"});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex(NotifyMessageTable.MSG_ID));
                // Each hit is reloaded with a second query, so a hit whose baseMessage row is gone
                // comes back null and is logged.
                NotifyMessage message = NotifyMessageHelper.getNotifyMessage(msgId);
                if (null != message) {
                    messages.add(message);
                } else {
                    Logger.e(TAG, "#search()\nNotifyMessageTable not existing : msgId = " + msgId + ", keyword = " + pattern, new Exception());
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        return messages;
    }

}
