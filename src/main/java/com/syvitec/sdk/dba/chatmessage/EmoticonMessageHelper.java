/*
 * Stores, loads and deletes the emoticon part of chat messages in the emoticonMessage table, keyed
 * by the message's msg_id. Reads join that table to baseMessage and, optionally, to
 * baseMessage_unread_num, so one query rebuilds a full EmoticonMessage with its sender, receiver,
 * status, unread and conversation data. All methods are static, get the database from
 * DBHelper.getWritableDatabase on each call, and keep no state of their own. getEmoticonMessage
 * finds a message only when it has both a baseMessage row and an emoticon row, while the insert
 * and exists-check methods touch only the emoticon table.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.message.MessageUtils;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class EmoticonMessageHelper {
    public final static String TAG = "EmoticonMessageHelper";

    /**
     * 判断消息是否已经存在
     */
    public static boolean isMsgIdExist(String msgStanzaId) {
        // A null or empty id skips the query and returns false.
        boolean result = false;
        if (!TextUtils.isEmpty(msgStanzaId)) {
            Cursor resultSet = DBHelper.getWritableDatabase()
                    .rawQuery(SQLiteQueryBuilder
                            .select(EmoticonMessageTable.EMOTICON_ID)
                            .from(EmoticonMessageTable.TABLE_NAME)
                            .where(EmoticonMessageTable.MSG_ID + " = ?")
                            .build(), new String[]{msgStanzaId});
            if (resultSet != null) {
                // moveToNext returns true when at least one row matched. Because msg_id is UNIQUE
                // in this table, at most one row can match.
                result = resultSet.moveToNext();
            }
            CursorUtils.close(resultSet);
        }

        return result;
    }

    /**
     * 插入emoticon表记录
     *
     * @return 是否成功
     */
    public static boolean insertEmoticonMessage(EmoticonMessage emoticonMessage) {
        SQLiteDatabase mDB = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // getId is the key, the same value that getEmoticonMessage later matches against
        // baseMessage.msg_id.
        cv.put(EmoticonMessageTable.MSG_ID, emoticonMessage.getId());
        cv.put(EmoticonMessageTable.EMOTICON_ID, emoticonMessage.getEmoticonId());
        cv.put(EmoticonMessageTable.EMOTICON_PKG_ID, emoticonMessage.getEmoticonPkgId());
        cv.put(EmoticonMessageTable.EMOTICON_CONTENT, emoticonMessage.getContent());
        // msg_id is declared UNIQUE with ON CONFLICT REPLACE, so inserting an emoticon for a
        // msg_id that already has one replaces the old row instead of adding a second.
        mDB.insert(EmoticonMessageTable.TABLE_NAME, null, cv);
        return true;
    }

    /**
     * 根据msgid查询表记录
     *
     * @return emoticonMessage
     */
    public static EmoticonMessage getEmoticonMessage(String msgId) {
        EmoticonMessage emoticonMessage = null;
        // The inner join on emoticonMessage means a base message without an emoticon row returns
        // no rows, and the method returns null. The left outer join keeps the row even when
        // baseMessage_unread_num has no entry for it, and unread_num_2 is then NULL.
        Cursor cursor = DBHelper.getWritableDatabase()
                .rawQuery(SQLiteQueryBuilder.select(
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
                        EmoticonMessageTable.EMOTICON_ID,
                        EmoticonMessageTable.EMOTICON_PKG_ID,
                        EmoticonMessageTable.EMOTICON_CONTENT)
                        .from("baseMessage")
                        .leftOuterJoin("baseMessage_unread_num")
                        .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                        .join(EmoticonMessageTable.TABLE_NAME)
                        .on("baseMessage.msg_id=" + EmoticonMessageTable.TABLE_NAME + "." + EmoticonMessageTable.MSG_ID)
                        .where("baseMessage.msg_id = ?")
                        .build(), new String[]{String.valueOf(msgId)});


        // The query must return exactly one row. With zero rows the result stays null.
        if (cursor.getCount() == 1 && cursor.moveToNext()) {
            emoticonMessage = new EmoticonMessage();

            int columnIndex = cursor
                    .getColumnIndex("stanza_id");
            String stanzaId = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_from");
            String from = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_to");
            String to = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(EmoticonMessageTable.EMOTICON_ID);
            String emoticonId = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(EmoticonMessageTable.EMOTICON_PKG_ID);
            String emoticonPkgId = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(EmoticonMessageTable.EMOTICON_CONTENT);
            String emoticonContent = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("chat_with");
            String chatWith = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndex("sender_jid");
            String senderId = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndex("is_sync");
            int isSync = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("status");
            int status = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("unread");
            int isReadFlag = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("unread_num_2");
            int unread = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("direction");
            int direction = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_type");
            int type = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("timestamp");
            long timeStamp = cursor.getLong(columnIndex);

            // The id is taken from the argument rather than the row. The query matched only on
            // baseMessage.msg_id, so the two are equal.
            emoticonMessage.setId(msgId);
            emoticonMessage.setStanzaId(stanzaId);
            emoticonMessage.setEmoticonId(emoticonId);
            emoticonMessage.setEmoticonPkgId(emoticonPkgId);
            emoticonMessage.setContent(emoticonContent);

            emoticonMessage.setFrom(new GzbId(from));
            emoticonMessage.setTo(new GzbId(to));
            emoticonMessage.setTimestamp(timeStamp);
            emoticonMessage.setId(msgId);
            // A stored 1 means unread, and any other value, including 0, reads as false. The same
            // rule, 1 for true, applies to is_sync below.
            emoticonMessage.setUnread(isReadFlag == 1);
            emoticonMessage.setUnReadNum(unread);
            emoticonMessage
                    .setDirection(BaseMessage.MessageDirection.fromInt(direction));
            emoticonMessage.setType(BaseMessage.MessageType.fromInt(type));
            emoticonMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
            emoticonMessage.setChatWithId(new GzbId(chatWith));
            // An empty or NULL sender_jid becomes a null sender rather than a GzbId built from an
            // empty string.
            emoticonMessage.setSenderId(TextUtils.isEmpty(senderId) ? null : new GzbId(senderId));

            // RemindMe
            String content = emoticonContent;
            // The remind-me flag is evaluated only for content that starts with '@', and other
            // messages keep EmoticonMessage's default. The check passes the content, the current
            // user name from GzbIMClient and the SDK's remind-me targets to
            // MessageUtils.isRemindMe.
            if (!TextUtils.isEmpty(content) && content.startsWith("@")) {
                String[] remindMeTarget = GzbSdk.getInstance().getRemindMeTarget();
                boolean isRemindMe = MessageUtils.isRemindMe(content, GzbIMClient.getInstance().getCurrentUserName(), remindMeTarget);
                emoticonMessage.setRemindMe(isRemindMe);
            }

            if (TextUtils.isEmpty(chatWith)) {
                emoticonMessage.setConversationType(GzbConversationType.PRIVATE);
            } else if (chatWith.contains("jeconference")) {
                emoticonMessage.setConversationType(GzbConversationType.CHATROOM);
            }else if (chatWith.contains("jepublic")) {
                emoticonMessage.setConversationType(GzbConversationType.PUBLIC);
            }else if (chatWith.contains("jeapp")) {
                emoticonMessage.setConversationType(GzbConversationType.WEB_APP);
            }else if (chatWith.contains("jevisitor")) {
                emoticonMessage.setConversationType(GzbConversationType.VISITOR);
            }else {
                emoticonMessage.setConversationType(GzbConversationType.PRIVATE);
            }

            emoticonMessage.setIsSync(isSync == 1);
        }
        CursorUtils.close(cursor);
        return emoticonMessage;
    }

    /**
     * 根据ID删除表里的记录
     */
    public static void deleteEmoticonMessageById(String msgId) {
        // Only the row whose msg_id equals msgId exactly is deleted.
        String sql = SQLiteQueryBuilder.delete()
                .from(EmoticonMessageTable.TABLE_NAME)
                .where(EmoticonMessageTable.MSG_ID + " = ?")
                .build();

        // msgId is bound as a parameter, not spliced into the SQL text. Deleting an id that has no
        // row changes nothing.
        DBHelper.getWritableDatabase().execSQL(sql, new Object[]{msgId});
    }
}
