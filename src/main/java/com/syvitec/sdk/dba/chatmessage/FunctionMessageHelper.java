/*
 * Persists and loads the function-card part of chat messages (id, name, title, description, URLs
 * and file name) in the functionMessage table, keyed by msg_id. Writes touch only functionMessage.
 * getFunctionMessage joins it with baseMessage and the optional unread-count table to rebuild a
 * complete FunctionMessage, and it matches either the message id or the stanza id. All methods are
 * static, get the database from DBHelper on each call and keep no state. Insert reports failure as
 * false instead of throwing, while the query and delete methods let database errors propagate.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class FunctionMessageHelper {
    private final static String TAG = "FunctionMessageHelper";

    /**
     * 插入functionMessage表记录
     */
    public static boolean insertFunctionMessage(FunctionMessage functionMessage) {
        // Any exception thrown here, including a null functionMessage, is printed and reported as false.
        try {
            SQLiteDatabase mDB = DBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(FunctionMessageTable.MSG_ID, functionMessage.getId());
            cv.put(FunctionMessageTable.FUCTION_ID, functionMessage.getFunctionId());
            cv.put(FunctionMessageTable.FUCTION_NAME, functionMessage.getFuctionName());
            cv.put(FunctionMessageTable.FUCTION_DESC, functionMessage.getDesc());
            cv.put(FunctionMessageTable.FUCTION_TITLE, functionMessage.getTitle());
            cv.put(FunctionMessageTable.FUCTION_URL, functionMessage.getUrl());
            cv.put(FunctionMessageTable.FUCTION_PIC_URL, functionMessage.getPicUrl());
            cv.put(FunctionMessageTable.FILE_NAME, functionMessage.getFileName());

            // insert returns -1 when the row could not be written. Because msg_id has ON CONFLICT
            // REPLACE, a duplicate id replaces the old row instead of failing.
            if (mDB.insert(FunctionMessageTable.TABLE_NAME, null, cv) == -1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // This returns true only when the insert succeeded.
        return true;
    }

    /**
     * 根据msgid查询functionMessage表记录
     *
     * @return functionMessage
     */
    public static FunctionMessage getFunctionMessage(String msgId) {
        FunctionMessage functionMessage = null;
        // The where clause binds msgId twice, so the caller may pass either a baseMessage msg_id
        // or a stanza_id. baseMessage.msg_id is qualified because both joined message tables have
        // a msg_id column.
        Cursor cursor = DBHelper.getWritableDatabase()
                .rawQuery(SQLiteQueryBuilder.select("chat_with", "stanza_id",
                        "timestamp", "msg_from",
                        "msg_to", "direction",
                        "status", "unread",
                        "unread_num_2", "sender_jid",
                        "is_sync", "msg_type", "baseMessage.msg_id", FunctionMessageTable.FUCTION_ID,
                        FunctionMessageTable.FUCTION_NAME, FunctionMessageTable.FUCTION_DESC,
                        FunctionMessageTable.FUCTION_TITLE, FunctionMessageTable.FUCTION_URL,
                        FunctionMessageTable.FUCTION_PIC_URL, FunctionMessageTable.FILE_NAME)
                        .from("baseMessage")
                        .leftOuterJoin("baseMessage_unread_num")
                        .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                        .join(FunctionMessageTable.TABLE_NAME)
                        .on("baseMessage.msg_id=" + FunctionMessageTable.TABLE_NAME + "." + FunctionMessageTable.MSG_ID)
                        .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                        .build(),
                new String[]{msgId, msgId});



        // The query must return exactly one row. If msgId equals one message's msg_id and another
        // message's stanza_id, two rows come back and the method returns null. No match also
        // returns null.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            int columnIndex = cursor
                    .getColumnIndex("stanza_id");
            String stanzaId = cursor.getString(columnIndex);

            // The result column for the qualified baseMessage.msg_id is named msg_id, which is
            // what this lookup relies on.
            String rowMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));

            columnIndex = cursor
                    .getColumnIndex("chat_with");
            String chatWith = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_from");
            String from = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_to");
            String to = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("status");
            int status = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("unread");
            int isReadFlag = cursor.getInt(columnIndex);

            // unread_num_2 comes from the left-joined count table and is NULL when that table has
            // no row for the message.
            columnIndex = cursor
                    .getColumnIndex("unread_num_2");
            int unreadNum = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("direction");
            int direction = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("msg_type");
            int type = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("timestamp");
            long timeStamp = cursor.getLong(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("sender_jid");
            String senderId = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex("is_sync");
            int isSync = cursor.getInt(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_ID);
            String functionId = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_NAME);
            String functionName = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_DESC);
            String functionDesc = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_TITLE);
            String functionTitle = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_PIC_URL);
            String functionUrl = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FUCTION_URL);
            String functionScheme = cursor.getString(columnIndex);

            columnIndex = cursor
                    .getColumnIndex(FunctionMessageTable.FILE_NAME);
            String fileName = cursor.getString(columnIndex);

            functionMessage = new FunctionMessage();
            functionMessage.setFrom(new GzbId(from));
            functionMessage.setTo(new GzbId(to));
            functionMessage.setTimestamp(timeStamp);
            // The id is the row's msg_id, also when the match came through stanza_id.
            functionMessage.setId(rowMsgId);
            functionMessage.setStanzaId(stanzaId);
            // A stored 1 means true and any other value reads as false, both for unread here and
            // for is_sync below.
            functionMessage.setUnread(isReadFlag == 1);
            functionMessage.setUnReadNum(unreadNum);
            functionMessage
                    .setDirection(BaseMessage.MessageDirection.fromInt(direction));
            functionMessage.setType(BaseMessage.MessageType.fromInt(type));
            functionMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
            functionMessage.setChatWithId(new GzbId(chatWith));
            functionMessage.setId(rowMsgId);
            functionMessage.setFuctionName(functionName);
            functionMessage.setFunctionId(functionId);
            functionMessage.setDesc(functionDesc);
            functionMessage.setTitle(functionTitle);
            functionMessage.setPicUrl(functionUrl);
            functionMessage.setUrl(functionScheme);
            // An empty or NULL sender_jid gives a null sender.
            functionMessage.setSenderId(TextUtils.isEmpty(senderId) ? null : new GzbId(senderId));
            functionMessage.setIsSync(isSync == 1);
            functionMessage.setFileName(fileName);
            if (TextUtils.isEmpty(chatWith)) {
                functionMessage.setConversationType(GzbConversationType.PRIVATE);
            } else if (chatWith.contains("jeconference")) {
                functionMessage.setConversationType(GzbConversationType.CHATROOM);
            }else if (chatWith.contains("jepublic")) {
                functionMessage.setConversationType(GzbConversationType.PUBLIC);
            }else if (chatWith.contains("jeapp")) {
                functionMessage.setConversationType(GzbConversationType.WEB_APP);
            }else if (chatWith.contains("jevisitor")) {
                functionMessage.setConversationType(GzbConversationType.VISITOR);
            }else {
                functionMessage.setConversationType(GzbConversationType.PRIVATE);
            }

        }

        CursorUtils.close(cursor);
        return functionMessage;
    }

    /**
     * 根据ID删除functionMessage表里的记录
     */
    public static void deleteFunctionMessageById(String msgId) {
        // Only the row whose msg_id equals msgId exactly is deleted.
        String sql = SQLiteQueryBuilder.delete()
                .from(FunctionMessageTable.TABLE_NAME)
                .where(FunctionMessageTable.MSG_ID + " = ?")
                .build();

        // Unlike getFunctionMessage, this matches nothing when given a stanza_id that is not also
        // a msg_id.
        DBHelper.getWritableDatabase().execSQL(sql, new Object[]{msgId});
    }

    /**
     * 判断消息是否已经存在
     */
    public static boolean isMsgIdExist(String msgStanzaId) {
        boolean result = false;
        // Null or empty input returns false without a query. Otherwise any row with that msg_id
        // makes moveToNext true. Only msg_id is compared, so a stanza_id that is not also a msg_id
        // returns false.
        if (!TextUtils.isEmpty(msgStanzaId)) {
            Cursor resultSet = DBHelper.getWritableDatabase()
                    .rawQuery(SQLiteQueryBuilder
                            .select(FunctionMessageTable.FUCTION_NAME)
                            .from(FunctionMessageTable.TABLE_NAME)
                            .where(FunctionMessageTable.MSG_ID + " = ?")
                            .build(), new String[]{msgStanzaId});
            if (resultSet != null) {
                result = resultSet.moveToNext();
            }
            CursorUtils.close(resultSet);
        }

        return result;
    }
}
