/*
 * Stores and reads the image details of chat messages in the imageMessage table, keyed by msg_id,
 * and pairs them with the shared baseMessage row when loading. insertImageMessage writes the image
 * fields when a message is saved. The update methods later rewrite chosen columns of the row found
 * by msg_id, such as progress, transfer status, width and height, url or digest. The two readers
 * inner-join baseMessage with imageMessage and build ImageMessage objects from each row, so a
 * message is returned only once both rows exist. Every method opens the database through
 * DBHelper.getWritableDatabase on each call and keeps no state of its own.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Only static methods; nothing is stored on an instance.
 */
public class ImageMessageHelper {

    /**
     * Writes one row from the message's image fields. Progress and transfer status are not set, so
     * a new row takes the table defaults: transfer_status 0 and progress null. Because msg_id is
     * unique with ON CONFLICT REPLACE, inserting again for the same id replaces the whole earlier
     * row and resets those two columns as well. Any exception is caught and printed, and true is
     * returned on every path.
     */
    public static boolean insertImageMessage(ImageMessage imageMessage) {
        try {
            SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ImageMessageTable.MSG_ID, imageMessage.getId());
            cv.put(ImageMessageTable.IMAGE_ID, imageMessage.getImageId());
            cv.put(ImageMessageTable.IMAGE_NAME, imageMessage.getName());
            cv.put(ImageMessageTable.IMAGE_PATH, imageMessage.getFilePath());
            cv.put(ImageMessageTable.IMAGE_SIZE, imageMessage.getFileSize());
            cv.put(ImageMessageTable.IMAGE_URL, imageMessage.getImageUrl());
            cv.put(ImageMessageTable.IMAGE_WIDTH, imageMessage.getWidth());
            cv.put(ImageMessageTable.IMAGE_HEIGHT, imageMessage.getHeight());
            // Stored as 1 or 0. The readers turn 1 back into true and any other value into false.
            cv.put(ImageMessageTable.IS_HIGQUALITY, imageMessage.isHighQuality() ? 1 : 0);
            cv.put(ImageMessageTable.DIGEST, imageMessage.getDigest());
            sqLiteDatabase.insert(ImageMessageTable.TABLE_NAME, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Looks a message up by either its msg_id or its stanza_id. Returns a fully built
     * ImageMessage, or null when no row matches or more than one row matches.
     */
    public static ImageMessage getImageMessage(String id) {
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ImageMessage imageMessage = null;
        // The left outer join keeps messages that have no unread-count row. The inner join with
        // imageMessage drops messages that have no image row, so the id of a message without an
        // image row yields null.
        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilder.select(
                "chat_with",
                "baseMessage.msg_id",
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
                ImageMessageTable.IMAGE_ID,
                ImageMessageTable.IMAGE_NAME,
                ImageMessageTable.IMAGE_PATH,
                ImageMessageTable.IMAGE_SIZE,
                ImageMessageTable.IMAGE_WIDTH,
                ImageMessageTable.IMAGE_HEIGHT,
                ImageMessageTable.IS_HIGQUALITY,
                ImageMessageTable.PROGRESS,
                ImageMessageTable.TRANSFER_STATUS,
                ImageMessageTable.IMAGE_URL,
                ImageMessageTable.DIGEST
        ).from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                .join(ImageMessageTable.TABLE_NAME)
                .on("baseMessage.msg_id=" + ImageMessageTable.TABLE_NAME + "." + ImageMessageTable.MSG_ID)
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?");
        // The same id is bound to both placeholders, so it can match either column.
        Cursor cursor = sqLiteDatabase.rawQuery(queryBuilder.build(), new String[]{id, id});
        // Exactly one row is required. For example, if the id equals one message's msg_id and
        // another message's stanza_id, two rows come back and null is returned.
        if (cursor.getCount() == 1) {
            if (cursor.moveToNext()) {
                String stanza_id = cursor.getString(cursor.getColumnIndex("stanza_id"));
                // Only baseMessage.msg_id is in the select list, so this name resolves to that one
                // column.
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                String chat_with = cursor.getString(cursor.getColumnIndex("chat_with"));
                String msg_from = cursor.getString(cursor.getColumnIndex("msg_from"));
                String msg_to = cursor.getString(cursor.getColumnIndex("msg_to"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                int unread = cursor.getInt(cursor.getColumnIndex("unread"));
                int unreadNum = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
                int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));
                int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
                String imageId = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_ID));
                String imageName = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_NAME));
                long imageSize = cursor.getLong(cursor.getColumnIndex(ImageMessageTable.IMAGE_SIZE));
                String imagePath = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_PATH));
                String imageUrl = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_URL));
                int width = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IMAGE_WIDTH));
                int height = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IMAGE_HEIGHT));
                int isHighQuality = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IS_HIGQUALITY));
                double process = cursor.getDouble(cursor.getColumnIndex(ImageMessageTable.PROGRESS));
                int transferStatus = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.TRANSFER_STATUS));
                String digest = cursor.getString(cursor.getColumnIndex(ImageMessageTable.DIGEST));

                imageMessage = new ImageMessage();
                imageMessage.setFrom(new GzbId(msg_from));
                imageMessage.setTo(new GzbId(msg_to));
                imageMessage.setTimestamp(timestamp);
                // The id is read from the row, so a lookup by stanza_id still yields the message
                // id.
                imageMessage.setId(msgId);
                imageMessage.setStanzaId(stanza_id);
                // Only the value 1 counts as unread.
                imageMessage.setUnread(unread == 1);
                imageMessage.setUnReadNum(unreadNum);
                imageMessage.setDirection(BaseMessage.MessageDirection.fromInt(direction));
                imageMessage.setType(BaseMessage.MessageType.fromInt(type));
                imageMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
                imageMessage.setChatWithId(new GzbId(chat_with));
                imageMessage.setName(imageName);
                imageMessage.setImageId(imageId);
                imageMessage.setFilePath(imagePath);
                imageMessage.setWidth(width);
                imageMessage.setHeight(height);
                imageMessage.setFileSize(imageSize);
                imageMessage.setHighQuality(isHighQuality == 1 ? true : false);
                // TransferStatus.fromInt maps the stored integer. A row that has never been
                // updated holds the default 0.
                imageMessage.setTransferStatus(TransferStatus.fromInt(transferStatus));
                imageMessage.setProgress(process);
                // An empty or null sender_jid leaves the sender as null rather than building an id
                // from it.
                imageMessage.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
                imageMessage.setIsSync(isSync == 1);
                imageMessage.setDigest(digest);

                // The conversation type comes from markers inside chat_with, tested in this order.
                // For example, a chat_with containing "jeconference" gives CHATROOM even if it
                // also contains "jepublic". Empty values and values with no marker fall back to
                // PRIVATE.
                if (TextUtils.isEmpty(chat_with)) {
                    imageMessage.setConversationType(GzbConversationType.PRIVATE);
                } else if (chat_with.contains("jeconference")) {
                    imageMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chat_with.contains("jepublic")) {
                    imageMessage.setConversationType(GzbConversationType.PUBLIC);
                } else if (chat_with.contains("jeapp")) {
                    imageMessage.setConversationType(GzbConversationType.WEB_APP);
                } else if (chat_with.contains("jevisitor")) {//访客
                    imageMessage.setConversationType(GzbConversationType.VISITOR);
                } else {
                    imageMessage.setConversationType(GzbConversationType.PRIVATE);
                }
                // The stored url has its domain rewritten through the client's server address
                // before it is set. An empty url is not set on the object at all.
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageMessage.setImageUrl(GzbIMClient.mServerAddr.replaceUrlDomain(imageUrl));
                }
            }
        }
        // Reached on every path, including when the row count is not 1, so the cursor is always
        // released.
        CursorUtils.closeCursor(cursor);
        return imageMessage;
    }

    /**
     * Loads every image message whose baseMessage.chat_with equals the jid built from chatWith and
     * conversationType, sorted by timestamp. order is pasted into the SQL text as given, so it
     * must be a valid sort direction such as ASC or DESC. Returns an empty list when nothing
     * matches.
     */
    public static List<ImageMessage> getImagesByChatWith(String chatWith, GzbConversationType conversationType, String order) {
        List<ImageMessage> imageMessageList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        // Unlike getImageMessage, this query has no join with baseMessage_unread_num and selects
        // no stanza_id. Objects built here therefore never have their unread count or stanza id
        // set.
        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilder.select(
                "chat_with",
                "baseMessage.msg_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "msg_type",
                "sender_jid",
                "is_sync",
                ImageMessageTable.TABLE_NAME + "." + ImageMessageTable.MSG_ID,
                ImageMessageTable.IMAGE_ID,
                ImageMessageTable.IMAGE_NAME,
                ImageMessageTable.IMAGE_PATH,
                ImageMessageTable.IMAGE_SIZE,
                ImageMessageTable.IMAGE_WIDTH,
                ImageMessageTable.IMAGE_HEIGHT,
                ImageMessageTable.IS_HIGQUALITY,
                ImageMessageTable.PROGRESS,
                ImageMessageTable.TRANSFER_STATUS,
                ImageMessageTable.IMAGE_URL,
                ImageMessageTable.DIGEST
        ).from("baseMessage")
                .join(ImageMessageTable.TABLE_NAME)
                .on("baseMessage.msg_id=" + ImageMessageTable.TABLE_NAME + "." + ImageMessageTable.MSG_ID)
                .where("baseMessage.chat_with = ?" + " ORDER BY "
                        + "baseMessage.timestamp" + " " + order);
        // The where text already carries the ORDER BY clause, so only the chat_with value is
        // bound.
        Cursor cursor = sqLiteDatabase.rawQuery(queryBuilder.build(),
                new String[]{GzbIdUtils.generateUserJid(chatWith, conversationType)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String msg_from = cursor.getString(cursor.getColumnIndex("msg_from"));
                String msg_to = cursor.getString(cursor.getColumnIndex("msg_to"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                int unread = cursor.getInt(cursor.getColumnIndex("unread"));
                int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));
                int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
                // Both baseMessage.msg_id and imageMessage.msg_id are selected and both are named
                // msg_id. The join makes them equal, so whichever column this index finds gives
                // the same value.
                String id = cursor.getString(cursor.getColumnIndex("msg_id"));
                String imageId = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_ID));
                String imageName = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_NAME));
                long imageSize = cursor.getLong(cursor.getColumnIndex(ImageMessageTable.IMAGE_SIZE));
                int width = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IMAGE_WIDTH));
                int height = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IMAGE_HEIGHT));
                String imagePath = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_PATH));
                String imageUrl = cursor.getString(cursor.getColumnIndex(ImageMessageTable.IMAGE_URL));
                int isHighQuality = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.IS_HIGQUALITY));
                double process = cursor.getDouble(cursor.getColumnIndex(ImageMessageTable.PROGRESS));
                int transferStatus = cursor.getInt(cursor.getColumnIndex(ImageMessageTable.TRANSFER_STATUS));
                String digest = cursor.getString(cursor.getColumnIndex(ImageMessageTable.DIGEST));

                ImageMessage imageMessage = new ImageMessage();
                imageMessage.setFrom(new GzbId(msg_from));
                imageMessage.setTo(new GzbId(msg_to));
                imageMessage.setTimestamp(timestamp);
                imageMessage.setId(id);
                imageMessage.setUnread(unread == 1);
                imageMessage.setDirection(BaseMessage.MessageDirection.fromInt(direction));
                imageMessage.setType(BaseMessage.MessageType.fromInt(type));
                imageMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
                // The chat partner id is rebuilt from the caller's arguments rather than read from
                // the row, since every returned row already matched that jid.
                imageMessage.setChatWithId(new GzbId(chatWith, conversationType));
                imageMessage.setName(imageName);
                imageMessage.setImageId(imageId);
                imageMessage.setFilePath(imagePath);
                imageMessage.setFileSize(imageSize);
                imageMessage.setWidth(width);
                imageMessage.setHeight(height);
                imageMessage.setHighQuality(isHighQuality == 1 ? true : false);
                imageMessage.setTransferStatus(TransferStatus.fromInt(transferStatus));
                imageMessage.setProgress(process);
                imageMessage.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
                imageMessage.setIsSync(isSync == 1);
                imageMessage.setDigest(digest);
                // Same domain rewrite as in getImageMessage.
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageMessage.setImageUrl(GzbIMClient.mServerAddr.replaceUrlDomain(imageUrl));
                }
                imageMessageList.add(imageMessage);
            }
        }
        CursorUtils.closeCursor(cursor);
        return imageMessageList;
    }

    /**
     * Sets progress and transfer status on the row with this msg_id. When no such row exists,
     * nothing changes and no error is raised.
     */
    public static void updateImageTransfer(String msgId, double process, int transferStatus) {
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageMessageTable.PROGRESS, process);
        cv.put(ImageMessageTable.TRANSFER_STATUS, transferStatus);
        sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * Overwrites only the stored width and height; all other columns keep their values.
     */
    public static void updateImageOptions(String msgId, int width, int heigth) {
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageMessageTable.IMAGE_WIDTH, width);
        cv.put(ImageMessageTable.IMAGE_HEIGHT, heigth);
        sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * Rewrites the image id, progress, transfer status and url from the message. Its transfer
     * status must be non-null, because its value is read directly. A null or empty digest is
     * skipped, so a digest stored earlier is not cleared.
     */
    public static void updateImageMessage(ImageMessage imageMessage) {
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageMessageTable.IMAGE_ID, imageMessage.getImageId());
        cv.put(ImageMessageTable.PROGRESS, imageMessage.getProgress());
        cv.put(ImageMessageTable.TRANSFER_STATUS, imageMessage.getTransferStatus().getValue());
        cv.put(ImageMessageTable.IMAGE_URL, imageMessage.getImageUrl());
        if (!TextUtils.isEmpty(imageMessage.getDigest())) {
            cv.put(ImageMessageTable.DIGEST, imageMessage.getDigest());
        }
        sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{imageMessage.getId()});
    }

    /**
     * Stores the url exactly as given. The domain rewrite happens only when messages are read
     * back.
     */
    public static void updateImageUrl(String msgId, String imageUrl){
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageMessageTable.IMAGE_URL, imageUrl);
        sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * Marks the row's transfer as ERROR and leaves progress as it was. Returns true whether or not
     * a row matched.
     */
    public static boolean updateTrasferStatus(String msgId) {
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageMessageTable.TRANSFER_STATUS, TransferStatus.ERROR.getValue());
        sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{msgId});
        return true;
    }

    /**
     * Deletes only the row whose msg_id equals msgId.
     */
    public static void deleteImageMessageById(String msgId) {
        // Only the imageMessage row is removed; the matching baseMessage row stays in place.
        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.delete()
                .from(ImageMessageTable.TABLE_NAME)
                .where(ImageMessageTable.MSG_ID + " = ?")
                .build();
        sqLiteDatabase.execSQL(sql, new Object[]{msgId});
    }

    /**
     * Reports whether any stored image row already carries this image id. A null or empty id
     * returns false without running a query.
     */
    public static boolean isImageIdExist(String imageId) {
        boolean isExist = false;
        if (!TextUtils.isEmpty(imageId)) {
            SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(SQLiteQueryBuilder.select(ImageMessageTable.IMAGE_ID)
                            .from(ImageMessageTable.TABLE_NAME)
                            .where(ImageMessageTable.IMAGE_ID + " = ?")
                            .build(),
                    new String[]{imageId});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    isExist = true;
                }
            }
            CursorUtils.closeCursor(cursor);
        }
        return isExist;
    }


    /**
     * True only when the row with this msg_id has transfer_status equal to the value of PROGRESS.
     * The status is bound as text, and the column's integer affinity lets SQLite compare it as a
     * number. An empty msgId returns false without a query.
     */
    public static boolean isTransferProgress(String msgId){
        boolean isTransferProgress = false;
        if(!TextUtils.isEmpty(msgId)){
            SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(SQLiteQueryBuilder.select(ImageMessageTable.IMAGE_ID)
                    .from(ImageMessageTable.TABLE_NAME)
                    .where(ImageMessageTable.MSG_ID + " = ?")
                    .and(ImageMessageTable.TRANSFER_STATUS + " = ?")
                    .build(), new String[]{msgId, String.valueOf(TransferStatus.PROGRESS.getValue())});
            if(cursor != null){
                if(cursor.moveToNext()){
                    isTransferProgress = true;
                }
            }

            CursorUtils.closeCursor(cursor);
        }
        return isTransferProgress;
    }

    /**
     * Writes the digest only when it is non-empty, so passing null or an empty string never clears
     * a stored digest.
     */
    public static void updateImageDigest(String msgId, String digest){
        if(!TextUtils.isEmpty(digest)){
            SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ImageMessageTable.DIGEST, digest);
            sqLiteDatabase.update(ImageMessageTable.TABLE_NAME, cv, ImageMessageTable.MSG_ID + " = ?", new String[]{msgId});
        }
    }
}
