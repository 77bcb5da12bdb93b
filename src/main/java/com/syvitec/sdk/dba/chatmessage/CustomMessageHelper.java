/*
 * Reads and writes custom messages in the customMessage table through DBHelper's writable
 * database. insertCustomMessage serialises a CustomMessage with encode() and records its class
 * type from CustomMessageHandler. getCustomMessage joins that row with baseMessage and
 * baseMessage_unread_num, rebuilds the object through CustomMessageHandler and fills in the common
 * message fields. isMsgIdExist keeps inserts from repeating an id, and deleteCustomMessageById
 * touches only the customMessage table.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.CustomMessageHandler;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class CustomMessageHelper {

    /**
     * Returns false without writing when the id is non-empty and already stored; an empty or null
     * id skips the check and is inserted. The body column holds encode()'s bytes turned into a
     * String with the platform default charset, which getCustomMessage turns back into bytes with
     * getBytes(). Returns true once insert has been called.
     */
    public static boolean insertCustomMessage(CustomMessage baseMsg) {
        if(!TextUtils.isEmpty(baseMsg.getId()) && isMsgIdExist(baseMsg.getId())) return false;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CustomMessageTable.MSG_ID,baseMsg.getId());
        values.put(CustomMessageTable.BODY,new String(baseMsg.encode()));
        values.put(CustomMessageTable.CLAZZ_TYPE, CustomMessageHandler.getInstance().getCustomType(baseMsg.getClass()));
        values.put(CustomMessageTable.CUSTOM_TYPE,baseMsg.getCustomType().getValue());
        db.insert(CustomMessageTable.TABLE_NAME,null,values);
        return true;
    }

    public static CustomMessage getCustomMessage(String msgId)
    {
        CustomMessage baseMsg = null;
        // The inner join requires a customMessage row, while the left outer join keeps the message
        // when baseMessage_unread_num has no row for it. The where clause limits results to the
        // CONTENT custom type, so NOTIFICATION rows are not returned by this query.
        String sql = SQLiteQueryBuilder.select(
                BaseMessageTable.CHAT_WITH,BaseMessageTable.STANZA_ID,BaseMessageTable.TIMESTAMP,
                BaseMessageTable.FROM,
                BaseMessageTable.TO,
                BaseMessageTable.DIRECTION,
                BaseMessageTable.STATUS,
                BaseMessageTable.UNREAD,
                BaseMsgUnreadNumTable.UNREAD_NUM,
                BaseMessageTable.MSG_TYPE,
                BaseMessageTable.SENDER_JID,
                BaseMessageTable.IS_SYNC,
                CustomMessageTable.BODY,
                CustomMessageTable.CLAZZ_TYPE,
                CustomMessageTable.CUSTOM_TYPE

        ).from(BaseMessageTable.TABLE_NAME)
                .leftOuterJoin(BaseMsgUnreadNumTable.TABLE_NAME)
                .on(BaseMessageTable.TABLE_NAME+"."+BaseMessageTable.MSG_ID + "=" + BaseMsgUnreadNumTable.TABLE_NAME+"."+BaseMsgUnreadNumTable.MSG_ID)
                .join(CustomMessageTable.TABLE_NAME)
                .on(BaseMessageTable.TABLE_NAME+"." + BaseMessageTable.MSG_ID + "=" + CustomMessageTable.TABLE_NAME + "." + CustomMessageTable.MSG_ID)
                .where(BaseMessageTable.TABLE_NAME+"." + BaseMessageTable.MSG_ID + " = ?")
                .and(CustomMessageTable.TABLE_NAME+"."+CustomMessageTable.CUSTOM_TYPE+" = '"+ CustomMessage.CustomType.CONTENT.getValue()+ "'")
                .build();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // String.valueOf turns a null msgId into the text null, so the query binds that
        // four-letter string rather than a null argument.
        Cursor c = db.rawQuery(sql,new String[]{String.valueOf(msgId)});
        // msg_id is unique in each joined table, so the count is 0 or 1; with 0 rows baseMsg stays
        // null and null is returned.
        if(c.getCount() == 1)
        {
            while (c.moveToNext()) {
                CustomMessage.CustomType customType = CustomMessage.CustomType.fromInt(c.getInt(c.getColumnIndex(CustomMessageTable.CUSTOM_TYPE)));
                String clazzType= c.getString(c.getColumnIndex(CustomMessageTable.CLAZZ_TYPE));
                String body = c.getString(c.getColumnIndex(CustomMessageTable.BODY));
                // CustomMessageHandler rebuilds the object from the stored body bytes;
                // notifications pass only the body, while content messages pass clazz_type as
                // well.
                if(CustomMessage.CustomType.NOTIFICATION.equals(customType)){
                    baseMsg =  CustomMessageHandler.getInstance().onNewCustomNotification(body.getBytes());
                }else if (CustomMessage.CustomType.CONTENT.equals(customType)){
                    baseMsg = CustomMessageHandler.getInstance().onNewCustomContentMsg(clazzType,body.getBytes());
                }

                String stanzaId = c.getString(c.getColumnIndex(BaseMessageTable.STANZA_ID));
                String from = c.getString(c.getColumnIndex(BaseMessageTable.FROM));
                String to = c.getString(c.getColumnIndex(BaseMessageTable.TO));
                String chat_with = c.getString(c.getColumnIndex(BaseMessageTable.CHAT_WITH));
                String senderJid = c.getString(c.getColumnIndex(BaseMessageTable.SENDER_JID));
                int isSync =  c.getInt(c.getColumnIndex(BaseMessageTable.IS_SYNC));
                int status = c.getInt(c.getColumnIndex(BaseMessageTable.STATUS));
                int unread = c.getInt(c.getColumnIndex(BaseMessageTable.UNREAD));
                int unread_num = c.getInt(c.getColumnIndex(BaseMsgUnreadNumTable.UNREAD_NUM));
                int direct = c.getInt(c.getColumnIndex(BaseMessageTable.DIRECTION));
                int msgType = c.getInt(c.getColumnIndex(BaseMessageTable.MSG_TYPE));
                long ts = c.getLong(c.getColumnIndex(BaseMessageTable.TIMESTAMP));
                baseMsg.setId(msgId);
                baseMsg.setStanzaId(stanzaId);
                baseMsg.setFrom(new GzbId(from));
                baseMsg.setTo(new GzbId(to));
                baseMsg.setTimestamp(ts);
                baseMsg.setId(msgId);
                baseMsg.setUnread(unread == 1);
                baseMsg.setUnReadNum(unread_num);
                baseMsg.setDirection(BaseMessage.MessageDirection.fromInt(direct));
                baseMsg.setType(BaseMessage.MessageType.fromInt(msgType));
                baseMsg.setStatus(BaseMessage.MessageStatus.fromInt(status));
                baseMsg.setChatWithId(new GzbId(chat_with));
                baseMsg.setSenderId(TextUtils.isEmpty(senderJid)?null:new GzbId(senderJid));
                // The conversation type comes from markers in chat_with, tested in this order, so
                // the first match wins. An empty chat_with, or one with no marker, gives PRIVATE.
                if(TextUtils.isEmpty(chat_with)){
                    baseMsg.setConversationType(GzbConversationType.PRIVATE);
                }else if(chat_with.contains("jeconference")) {
                    baseMsg.setConversationType(GzbConversationType.CHATROOM);
                }else if(chat_with.contains("jepublic")) {
                    baseMsg.setConversationType(GzbConversationType.PUBLIC);
                }else if(chat_with.contains("jeapp")){
                    baseMsg.setConversationType(GzbConversationType.WEB_APP);
                }else if(chat_with.contains("jevisitor")) {
                    baseMsg.setConversationType(GzbConversationType.VISITOR);
                }else {
                    baseMsg.setConversationType(GzbConversationType.PRIVATE);
                }
                baseMsg.setIsSync(isSync == 1);
                // Decodes the body again into the object the handler returned, after the common
                // fields have been set.
                baseMsg.decode(body.getBytes());
            }
        }
        CursorUtils.closeCursor(c);
        return baseMsg;
    }

    /**
     * A msgId with no matching row deletes nothing and raises no error.
     */
    public static void deleteCustomMessageById(String msgId){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
            // Uses an exact match: only the row whose id equals msgId is deleted.
            String sql = SQLiteQueryBuilder
                    .delete()
                    .from(CustomMessageTable.TABLE_NAME)
                    .where(CustomMessageTable.MSG_ID +" = ?")
                    .build();
            db.execSQL(sql, new Object[]{msgId});
    }


    /**
     * Returns false without querying for a null or empty msgId. Otherwise it returns true when at
     * least one customMessage row has that id, found by moving to the first result.
     */
    public static boolean isMsgIdExist(String msgId){
        boolean isIdExit = false;
        if(!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            String sql = SQLiteQueryBuilder
                    .select(CustomMessageTable.MSG_ID)
                    .from(CustomMessageTable.TABLE_NAME)
                    .where(CustomMessageTable.MSG_ID + " = ?")
                    .build();

           Cursor c = db.rawQuery(sql,new String[]{msgId});
            if(c != null){
                if(c.moveToNext()){
                    isIdExit = true;
                }
            }
            CursorUtils.closeCursor(c);
        }
        return isIdExit;
    }


}
