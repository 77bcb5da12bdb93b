/*
 * Stores file-message attachment data in the fileMessage table and reads it back joined with the
 * baseMessage table. Insert methods write one fileMessage row per message, keyed by msg_id.
 * Readers join on msg_id and rebuild a FileMessage from both tables: single lookups return null
 * unless exactly one row matches, and list readers map every row. Update methods change single
 * columns by msg_id, and several of them then send a content-resolver change notification for the
 * FILE message type. Each method gets the database from DBHelper.getWritableDatabase() on every
 * call and keeps no state between calls.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers only; no field carries data from one call to the next, so the methods can be
 * called in any order as long as the fileMessage and baseMessage tables exist with the columns
 * named here.
 */
public class FileMessageHelper {
    private static final String TAG = "FileMessageHelper";

    /**
     * Builds a ContentValues from the message's attachment fields and inserts one fileMessage row.
     * Any exception thrown while reading the message or inserting is printed and swallowed.
     */
    public static boolean insertFileMessage(FileMessage message) {
        // result is set once and never reassigned, so the method returns true in every case,
        // including when the try block throws.
        boolean result = true;

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            // msg_id is the key that every reader and updater in this class uses to find this row,
            // and it joins to baseMessage.msg_id.
            values.put("msg_id", message.getId());

            values.put("file_id", message.getFileId());

            values.put("file_name", message.getFileName());

            values.put("file_path", message.getFilePath());

            values.put("file_size", message.getFileSize());

            values.put("file_url", message.getFileUrl());

            // The uploader is stored as a JID string made by GzbJid.getJid. Readers turn an empty
            // value back into a null uploader.
            values.put("file_uploader", GzbJid.getJid(message.getUploaderId()));

            // Both status enums are stored through getValue(). If getFileStatus() or
            // getTransferStatus() returns null, the NullPointerException is caught below and no
            // row is inserted.
            values.put("file_status", message.getFileStatus().getValue());

            values.put("transfer_status", message.getTransferStatus().getValue());

            // progress is stored as given and read back with getDouble.
            values.put("progress", message.getProgress());


            // Passing null as the nullColumnHack is fine here because values is never empty. The
            // row id returned by insert is ignored, so a failed insert leaves no trace in the
            // return value.
            db.insert("fileMessage", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the same columns as insertFileMessage, with the same swallowing of exceptions, but
     * has no return value.
     */
    public static void insertFileMessageWithoutResult(FileMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("msg_id", message.getId());
            values.put("file_id", message.getFileId());
            values.put("file_name", message.getFileName());
            values.put("file_path", message.getFilePath());
            values.put("file_size", message.getFileSize());
            values.put("file_url", message.getFileUrl());
            values.put("file_uploader", GzbJid.getJid(message.getUploaderId()));
            {
                values.put("file_status", message.getFileStatus().getValue());
            }
            {
                values.put("transfer_status", message.getTransferStatus().getValue());
            }
            values.put("progress", message.getProgress());

            db.insert("fileMessage", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one file message by msg_id or stanza_id, limited to the given direction. Returns null
     * when no row or more than one row matches.
     */
    public static FileMessage getFileMessage(String messageId, BaseMessage.MessageDirection direction) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // The inner join means a message with no fileMessage row is never returned. The direction
        // value is written into the SQL as a quoted literal, while the id goes through the bound
        // arguments.
        String sql = SQLiteQueryBuilder.select(
                "chat_with",
                "stanza_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "msg_type",
                "baseMessage.msg_id",
                "sender_jid",
                "is_sync",
                "file_id",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_url",
                "file_uploader",
                "transfer_status",
                "progress")
                .from("baseMessage")
                .join("fileMessage")
                .on("baseMessage.msg_id=fileMessage.msg_id")
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                .and("baseMessage.direction = '" + direction.getValue() + "'").build();

        // The same id fills both placeholders, so it matches either column. An id equal to one
        // message's msg_id and another message's stanza_id yields two rows.
        Cursor cursor = db.rawQuery(sql, new String[]{messageId, messageId});

        FileMessage fileMessage = null;

        // Requiring getCount() == 1 turns the two-row case into a null result. For example, if
        // "a1" is the msg_id of message X and the stanza_id of message Y, both rows come back, the
        // count is 2, and null is returned.
        if (null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {

            int stanzaIdIndex = cursor.getColumnIndex("stanza_id");
            int fromIndex = cursor.getColumnIndex("msg_from");
            int toIndex = cursor.getColumnIndex("msg_to");
            int chatWithIndex = cursor.getColumnIndex("chat_with");
            int senderJidIndex = cursor.getColumnIndex("sender_jid");
            int isSyncIndex = cursor.getColumnIndex("is_sync");
            int fileIdIndex = cursor.getColumnIndex("file_id");
            int fileNameIndex = cursor.getColumnIndex("file_name");
            int filePathIndex = cursor.getColumnIndex("file_path");
            int fileUrlIndex = cursor.getColumnIndex("file_url");
            int fileStatusIndex = cursor.getColumnIndex("file_status");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int fileUploaderIndex = cursor.getColumnIndex("file_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unReadIndex = cursor.getColumnIndex("unread");
            int directionIndex = cursor.getColumnIndex("direction");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int fileSizeIndex = cursor.getColumnIndex("file_size");

            String stanzaId = cursor.getString(stanzaIdIndex);
            String from = cursor.getString(fromIndex);
            String to = cursor.getString(toIndex);
            String chatWithId = cursor.getString(chatWithIndex);
            String senderJid = cursor.getString(senderJidIndex);
            int isSyncInt = cursor.getInt(isSyncIndex);

            String fileId = cursor.getString(fileIdIndex);
            String fileName = cursor.getString(fileNameIndex);
            String filePath = cursor.getString(filePathIndex);
            String fileUrl = cursor.getString(fileUrlIndex);
            String fileStatus = cursor.getString(fileStatusIndex);
            int transferStatusInt = cursor.getInt(transferStatusIndex);
            String fileUploader = cursor.getString(fileUploaderIndex);

            int statusInt = cursor.getInt(statusIndex);
            int unReadInt = cursor.getInt(unReadIndex);
            int directionInt = cursor.getInt(directionIndex);
            int typeInt = cursor.getInt(typeIndex);
            long timestamp = cursor.getLong(timestampIndex);
            // progress is read as a double, matching how the insert and update methods write it.
            double progress = cursor.getDouble(progressIndex);
            long fileSize = cursor.getLong(fileSizeIndex);

            fileMessage = new FileMessage();
            // The id is taken from the row's msg_id, so a lookup by stanza_id still returns the
            // stored message id.
            fileMessage.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
            fileMessage.setStanzaId(stanzaId);
            fileMessage.setFrom(new GzbId(from));
            fileMessage.setTo(new GzbId(to));
            fileMessage.setChatWithId(new GzbId(chatWithId));
            fileMessage.setTimestamp(timestamp);
            // unread is stored as an integer flag, and only the value 1 maps to true.
            fileMessage.setUnread(1 == unReadInt);
            fileMessage.setDirection(BaseMessage.MessageDirection.fromInt(directionInt));
            fileMessage.setType(BaseMessage.MessageType.fromInt(typeInt));
            fileMessage.setStatus(BaseMessage.MessageStatus.fromInt(statusInt));
            fileMessage.setFileId(fileId);
            fileMessage.setFileName(fileName);
            fileMessage.setFileSize(fileSize);
            fileMessage.setFilePath(filePath);
            fileMessage.setFileUrl(fileUrl);
            // An empty or null file_uploader becomes a null uploader rather than a GzbId built
            // from an empty string.
            fileMessage.setUploaderId(TextUtils.isEmpty(fileUploader) ? null : new GzbId(fileUploader));
            fileMessage.setFileStatus(FileMessage.FileStatus.fromString(fileStatus));
            fileMessage.setTransferStatus(TransferStatus.fromInt(transferStatusInt));
            fileMessage.setProgress(progress);
            // sender_jid is handled the same way: an empty value gives a null sender.
            fileMessage.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
            fileMessage.setIsSync(1 == isSyncInt);

            // The conversation type is derived from substrings of chat_with, tested in order, and
            // the first match wins. An empty chat_with counts as PRIVATE.
            if (TextUtils.isEmpty(chatWithId)) {
                fileMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                // Example: a chat_with that contains "jeconference" becomes CHATROOM even if it
                // also contains one of the later markers, because this test runs first.
                if (chatWithId.contains("jeconference")) {
                    fileMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithId.contains("jepublic")) {
                    fileMessage.setConversationType(GzbConversationType.PUBLIC);
                } else  if (chatWithId.contains("jeapp")) {
                    fileMessage.setConversationType(GzbConversationType.WEB_APP);
                } else if (chatWithId.contains("jevisitor")) {
                    fileMessage.setConversationType(GzbConversationType.VISITOR);
                } else {
                    fileMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }

        // The cursor is closed on every path reached here, including when nothing matched and
        // fileMessage is still null.
        CursorUtils.close(cursor);

        return fileMessage;
    }

    /**
     * Loads one file message by msg_id or stanza_id with no direction filter, and adds the unread
     * count from baseMessage_unread_num. Returns null unless exactly one row matches.
     */
    public static FileMessage getFileMessage(String messageId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // The left outer join keeps messages that have no baseMessage_unread_num row; their
        // unread_num_2 column is then NULL. The inner join on fileMessage still drops messages
        // without file data.
        String sql = SQLiteQueryBuilder.select(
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
                "baseMessage.msg_id",
                "sender_jid",
                "is_sync",
                "file_id",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_url",
                "file_uploader",
                "transfer_status",
                "progress")
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                .join("fileMessage")
                .on("baseMessage.msg_id=fileMessage.msg_id")
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?").build();

        // As in the other overload, one id is matched against both msg_id and stanza_id.
        Cursor cursor = db.rawQuery(sql, new String[]{messageId, messageId});

        FileMessage fileMessage = null;

        // Without the direction filter, the incoming and outgoing copies of one id both match, and
        // the count check then gives null.
        if (null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {

            int stanzaIdIndex = cursor.getColumnIndex("stanza_id");
            int fromIndex = cursor.getColumnIndex("msg_from");
            int toIndex = cursor.getColumnIndex("msg_to");
            int chatWithIndex = cursor.getColumnIndex("chat_with");
            int senderJidIndex = cursor.getColumnIndex("sender_jid");
            int isSyncIndex = cursor.getColumnIndex("is_sync");
            int fileIdIndex = cursor.getColumnIndex("file_id");
            int fileNameIndex = cursor.getColumnIndex("file_name");
            int filePathIndex = cursor.getColumnIndex("file_path");
            int fileUrlIndex = cursor.getColumnIndex("file_url");
            int fileStatusIndex = cursor.getColumnIndex("file_status");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int fileUploaderIndex = cursor.getColumnIndex("file_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unReadIndex = cursor.getColumnIndex("unread");
            int unReadNumIndex = cursor.getColumnIndex("unread_num_2");
            int directionIndex = cursor.getColumnIndex("direction");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int fileSizeIndex = cursor.getColumnIndex("file_size");

            String stanzaId = cursor.getString(stanzaIdIndex);
            String from = cursor.getString(fromIndex);
            String to = cursor.getString(toIndex);
            String chatWithId = cursor.getString(chatWithIndex);
            String senderJid = cursor.getString(senderJidIndex);
            int isSyncInt = cursor.getInt(isSyncIndex);


            String fileId = cursor.getString(fileIdIndex);
            String fileName = cursor.getString(fileNameIndex);
            String filePath = cursor.getString(filePathIndex);
            String fileUrl = cursor.getString(fileUrlIndex);
            String fileStatus = cursor.getString(fileStatusIndex);
            int transferStatusInt = cursor.getInt(transferStatusIndex);
            String fileUploader = cursor.getString(fileUploaderIndex);

            int statusInt = cursor.getInt(statusIndex);
            int unReadInt = cursor.getInt(unReadIndex);
            // For a message without an unread-count row this column is NULL, which an SQLite
            // cursor's getInt reads as 0.
            int unReadNum = cursor.getInt(unReadNumIndex);
            int directionInt = cursor.getInt(directionIndex);
            int typeInt = cursor.getInt(typeIndex);
            long timestamp = cursor.getLong(timestampIndex);
            double progress = cursor.getDouble(progressIndex);
            long fileSize = cursor.getLong(fileSizeIndex);

            fileMessage = new FileMessage();
            // As in the overload above, the id is the row's msg_id, also for a lookup by stanza_id.
            fileMessage.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
            fileMessage.setStanzaId(stanzaId);
            fileMessage.setFrom(new GzbId(from));
            fileMessage.setTo(new GzbId(to));
            fileMessage.setChatWithId(new GzbId(chatWithId));
            fileMessage.setTimestamp(timestamp);
            fileMessage.setUnread(1 == unReadInt);
            // The unread count is set only by this overload and getFileMessageByFileId. The
            // direction-filtered overload leaves it at the FileMessage default.
            fileMessage.setUnReadNum(unReadNum);
            fileMessage.setDirection(BaseMessage.MessageDirection.fromInt(directionInt));
            fileMessage.setType(BaseMessage.MessageType.fromInt(typeInt));
            fileMessage.setStatus(BaseMessage.MessageStatus.fromInt(statusInt));
            fileMessage.setFileId(fileId);
            fileMessage.setFileName(fileName);
            fileMessage.setFileSize(fileSize);
            fileMessage.setFilePath(filePath);
            fileMessage.setFileUrl(fileUrl);
            fileMessage.setUploaderId(TextUtils.isEmpty(fileUploader) ? null : new GzbId(fileUploader));
            fileMessage.setFileStatus(FileMessage.FileStatus.fromString(fileStatus));
            fileMessage.setTransferStatus(TransferStatus.fromInt(transferStatusInt));
            fileMessage.setProgress(progress);
            fileMessage.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
            fileMessage.setIsSync(1 == isSyncInt);

            // Here three markers are tested. A chat_with containing "jevisitor" and none of the
            // others maps to PRIVATE in this method.
            if (TextUtils.isEmpty(chatWithId)) {
                fileMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWithId.contains("jeconference")) {
                    fileMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithId.contains("jepublic")) {
                    fileMessage.setConversationType(GzbConversationType.PUBLIC);
                } else  if (chatWithId.contains("jeapp")) {
                    fileMessage.setConversationType(GzbConversationType.WEB_APP);
                } else  {
                    fileMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }

        // The cursor is closed whether or not a message was built.
        CursorUtils.close(cursor);

        return fileMessage;
    }


    /**
     * Loads the single file message whose fileMessage.file_id equals fileId, with the unread
     * count. If two messages share the file id, the count check fails and null is returned.
     */
    public static FileMessage getFileMessageByFileId(String fileId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // file_id is not selected because the caller already supplies it. fileMessage.msg_id is
        // selected so the id comes from the file table side of the join.
        String sql = SQLiteQueryBuilder.select(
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
                "fileMessage.msg_id",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_url",
                "file_uploader",
                "transfer_status",
                "progress")
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                .join("fileMessage")
                .on("baseMessage.msg_id=fileMessage.msg_id")
                .where("fileMessage.file_id = ?").build();

        // The file id is passed as a bound argument, so it is compared as an exact value.
        Cursor cursor = db.rawQuery(sql, new String[]{fileId});

        FileMessage fileMessage = null;

        if (null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {

            int stanzaIdIndex = cursor.getColumnIndex("stanza_id");
            int fromIndex = cursor.getColumnIndex("msg_from");
            int toIndex = cursor.getColumnIndex("msg_to");
            int chatWithIndex = cursor.getColumnIndex("chat_with");
            int senderJidIndex = cursor.getColumnIndex("sender_jid");
            int isSyncIndex = cursor.getColumnIndex("is_sync");
            // A qualified column such as fileMessage.msg_id appears in the cursor under the plain
            // name msg_id, which is why it is looked up as "msg_id".
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int fileNameIndex = cursor.getColumnIndex("file_name");
            int filePathIndex = cursor.getColumnIndex("file_path");
            int fileUrlIndex = cursor.getColumnIndex("file_url");
            int fileStatusIndex = cursor.getColumnIndex("file_status");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int fileUploaderIndex = cursor.getColumnIndex("file_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unReadIndex = cursor.getColumnIndex("unread");
            int unReadNumIndex = cursor.getColumnIndex("unread_num_2");
            int directionIndex = cursor.getColumnIndex("direction");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int fileSizeIndex = cursor.getColumnIndex("file_size");

            String stanzaId = cursor.getString(stanzaIdIndex);
            String from = cursor.getString(fromIndex);
            String to = cursor.getString(toIndex);
            String chatWithId = cursor.getString(chatWithIndex);
            String senderJid = cursor.getString(senderJidIndex);
            int isSyncInt = cursor.getInt(isSyncIndex);
            String messageId = cursor.getString(msgIdIndex);


            String fileName = cursor.getString(fileNameIndex);
            String filePath = cursor.getString(filePathIndex);
            String fileUrl = cursor.getString(fileUrlIndex);
            String fileStatus = cursor.getString(fileStatusIndex);
            int transferStatusInt = cursor.getInt(transferStatusIndex);
            String fileUploader = cursor.getString(fileUploaderIndex);

            int statusInt = cursor.getInt(statusIndex);
            int unReadInt = cursor.getInt(unReadIndex);
            int unReadNum = cursor.getInt(unReadNumIndex);
            int directionInt = cursor.getInt(directionIndex);
            int typeInt = cursor.getInt(typeIndex);
            long timestamp = cursor.getLong(timestampIndex);
            double progress = cursor.getDouble(progressIndex);
            long fileSize = cursor.getLong(fileSizeIndex);

            fileMessage = new FileMessage();
            // The id comes from the row, and the stanza id is set separately from its own column.
            fileMessage.setId(messageId);
            fileMessage.setStanzaId(stanzaId);
            fileMessage.setFrom(new GzbId(from));
            fileMessage.setTo(new GzbId(to));
            fileMessage.setChatWithId(new GzbId(chatWithId));
            fileMessage.setTimestamp(timestamp);
            fileMessage.setUnread(1 == unReadInt);
            fileMessage.setUnReadNum(unReadNum);
            fileMessage.setDirection(BaseMessage.MessageDirection.fromInt(directionInt));
            fileMessage.setType(BaseMessage.MessageType.fromInt(typeInt));
            fileMessage.setStatus(BaseMessage.MessageStatus.fromInt(statusInt));
            // The file id is taken from the parameter and not from the cursor, since it is the
            // value the WHERE clause matched.
            fileMessage.setFileId(fileId);
            fileMessage.setFileName(fileName);
            fileMessage.setFileSize(fileSize);
            fileMessage.setFilePath(filePath);
            fileMessage.setFileUrl(fileUrl);
            fileMessage.setUploaderId(TextUtils.isEmpty(fileUploader) ? null : new GzbId(fileUploader));
            fileMessage.setFileStatus(FileMessage.FileStatus.fromString(fileStatus));
            fileMessage.setTransferStatus(TransferStatus.fromInt(transferStatusInt));
            fileMessage.setProgress(progress);
            fileMessage.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
            fileMessage.setIsSync(1 == isSyncInt);

            if (TextUtils.isEmpty(chatWithId)) {
                fileMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWithId.contains("jeconference")) {
                    fileMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithId.contains("jepublic")) {
                    fileMessage.setConversationType(GzbConversationType.PUBLIC);
                } else  if (chatWithId.contains("jeapp")) {
                    fileMessage.setConversationType(GzbConversationType.WEB_APP);
                } else  {
                    fileMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }

        CursorUtils.close(cursor);

        return fileMessage;
    }


    /**
     * Returns the file_id stored for msgId, or the empty string when no row or more than one row
     * exists. Callers cannot tell a missing row from a stored empty id.
     */
    public  static String getFileId(@NonNull String msgId){
        String fileId = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
       // Only fileMessage is read, so this works even when the baseMessage row is gone.
       Cursor cursor = db.rawQuery(SQLiteQueryBuilder.select(
                                "file_id"
            )
                   .from("fileMessage")
                   .where("fileMessage.msg_id = ?")
                   .build(),new String[]{msgId});

        // A NULL file_id read by getString gives null, so the result can be null as well as empty
        // or a real id.
        if(cursor != null && cursor.getCount() ==1 && cursor.moveToNext())
          fileId = cursor.getString(cursor.getColumnIndex("file_id"));

        CursorUtils.close(cursor);
        return fileId;

    }

    /**
     * Returns the stored file_path for msgId. The local named fileId holds the path, and the empty
     * string is returned unless exactly one row matches.
     */
    public static String getFilePath(@NonNull String msgId){
        String fileId = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(SQLiteQueryBuilder.select("file_path"
        )
                .from("fileMessage")
                .where("fileMessage.msg_id = ?")
                .build(),new String[]{msgId});

        if(cursor != null && cursor.getCount() ==1 && cursor.moveToNext())
            fileId = cursor.getString(cursor.getColumnIndex("file_path"));

        CursorUtils.close(cursor);
        return fileId;
    }

    /**
     * Reverse of getFileId: returns the msg_id of the single row with this file_id, or the empty
     * string when none or several rows share it.
     */
    public static String getMessageIdByFileId(@NonNull String fileId){
        String messageId = "";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(SQLiteQueryBuilder.select("msg_id"
        )
                .from("fileMessage")
                .where("fileMessage.file_id = ?")
                .build(),new String[]{fileId});

        // With several messages pointing at one file, this returns "" even though isFileIdExist
        // reports true for the same id.
        if(null != cursor && cursor.getCount() == 1 && cursor.moveToNext())
            messageId = cursor.getString(cursor.getColumnIndex("msg_id"));

        CursorUtils.close(cursor);
        return messageId;
    }

    /**
     * Lists every file message in one conversation, oldest first. The conversation key is built
     * from id and type by GzbIdUtils.generateUserJid and compared with baseMessage.chat_with.
     */
    public static List<FileMessage> getFileMessagesByParticipant(String id, GzbConversationType type) {
        List<FileMessage> list = new ArrayList<>();

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // stanza_id and sender_jid are not selected, so the messages built below have neither a
        // stanza id nor a sender id set.
        String sql = SQLiteQueryBuilder.select(
                "baseMessage.msg_id",
                "chat_with",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "msg_type",
                "is_sync",
                "file_id",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_url",
                "file_uploader",
                "transfer_status",
                "progress")
                .from("fileMessage")
                .join("baseMessage")
                .on("baseMessage.msg_id=fileMessage.msg_id")
                .where("baseMessage.chat_with = ?")
                .orderBy("baseMessage.timestamp").asc()
                .build();

        // The generated JID is bound as a parameter and matched exactly, so it has to be in the
        // same form as the stored chat_with.
        Cursor cursor = db.rawQuery(sql,
                new String[]{GzbIdUtils.generateUserJid(id, type)});

        if (null != cursor) {
            // Column indexes are looked up once before the loop, because they are the same for
            // every row.
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int fromIndex = cursor.getColumnIndex("msg_from");
            int toIndex = cursor.getColumnIndex("msg_to");
            int chatIdIndex = cursor.getColumnIndex("chat_with");
            int fileIdIndex = cursor.getColumnIndex("file_id");
            int fileNameIndex = cursor.getColumnIndex("file_name");
            int filePathIndex = cursor.getColumnIndex("file_path");
            int fileUrlIndex = cursor.getColumnIndex("file_url");
            int fileStatusIndex = cursor.getColumnIndex("file_status");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int fileUploaderIndex = cursor.getColumnIndex("file_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unReadIndex = cursor.getColumnIndex("unread");
            int directionIndex = cursor.getColumnIndex("direction");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int fileSizeIndex = cursor.getColumnIndex("file_size");
            int isSyncIndex = cursor.getColumnIndex("is_sync");

            // moveToNext from the initial position visits every row, and an empty result leaves
            // the list empty rather than null.
            while (cursor.moveToNext()) {
                String msgId = cursor.getString(msgIdIndex);
                String from = cursor.getString(fromIndex);
                String to = cursor.getString(toIndex);
                String chatWithId = cursor.getString(chatIdIndex);
                String fileId = cursor.getString(fileIdIndex);
                String fileName = cursor.getString(fileNameIndex);
                String filePath = cursor.getString(filePathIndex);
                String fileUrl = cursor.getString(fileUrlIndex);
                String fileStatus = cursor.getString(fileStatusIndex);
                int transferStatusInt = cursor.getInt(transferStatusIndex);
                String fileUploader = cursor.getString(fileUploaderIndex);
                int statusInt = cursor.getInt(statusIndex);
                int unReadInt = cursor.getInt(unReadIndex);
                int directionInt = cursor.getInt(directionIndex);
                int typeInt = cursor.getInt(typeIndex);
                long timestamp = cursor.getLong(timestampIndex);
                double progress = cursor.getDouble(progressIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                int isSyncInt = cursor.getInt(isSyncIndex);

                FileMessage fileMessage = new FileMessage();
                fileMessage.setId(msgId);
                fileMessage.setFrom(new GzbId(from));
                fileMessage.setTo(new GzbId(to));
                fileMessage.setChatWithId(new GzbId(chatWithId));
                fileMessage.setTimestamp(timestamp);
                // Only an unread value of 1 marks the message unread. Any other number, including
                // NULL read as 0, counts as read.
                fileMessage.setUnread(1 == unReadInt);
                fileMessage.setDirection(BaseMessage.MessageDirection.fromInt(directionInt));
                fileMessage.setType(BaseMessage.MessageType.fromInt(typeInt));
                fileMessage.setStatus(BaseMessage.MessageStatus.fromInt(statusInt));
                fileMessage.setFileId(fileId);
                fileMessage.setFileName(fileName);
                fileMessage.setFileSize(fileSize);
                fileMessage.setFilePath(filePath);
                fileMessage.setFileUrl(fileUrl);
                fileMessage.setUploaderId(TextUtils.isEmpty(fileUploader) ? null : new GzbId(fileUploader));
                fileMessage.setFileStatus(FileMessage.FileStatus.fromString(fileStatus));
                fileMessage.setTransferStatus(TransferStatus.fromInt(transferStatusInt));
                fileMessage.setProgress(progress);
                fileMessage.setIsSync(1 == isSyncInt);

                // Only a CHATROOM/PRIVATE split is made here. A chat_with containing "jepublic" or
                // "jeapp" ends up PRIVATE, unlike in getFileMessage.
                if (!TextUtils.isEmpty(chatWithId) && chatWithId.contains("jeconference")) {
                    fileMessage.setConversationType(GzbConversationType.CHATROOM);
                } else {
                    fileMessage.setConversationType(GzbConversationType.PRIVATE);
                }

                list.add(fileMessage);
            }
        }

        CursorUtils.close(cursor);

        return list;
    }

    /**
     * Returns one page of file messages in the given direction, newest first. offset counts rows
     * to skip and pageSize caps the page.
     */
    public static List<FileMessage> getFileMessagesByDirection(int direction, int offset, int pageSize) {
        List<FileMessage> list = new ArrayList<>();

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // direction is not selected because every row has the value given in the parameter. That
        // value is set directly on each message below.
        String sql = SQLiteQueryBuilder.select(
                "baseMessage.msg_id",
                "chat_with",
                "timestamp",
                "msg_from",
                "msg_to",
                "status",
                "unread",
                "msg_type",
                "is_sync",
                "file_id",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_url",
                "file_uploader",
                "transfer_status",
                "progress")
                .from("fileMessage")
                .join("baseMessage")
                .on("baseMessage.msg_id=fileMessage.msg_id")
                .where("baseMessage.direction=" + direction)
                .orderBy("baseMessage.timestamp").desc()
                .limit(pageSize).offset(offset)
                .build();

        // The direction is already in the SQL text, so there are no bound arguments.
        Cursor cursor = db.rawQuery(sql,null);

        if (null != cursor) {
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int fromIndex = cursor.getColumnIndex("msg_from");
            int toIndex = cursor.getColumnIndex("msg_to");
            int chatIdIndex = cursor.getColumnIndex("chat_with");
            int fileIdIndex = cursor.getColumnIndex("file_id");
            int fileNameIndex = cursor.getColumnIndex("file_name");
            int filePathIndex = cursor.getColumnIndex("file_path");
            int fileUrlIndex = cursor.getColumnIndex("file_url");
            int fileStatusIndex = cursor.getColumnIndex("file_status");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int fileUploaderIndex = cursor.getColumnIndex("file_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unReadIndex = cursor.getColumnIndex("unread");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int fileSizeIndex = cursor.getColumnIndex("file_size");
            int isSyncIndex = cursor.getColumnIndex("is_sync");

            // Each row becomes one message, appended in the cursor's newest-first order.
            while (cursor.moveToNext()) {
                String msgId = cursor.getString(msgIdIndex);
                String from = cursor.getString(fromIndex);
                String to = cursor.getString(toIndex);
                String chatWithId = cursor.getString(chatIdIndex);
                String fileId = cursor.getString(fileIdIndex);
                String fileName = cursor.getString(fileNameIndex);
                String filePath = cursor.getString(filePathIndex);
                String fileUrl = cursor.getString(fileUrlIndex);
                String fileStatus = cursor.getString(fileStatusIndex);
                int transferStatusInt = cursor.getInt(transferStatusIndex);
                String fileUploader = cursor.getString(fileUploaderIndex);
                int statusInt = cursor.getInt(statusIndex);
                int unReadInt = cursor.getInt(unReadIndex);
                int typeInt = cursor.getInt(typeIndex);
                long timestamp = cursor.getLong(timestampIndex);
                double progress = cursor.getDouble(progressIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                int isSyncInt = cursor.getInt(isSyncIndex);

                FileMessage fileMessage = new FileMessage();
                fileMessage.setId(msgId);
                fileMessage.setFrom(new GzbId(from));
                fileMessage.setTo(new GzbId(to));
                fileMessage.setChatWithId(new GzbId(chatWithId));
                fileMessage.setTimestamp(timestamp);
                fileMessage.setUnread(1 == unReadInt);
                // The direction comes from the method argument and not from the row; this is
                // correct because the WHERE clause selected only rows with that value.
                fileMessage.setDirection(BaseMessage.MessageDirection.fromInt(direction));
                fileMessage.setType(BaseMessage.MessageType.fromInt(typeInt));
                fileMessage.setStatus(BaseMessage.MessageStatus.fromInt(statusInt));
                fileMessage.setFileId(fileId);
                fileMessage.setFileName(fileName);
                fileMessage.setFileSize(fileSize);
                fileMessage.setFilePath(filePath);
                fileMessage.setFileUrl(fileUrl);
                fileMessage.setUploaderId(TextUtils.isEmpty(fileUploader) ? null : new GzbId(fileUploader));
                fileMessage.setFileStatus(FileMessage.FileStatus.fromString(fileStatus));
                fileMessage.setTransferStatus(TransferStatus.fromInt(transferStatusInt));
                fileMessage.setProgress(progress);
                fileMessage.setIsSync(1 == isSyncInt);

                // As in getFileMessagesByParticipant, only the conference marker is tested, and
                // everything else is PRIVATE.
                if (!TextUtils.isEmpty(chatWithId) && chatWithId.contains("jeconference")) {
                    fileMessage.setConversationType(GzbConversationType.CHATROOM);
                } else {
                    fileMessage.setConversationType(GzbConversationType.PRIVATE);
                }

                list.add(fileMessage);
            }
        }

        // An empty page still reaches this close, and the empty list is returned.
        CursorUtils.close(cursor);

        return list;
    }

    /**
     * Deletes the row whose msg_id equals the given id. baseMessage rows and observers are
     * left untouched.
     */
    public static void deleteFileMessageById(String messageId) {
        // Uses the shared writable database. execSQL returns nothing, so callers cannot learn
        // whether a row was deleted.
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // Exact match on the message id, passed as a bound argument
        db.execSQL(SQLiteQueryBuilder.delete()
                .from("fileMessage")
                .where("msg_id = ?").build(), new Object[]{messageId});
    }

    /**
     * Builds a change URI under BaseMessageTable.CONTENT_URI from the message type name, with the
     * update method, message id, from and to JIDs and status as query parameters, and notifies
     * observers of it. Nothing is written to the database.
     */
    private static void updateFileContentUrl(Context context, BaseMessage message) {
        Uri.Builder builder = BaseMessageTable.CONTENT_URI.buildUpon();
        builder.appendPath(message.getType().getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", message.getId())
                .appendQueryParameter("from", GzbJid.getJid(message.getFrom()))
                .appendQueryParameter("to", GzbJid.getJid(message.getTo()))
                .appendQueryParameter("message_status", String.valueOf(message.getStatus().getValue()));

        // A null observer argument means every registered observer of a matching URI is notified.
        context.getContentResolver().notifyChange(builder.build(), null);
    }

    /**
     * Writes a new file name and path for msgId, then notifies observers of the FILE type with the
     * message id. Both columns are overwritten, so passing null for one clears it.
     */
    public static void updateFileName(Context context, String msgId ,String fileName,String filePath){

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("file_name",fileName);
        values.put("file_path",filePath);
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        // The update runs before notifyChange, so an observer that re-reads the row on
        // notification sees the new values. Zero matched rows still produce a notification.
        db.update("fileMessage",values,whereClause,whereArgs);


        // This and the other update notifications use FileMessageTable.CONTENT_URI with the FILE
        // type path, and carry only the message id, not the changed values.
        Uri.Builder builder = FileMessageTable.CONTENT_URI.buildUpon();
        builder.appendPath(BaseMessage.MessageType.FILE.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", msgId);

        context.getContentResolver().notifyChange(builder.build(), null);
    }


    /**
     * Sets only transfer_status for msgId and notifies. progress keeps its stored value.
     */
    public static void updateFileTrasfer(Context context, String msgId ,int trasferStatus){

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("transfer_status", trasferStatus);
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        db.update("fileMessage",values,whereClause,whereArgs);


        Uri.Builder builder = FileMessageTable.CONTENT_URI.buildUpon();
        builder.appendPath(BaseMessage.MessageType.FILE.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", msgId);

        context.getContentResolver().notifyChange(builder.build(), null);
    }


    /**
     * Sets progress and transfer_status together in one update, then sends the same notification
     * as the single-column overload.
     */
    public static void updateFileTrasfer(Context context, String msgId ,double progress,int trasferStatus){

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("transfer_status", trasferStatus);
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        // Writing both columns in one statement means an observer never reads a new status with an
        // old progress for this call.
        db.update("fileMessage",values,whereClause,whereArgs);


        Uri.Builder builder = FileMessageTable.CONTENT_URI.buildUpon();
        builder.appendPath(BaseMessage.MessageType.FILE.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", msgId);


        context.getContentResolver().notifyChange(builder.build(), null);
    }


    /**
     * Sets file_id for msgId without any notification, so observers are not told about this
     * change.
     */
    public static void updateFileId(String msgId , String fileId){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        // After this, getMessageIdByFileId and isFileIdExist find the message under the new file
        // id.
        db.update("fileMessage",values,whereClause,whereArgs);
    }


    /**
     * Sets file_url for msgId, also without a notification.
     */
    public static void updateFileUrl(String msgId , String fileUrl){
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_url", fileUrl);
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        db.update("fileMessage",values,whereClause,whereArgs);
    }

    /**
     * 将文件消息的传输状态更新为失败
     */
    public static boolean updateTrasferStatus(String msgId){
        // Sets the single row's transfer_status to TransferStatus.ERROR. The method returns true
        // whether or not a row matched.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("transfer_status",TransferStatus.ERROR.getValue());
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{msgId};
        db.update("fileMessage",values,whereClause,whereArgs);
        return true;
    }


    /**
     * 将指定方向和传输状态的文件消息修改为失败状态
     */
    public static void updateTrasferStatus(int direction ,int trasferStatus){
        // Finds every file message in the given direction and transfer status, then sets each one
        // to ERROR with its own update. Both ints are written into the SQL text as numbers.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Both msg_id columns are selected. The join makes them equal, so whichever one
        // getColumnIndex("msg_id") returns gives the same value.
        Cursor cursor = db.rawQuery(SQLiteQueryBuilder
                .select("baseMessage.msg_id",
                        "fileMessage.msg_id")
                .from("fileMessage")
                .join("baseMessage")
                .on("baseMessage.msg_id = fileMessage.msg_id")
                .where("baseMessage.direction = " + direction + " and " +
                        "fileMessage.transfer_status = " + trasferStatus)
                .build(), null);


        if (null != cursor) {
            // The rows are updated while the query cursor is still open on the same database. Each
            // update is keyed by msg_id and touches only the row just read.
            while (cursor.moveToNext()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                ContentValues values = new ContentValues();
                values.put("transfer_status",TransferStatus.ERROR.getValue());
                String whereClause = "msg_id = ?";
                String[] whereArgs = new String[]{msgId};
                // Example: direction 1 and status PROGRESS with three matching rows give three
                // separate updates, each setting one row to ERROR.
                db.update("fileMessage",values,whereClause,whereArgs);
            }
        }
        // The cursor is closed after the loop, and no notification is sent for any of the changed
        // rows.
        CursorUtils.close(cursor);

    }



    /**
     * Copies file_id, progress, transfer_status and file_url from message into its row and
     * notifies observers. file_name, file_path, file_size, file_status and uploader are left as
     * stored.
     */
    public static void updateFileMessage(Context context, FileMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("file_id", message.getFileId());
        values.put("progress", message.getProgress());
        // getTransferStatus() must not be null here; unlike insertFileMessage, this method does
        // not catch exceptions.
        values.put("transfer_status", message.getTransferStatus().getValue());
        values.put("file_url", message.getFileUrl());
        String whereClause = "msg_id = ?";
        String[] whereArgs = new String[]{message.getId()};
        // The row is chosen by message.getId(), so the message must carry its msg_id and not only
        // a stanza id.
        db.update("fileMessage", values, whereClause, whereArgs);

        Uri.Builder builder = FileMessageTable.CONTENT_URI.buildUpon();
        builder.appendPath(BaseMessage.MessageType.FILE.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", message.getId());

        context.getContentResolver().notifyChange(builder.build(), null);
    }



    /**
     * Returns true when at least one fileMessage row has this file_id. An empty or null id returns
     * false without querying.
     */
    public static boolean isFileIdExist(String fileId) {
        boolean result = false;

        if (!TextUtils.isEmpty(fileId)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();

            Cursor fileCursor = db.rawQuery(SQLiteQueryBuilder
                    .select("msg_id")
                    .from("fileMessage")
                    .where("file_id = ?")
                    .build(), new String[]{fileId});

            // Any number of matching rows, one or more, gives true. This differs from the
            // single-row readers, which treat two rows as not found.
            if (null != fileCursor && fileCursor.moveToNext()) {
                result = true;
            }

            CursorUtils.close(fileCursor);
        }

        return result;
    }


    /**
     * Returns true when the row for msgId has transfer_status equal to TransferStatus.PROGRESS. An
     * empty or null id returns false without a query.
     */
    public static boolean isTransferProgress(String msgId){
        boolean result = false;

        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();

            // The status value is written into the SQL as a quoted literal next to the bound
            // msg_id, and SQLite compares it according to the column's type affinity.
            Cursor fileCursor = db.rawQuery(SQLiteQueryBuilder
                    .select("file_id")
                    .from("fileMessage")
                    .where("msg_id = ?")
                    .and("transfer_status = '" + TransferStatus.PROGRESS.getValue() +"'")
                    .build(), new String[]{msgId});

            if (null != fileCursor && fileCursor.moveToNext()) {
                result = true;
            }

            CursorUtils.close(fileCursor);
        }

        return result;
    }

    /**
     * 按文件名搜索文件消息
     */
    public static List<FileMessage> search(String search, int offset, int limit) {

        // Results are appended in cursor order, and no ORDER BY is given, so that order is
        // whatever SQLite produces.
        List<FileMessage> messages = new LinkedList<>();
        // The LIMIT clause is appended to the WHERE text. In SQLite's "LIMIT a,b" form the first
        // number is the offset, so offset 0 and limit 20 return the first 20 matching rows.
        String sql = SQLiteQueryBuilder.select("msg_id")
                .from("fileMessage")
                .where("file_name LIKE ? ESCAPE 'M' LIMIT " + offset + "," + limit).build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // The pattern is wrapped in % on both sides, so the file name only has to contain the term
        // somewhere. With ESCAPE 'M', an M in the pattern makes the next character literal, so the
        // leading "%M" puts a literal % or the first letter of the search ahead of the rest. For
        // "abc" the pattern is "%Mabc%", which matches names containing "abc". Every later M, %
        // or _ of the search is escaped too, so it matches itself.
        Cursor cursor = db.rawQuery(sql, new String[]{"%M" + search.replaceAll("(?!^)[M%_]", "M$0") + "%"});

        if (cursor != null) {

            // The getCount() check avoids moveToFirst on an empty result, which returns an empty
            // list.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The column index is looked up again on every pass. It is the same each time,
                    // since the cursor has a single column.
                    int msgIdIndex = cursor.getColumnIndex("msg_id");
                    String msgId = cursor.getString(msgIdIndex);
                    // Each hit loads its full message with a separate query, so n hits cost n more
                    // queries. If that lookup does not find exactly one row, null is added to the
                    // list at that position.
                    FileMessage message = FileMessageHelper.getFileMessage(msgId);
                    messages.add(message);
                    cursor.moveToNext();
                }
            }
        }

        CursorUtils.close(cursor);

        // The list has one entry per matching fileMessage row, which may include the null entries
        // described above.
        return messages;
    }


}
