/*
 * Stores the attachment side of video chat messages in the videoMessage table, and rebuilds
 * VideoMessage objects by joining those rows with baseMessage on msg_id; some lookups also
 * left-join baseMessage_unread_num for an unread count. Every method is static and gets its
 * connection from DBHelper.getWritableDatabase(), for reads as well as writes, and closes each
 * cursor after reading it. The inserts write one row per message id, and the updaters then change
 * columns of that row, selected by msg_id. Several updaters follow the write with a
 * ContentResolver change notification on a Uri carrying the message id, so observers can reload
 * the message. Lookups that expect one row yield null or an empty string unless exactly one row
 * matches, while the list methods return every match.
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
import com.syvitec.sdk.chatmessage.BaseMessage.MessageDirection;
import com.syvitec.sdk.chatmessage.BaseMessage.MessageStatus;
import com.syvitec.sdk.chatmessage.BaseMessage.MessageType;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VideoMessage.VideoStatus;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds no state besides the logging tag, so the static methods do not depend on one another's
 * call order; the only link between them is the data they read and write in the videoMessage and
 * baseMessage tables.
 */
public class VideoMessageHelper {

    /**
     * Tag passed to Logger.d by the transfer-status updaters further down.
     */
    private static final String TAG = "FileMessageHelper";

    /**
     * Copies every attachment field of the message into one new videoMessage row keyed by the
     * message id. Enum-like fields are stored through getValue(), and the uploader is stored as
     * the JID string from GzbJid.getJid. Any exception thrown while filling the values or
     * inserting is caught and printed, so the method returns true on every path.
     */
    public static boolean insertVideoMessage(VideoMessage message) {
        // Obtained before the try block, so a failure to open the database is not caught here and
        // reaches the caller.
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // msg_id is the key every loader joins on (baseMessage.msg_id = videoMessage.msg_id)
            // and every updater filters on. It has to equal the id of the message's baseMessage
            // row for the joined lookups to find this row.
            values.put("msg_id", message.getId());
            values.put("video_id", message.getVideoId());
            values.put("video_name", message.getVideoName());
            values.put("video_path", message.getVideoPath());
            values.put("video_size", message.getVideoSize());
            values.put("video_url", message.getVideoUrl());
            // video_status and thumbnail_status are read back with getString and
            // VideoStatus.fromString, while the two transfer columns are read with getInt and
            // TransferStatus.fromInt. The stored values therefore have to stay convertible by
            // those methods.
            values.put("video_status", message.getVideoStatus().getValue());
            values.put("video_digest", message.getVideoDigest());
            values.put("video_length", message.getVideoLength());
            values.put("thumbnail_id", message.getThumbnailId());

            values.put("thumbnail_name", message.getThumbnailName());
            values.put("thumbnail_path", message.getThumbnailPath());
            values.put("thumbnail_size", message.getThumbnailSize());
            values.put("thumbnail_url", message.getThumbnailUrl());
            values.put("thumbnail_status", message.getThumbnailStatus().getValue());
            // The loaders turn a null or empty uploader column back into a null uploader id and
            // wrap any other value in a new GzbId.
            values.put("video_uploader", GzbJid.getJid(message.getUploaderId()));
            values.put("transfer_status", message.getVideoTransferStatus().getValue());
            values.put("thumbnail_transfer_status", message.getThumbnailTransferStatus().getValue());
            values.put("thumbnail_width", message.getThumbnailWidth());
            values.put("thumbnail_height", message.getThumbnailHeight());
            // Stored as given and read back with getDouble, so fractional progress values survive
            // the round trip.
            values.put("progress", message.getProgress());
            database.insert("videoMessage", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes exactly the same columns as insertVideoMessage and handles exceptions the same way,
     * only without a return value. A column added to one should be added to the other, so rows
     * look the same whichever insert wrote them.
     */
    public static void insertVideoMessageWithoutResult(VideoMessage message) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("msg_id", message.getId());
            values.put("video_id", message.getVideoId());
            values.put("video_name", message.getVideoName());
            values.put("video_path", message.getVideoPath());
            values.put("video_size", message.getVideoSize());
            values.put("video_url", message.getVideoUrl());
            values.put("video_status", message.getVideoStatus().getValue());
            values.put("video_digest", message.getVideoDigest());
            values.put("video_length", message.getVideoLength());
            values.put("thumbnail_id", message.getThumbnailId());

            values.put("thumbnail_name", message.getThumbnailName());
            values.put("thumbnail_path", message.getThumbnailPath());
            values.put("thumbnail_size", message.getThumbnailSize());
            values.put("thumbnail_url", message.getThumbnailUrl());
            values.put("thumbnail_status", message.getThumbnailStatus().getValue());
            values.put("video_uploader", GzbJid.getJid(message.getUploaderId()));
            values.put("transfer_status", message.getVideoTransferStatus().getValue());
            values.put("thumbnail_transfer_status", message.getThumbnailTransferStatus().getValue());
            values.put("thumbnail_width", message.getThumbnailWidth());
            values.put("thumbnail_height", message.getThumbnailHeight());
            values.put("progress", message.getProgress());
            database.insert("videoMessage", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one video message by matching msgId against either baseMessage.msg_id or
     * baseMessage.stanza_id, restricted to one direction. The inner join on msg_id means a message
     * without a videoMessage row is not found. The direction value is placed into the SQL text as
     * a quoted literal rather than bound. The digest and unread-count columns are not selected, so
     * those fields keep the values a new VideoMessage starts with.
     */
    public static VideoMessage getVideoMessage(String msgId, MessageDirection direction) {
        String query = SQLiteQueryBuilder.select("chat_with",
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
                "video_id",
                "video_name",
                "video_path",
                "video_size",
                "video_status",
                "video_url",
                "video_length",
                "thumbnail_id",
                "thumbnail_name",
                "thumbnail_path",
                "thumbnail_size",
                "thumbnail_status",
                "thumbnail_url",
                "video_uploader",
                "transfer_status",
                "thumbnail_transfer_status",
                "thumbnail_width",
                "thumbnail_height",
                "progress")
                .from("baseMessage")
                .join("videoMessage")
                .on("baseMessage.msg_id=videoMessage.msg_id")
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                .and("baseMessage.direction = '" + direction.getValue() + "'")
                .build();

        // The writable database is also used for this read, as in every lookup here.
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // The same msgId is bound to both placeholders, once for the msg_id test and once for the
        // stanza_id test.
        Cursor cursor = database.rawQuery(query, new String[]{msgId, msgId});
        VideoMessage videoMessage = null;
        // Exactly one row is required. If msgId equals the msg_id of one row and the stanza_id of
        // another row with the same direction, two rows come back and the method returns null.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            // The id is taken from the argument, not from a column. When the match was on
            // stanza_id, the returned message's id is therefore the stanza id that was passed in.
            String msgIdFromDB = msgId;
            String stanzaIdFromDB = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String msgFromFromDB = cursor.getString(cursor.getColumnIndex("msg_from"));
            String msgToFromDB = cursor.getString(cursor.getColumnIndex("msg_to"));
            String chatWithFromDB = cursor.getString(cursor.getColumnIndex("chat_with"));
            String senderIdFromDB = cursor.getString(cursor.getColumnIndex("sender_jid"));
            int isSyncFromDB = cursor.getInt(cursor.getColumnIndex("is_sync"));
            String videoIdFromDB = cursor.getString(cursor.getColumnIndex("video_id"));
            String videoNameFromDB = cursor.getString(cursor.getColumnIndex("video_name"));
            String videoPathFromDB = cursor.getString(cursor.getColumnIndex("video_path"));
            String videoUrlFromDB = cursor.getString(cursor.getColumnIndex("video_url"));
            String videoStatusFromDB = cursor.getString(cursor.getColumnIndex("video_status"));
            String thumbnailStatusFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_status"));
            String videoLengthFromDB = cursor.getString(cursor.getColumnIndex("video_length"));
            String thumbnailIdFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_id"));
            String thumbnailNameFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_name"));
            String thumbnailPathFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_path"));
            String thumbnailUrlFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
            int transferStatusFromDB = cursor.getInt(cursor.getColumnIndex("transfer_status"));
            int thumbnailTransferStatusFromDB = cursor.getInt(cursor.getColumnIndex("thumbnail_transfer_status"));
            String videoUploaderFromDB = cursor.getString(cursor.getColumnIndex("video_uploader"));
            int statusFromDB = cursor.getInt(cursor.getColumnIndex("status"));
            int unreadFromDB = cursor.getInt(cursor.getColumnIndex("unread"));
            int fileDirectionFromDB = cursor.getInt(cursor.getColumnIndex("direction"));
            int typeFromDB = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestampFromDB = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Progress is the only floating-point column; sizes and the timestamp are read as
            // long, so values above the int range are kept.
            double progressFromDB = cursor.getDouble(cursor.getColumnIndex("progress"));
            long videoSizeFromDB = cursor.getLong(cursor.getColumnIndex("video_size"));
            long thumbnailSizeFromDB = cursor.getLong(cursor.getColumnIndex("thumbnail_size"));
            int width = cursor.getInt(cursor.getColumnIndex("thumbnail_width"));
            int height = cursor.getInt(cursor.getColumnIndex("thumbnail_height"));
            // The object is created only after every column has been read, so a failure while
            // reading leaves videoMessage null.
            videoMessage = new VideoMessage();
            videoMessage.setId(msgIdFromDB);
            videoMessage.setStanzaId(stanzaIdFromDB);
            videoMessage.setFrom(new GzbId(msgFromFromDB));
            videoMessage.setTo(new GzbId(msgToFromDB));
            videoMessage.setChatWithId(new GzbId(chatWithFromDB));
            videoMessage.setTimestamp(timestampFromDB);
            // Only the stored value 1 means unread; any other number gives false. is_sync below
            // follows the same rule.
            videoMessage.setUnread(unreadFromDB == 1);
            videoMessage.setDirection(MessageDirection.fromInt(fileDirectionFromDB));
            videoMessage.setType(MessageType.fromInt(typeFromDB));
            videoMessage.setStatus(MessageStatus.fromInt(statusFromDB));
            videoMessage.setVideoId(videoIdFromDB);
            videoMessage.setVideoName(videoNameFromDB);
            videoMessage.setVideoSize(videoSizeFromDB);
            videoMessage.setVideoPath(videoPathFromDB);
            videoMessage.setVideoUrl(videoUrlFromDB);
            // A null or empty video_length becomes 0. Any other text goes through
            // Integer.parseInt, which throws NumberFormatException for a non-numeric value, and
            // that exception leaves the method.
            videoMessage.setVideoLength(TextUtils.isEmpty(videoLengthFromDB) ? 0 : Integer.parseInt(videoLengthFromDB));
            videoMessage.setThumbnailId(thumbnailIdFromDB);

            videoMessage.setThumbnailName(thumbnailNameFromDB);
            videoMessage.setThumbnailSize(thumbnailSizeFromDB);
            videoMessage.setThumbnailPath(thumbnailPathFromDB);
            videoMessage.setThumbnailUrl(thumbnailUrlFromDB);
            // A null or empty uploader column yields a null uploader id. The sender id set further
            // down follows the same rule.
            videoMessage.setUploaderId(TextUtils.isEmpty(videoUploaderFromDB) ? null : new GzbId(videoUploaderFromDB));
            videoMessage.setVideoStatus(VideoStatus.fromString(videoStatusFromDB));
            videoMessage.setThumbnailStatus(VideoStatus.fromString(thumbnailStatusFromDB));
            videoMessage.setVideoTransferStatus(TransferStatus.fromInt(transferStatusFromDB));
            videoMessage.setThumbnailTransferStatus(TransferStatus.fromInt(thumbnailTransferStatusFromDB));
            videoMessage.setThumbnailWidth(width);
            videoMessage.setThumbnailHeight(height);
            videoMessage.setProgress(progressFromDB);
            videoMessage.setSenderId(TextUtils.isEmpty(senderIdFromDB) ? null : new GzbId(senderIdFromDB));
            videoMessage.setIsSync(isSyncFromDB == 1);

            // The conversation type is derived from substrings of chat_with. A null or empty value
            // gives PRIVATE. Otherwise the tests run in the order jeconference, jepublic, jeapp,
            // jevisitor and the first one contained wins, so a value containing both jeconference
            // and jeapp is classified CHATROOM. A value containing none of them falls back to
            // PRIVATE.
            if (TextUtils.isEmpty(chatWithFromDB)) {
                videoMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWithFromDB.contains("jeconference")) {
                    videoMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithFromDB.contains("jepublic")) {
                    videoMessage.setConversationType(GzbConversationType.PUBLIC);
                } else if (chatWithFromDB.contains("jeapp")) {
                    videoMessage.setConversationType(GzbConversationType.WEB_APP);
                } else if (chatWithFromDB.contains("jevisitor")) {
                    videoMessage.setConversationType(GzbConversationType.VISITOR);
                } else {
                    videoMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }
        // Reached on both the found and the not-found path, so the cursor is closed whether or not
        // a message was built.
        CursorUtils.closeQuietly(cursor);
        return videoMessage;
    }

    /**
     * Loads one video message by msg_id or stanza_id with no direction filter. Unlike the
     * direction overload, it also reads both digests and the unread count. The unread count comes
     * from a left outer join, so a message with no baseMessage_unread_num row is still returned,
     * with unread_num_2 NULL in the cursor.
     */
    public static VideoMessage getVideoMessage(String msgId) {
        String query = SQLiteQueryBuilder.select("chat_with",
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
                "video_id",
                "video_name",
                "video_path",
                "video_size",
                "video_status",
                "video_digest",
                "video_url",
                "video_length",
                "thumbnail_id",
                "thumbnail_name",
                "thumbnail_path",
                "thumbnail_size",
                "thumbnail_status",
                "thumbnail_url",
                "thumbnail_digest",
                "video_uploader",
                "transfer_status",
                "thumbnail_transfer_status",
                "thumbnail_width",
                "thumbnail_height",
                "progress")
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                .join("videoMessage")
                .on("baseMessage.msg_id=videoMessage.msg_id")
                .where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // Both placeholders receive msgId, as in the direction overload.
        Cursor cursor = database.rawQuery(query, new String[]{msgId, msgId});
        VideoMessage videoMessage = null;
        // With no direction filter, two rows sharing this value as msg_id or stanza_id in any
        // combination give a count of two, and the method returns null.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            // As in the overload above, the id comes from the argument, so a stanza-id match
            // returns the stanza id as the message id.
            String msgIdFromDB = msgId;
            String stanzaIdFromDB = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String msgFromFromDB = cursor.getString(cursor.getColumnIndex("msg_from"));
            String msgToFromDB = cursor.getString(cursor.getColumnIndex("msg_to"));
            String chatWithFromDB = cursor.getString(cursor.getColumnIndex("chat_with"));
            String senderIdFromDB = cursor.getString(cursor.getColumnIndex("sender_jid"));
            int isSyncFromDB = cursor.getInt(cursor.getColumnIndex("is_sync"));
            String videoIdFromDB = cursor.getString(cursor.getColumnIndex("video_id"));
            String videoNameFromDB = cursor.getString(cursor.getColumnIndex("video_name"));
            String videoPathFromDB = cursor.getString(cursor.getColumnIndex("video_path"));
            String videoUrlFromDB = cursor.getString(cursor.getColumnIndex("video_url"));
            String videoStatusFromDB = cursor.getString(cursor.getColumnIndex("video_status"));
            String videoDigestFromDB = cursor.getString(cursor.getColumnIndex("video_digest"));
            String thumbnailStatusFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_status"));
            String videoLengthFromDB = cursor.getString(cursor.getColumnIndex("video_length"));
            String thumbnailIdFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_id"));
            String thumbnailNameFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_name"));
            String thumbnailPathFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_path"));
            String thumbnailUrlFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
            String thumbnailDigestFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_digest"));
            int thumbnailWidthFromDB = cursor.getInt(cursor.getColumnIndex("thumbnail_width"));
            int thumbnailHeightFromDB = cursor.getInt(cursor.getColumnIndex("thumbnail_height"));
            int transferStatusFromDB = cursor.getInt(cursor.getColumnIndex("transfer_status"));
            int thumbnailTransferStatusFromDB = cursor.getInt(cursor.getColumnIndex("thumbnail_transfer_status"));
            String videoUploaderFromDB = cursor.getString(cursor.getColumnIndex("video_uploader"));
            int statusFromDB = cursor.getInt(cursor.getColumnIndex("status"));
            int unreadFromDB = cursor.getInt(cursor.getColumnIndex("unread"));
            // unread_num_2 is the only column taken from the left-joined table; it feeds
            // setUnReadNum below.
            int unreadNumFromDB = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
            int fileDirectionFromDB = cursor.getInt(cursor.getColumnIndex("direction"));
            int typeFromDB = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestampFromDB = cursor.getLong(cursor.getColumnIndex("timestamp"));
            double progressFromDB = cursor.getDouble(cursor.getColumnIndex("progress"));
            long videoSizeFromDB = cursor.getLong(cursor.getColumnIndex("video_size"));
            long thumbnailSizeFromDB = cursor.getLong(cursor.getColumnIndex("thumbnail_size"));
            videoMessage = new VideoMessage();
            videoMessage.setId(msgIdFromDB);
            videoMessage.setStanzaId(stanzaIdFromDB);
            videoMessage.setFrom(new GzbId(msgFromFromDB));
            videoMessage.setTo(new GzbId(msgToFromDB));
            videoMessage.setChatWithId(new GzbId(chatWithFromDB));
            videoMessage.setTimestamp(timestampFromDB);
            videoMessage.setUnread(unreadFromDB == 1);
            videoMessage.setUnReadNum(unreadNumFromDB);
            videoMessage.setDirection(MessageDirection.fromInt(fileDirectionFromDB));
            videoMessage.setType(MessageType.fromInt(typeFromDB));
            videoMessage.setStatus(MessageStatus.fromInt(statusFromDB));
            videoMessage.setVideoId(videoIdFromDB);
            videoMessage.setVideoName(videoNameFromDB);
            videoMessage.setVideoSize(videoSizeFromDB);
            videoMessage.setVideoPath(videoPathFromDB);
            videoMessage.setVideoUrl(videoUrlFromDB);
            videoMessage.setVideoDigest(videoDigestFromDB);
            // Same rule as the overload: empty text gives 0, and non-numeric text makes
            // Integer.parseInt throw out of the method.
            videoMessage.setVideoLength(TextUtils.isEmpty(videoLengthFromDB) ? 0 : Integer.parseInt(videoLengthFromDB));
            videoMessage.setThumbnailId(thumbnailIdFromDB);

            videoMessage.setThumbnailName(thumbnailNameFromDB);
            videoMessage.setThumbnailSize(thumbnailSizeFromDB);
            videoMessage.setThumbnailPath(thumbnailPathFromDB);
            videoMessage.setThumbnailUrl(thumbnailUrlFromDB);
            videoMessage.setThumbnailDigest(thumbnailDigestFromDB);
            // A null or empty uploader column gives a null uploader id instead of a GzbId built
            // from empty text.
            videoMessage.setUploaderId(TextUtils.isEmpty(videoUploaderFromDB) ? null : new GzbId(videoUploaderFromDB));
            videoMessage.setVideoStatus(VideoStatus.fromString(videoStatusFromDB));
            videoMessage.setThumbnailStatus(VideoStatus.fromString(thumbnailStatusFromDB));
            videoMessage.setVideoTransferStatus(TransferStatus.fromInt(transferStatusFromDB));
            videoMessage.setThumbnailTransferStatus(TransferStatus.fromInt(thumbnailTransferStatusFromDB));
            videoMessage.setThumbnailWidth(thumbnailWidthFromDB);
            videoMessage.setThumbnailHeight(thumbnailHeightFromDB);
            videoMessage.setProgress(progressFromDB);
            videoMessage.setSenderId(TextUtils.isEmpty(senderIdFromDB) ? null : new GzbId(senderIdFromDB));
            videoMessage.setIsSync(isSyncFromDB == 1);

            // Same substring classification as the direction overload: the first match among
            // jeconference, jepublic, jeapp and jevisitor decides, and empty or unmatched values
            // give PRIVATE.
            if (TextUtils.isEmpty(chatWithFromDB)) {
                videoMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWithFromDB.contains("jeconference")) {
                    videoMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithFromDB.contains("jepublic")) {
                    videoMessage.setConversationType(GzbConversationType.PUBLIC);
                } else if (chatWithFromDB.contains("jeapp")) {
                    videoMessage.setConversationType(GzbConversationType.WEB_APP);
                } else if (chatWithFromDB.contains("jevisitor")) {
                    videoMessage.setConversationType(GzbConversationType.VISITOR);
                } else {
                    videoMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }
        CursorUtils.closeQuietly(cursor);
        return videoMessage;
    }

    /**
     * Loads the one message whose videoMessage row has the given video_id. The select omits
     * video_length, both digests and the thumbnail width and height, so those fields keep a new
     * VideoMessage's starting values. msg_id is selected as videoMessage.msg_id because both
     * joined tables have a msg_id column, and a bare name would be ambiguous.
     */
    public static VideoMessage getVideoMessageByVideoId(String videoId) {
        String query = SQLiteQueryBuilder.select("chat_with",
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
                "videoMessage.msg_id",
                "video_name",
                "video_path",
                "video_size",
                "video_status",
                "video_url",
                "thumbnail_id",
                "thumbnail_name",
                "thumbnail_path",
                "thumbnail_size",
                "thumbnail_status",
                "thumbnail_url",
                "video_uploader",
                "transfer_status",
                "thumbnail_transfer_status",
                "progress")
                .from("baseMessage")
                .leftOuterJoin("baseMessage_unread_num")
                .on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
                .join("videoMessage")
                .on("baseMessage.msg_id=videoMessage.msg_id")
                .where("videoMessage.video_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // The video id is the only bound argument.
        Cursor cursor = database.rawQuery(query, new String[]{videoId});
        VideoMessage videoMessage = null;
        // A result is built only when exactly one row carries this video_id; otherwise null is
        // returned.
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            String stanzaIdFromDB = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String msgFromFromDB = cursor.getString(cursor.getColumnIndex("msg_from"));
            String msgToFromDB = cursor.getString(cursor.getColumnIndex("msg_to"));
            String chatWithFromDB = cursor.getString(cursor.getColumnIndex("chat_with"));
            String senderIdFromDB = cursor.getString(cursor.getColumnIndex("sender_jid"));
            int isSyncFromDB = cursor.getInt(cursor.getColumnIndex("is_sync"));
            // The equality filter makes the row's video_id equal the argument, so the argument is
            // reused instead of reading the column, which is not selected.
            String videoIdFromDB = videoId;
            String videoNameFromDB = cursor.getString(cursor.getColumnIndex("video_name"));
            String videoPathFromDB = cursor.getString(cursor.getColumnIndex("video_path"));
            String videoUrlFromDB = cursor.getString(cursor.getColumnIndex("video_url"));
            String videoStatusFromDB = cursor.getString(cursor.getColumnIndex("video_status"));
            String videoThumbnailIdFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_id"));
            String videoThumbnailNameFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_name"));
            String videoThumbnailPathFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_path"));
            String videoThumbnailUrlFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
            String thumbnailStatusFromDB = cursor.getString(cursor.getColumnIndex("thumbnail_status"));
            int transferStatusFromDB = cursor.getInt(cursor.getColumnIndex("transfer_status"));
            int thumbnailTransferStatusFromDB = cursor.getInt(cursor.getColumnIndex("thumbnail_transfer_status"));
            String videoUploaderFromDB = cursor.getString(cursor.getColumnIndex("video_uploader"));
            // The select item videoMessage.msg_id is looked up here by its bare column name
            // msg_id.
            String msgIdFromDB = cursor.getString(cursor.getColumnIndex("msg_id"));
            int statusFromDB = cursor.getInt(cursor.getColumnIndex("status"));
            int unreadFromDB = cursor.getInt(cursor.getColumnIndex("unread"));
            int unreadNumFromDB = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
            int fileDirectionFromDB = cursor.getInt(cursor.getColumnIndex("direction"));
            int typeFromDB = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestampFromDB = cursor.getLong(cursor.getColumnIndex("timestamp"));
            double progressFromDB = cursor.getDouble(cursor.getColumnIndex("progress"));
            long videoSizeFromDB = cursor.getLong(cursor.getColumnIndex("video_size"));
            long videoThumbnailSizeFromDB = cursor.getLong(cursor.getColumnIndex("thumbnail_size"));

            videoMessage = new VideoMessage();
            // Unlike the msg_id lookups, the id here comes from the row, because only the video id
            // was known.
            videoMessage.setId(msgIdFromDB);
            videoMessage.setStanzaId(stanzaIdFromDB);
            videoMessage.setFrom(new GzbId(msgFromFromDB));
            videoMessage.setTo(new GzbId(msgToFromDB));
            videoMessage.setChatWithId(new GzbId(chatWithFromDB));
            videoMessage.setTimestamp(timestampFromDB);
            videoMessage.setUnread(unreadFromDB == 1);

            videoMessage.setUnReadNum(unreadNumFromDB);

            videoMessage.setDirection(MessageDirection.fromInt(fileDirectionFromDB));
            videoMessage.setType(MessageType.fromInt(typeFromDB));
            videoMessage.setStatus(MessageStatus.fromInt(statusFromDB));
            videoMessage.setVideoId(videoIdFromDB);
            videoMessage.setVideoName(videoNameFromDB);
            videoMessage.setVideoSize(videoSizeFromDB);
            videoMessage.setVideoPath(videoPathFromDB);
            videoMessage.setVideoUrl(videoUrlFromDB);
            videoMessage.setThumbnailId(videoThumbnailIdFromDB);

            videoMessage.setThumbnailName(videoThumbnailNameFromDB);
            videoMessage.setThumbnailSize(videoThumbnailSizeFromDB);
            videoMessage.setThumbnailPath(videoThumbnailPathFromDB);
            videoMessage.setThumbnailUrl(videoThumbnailUrlFromDB);
            // A null or empty uploader column gives a null uploader id, as in the other loaders.
            videoMessage.setUploaderId(TextUtils.isEmpty(videoUploaderFromDB) ? null : new GzbId(videoUploaderFromDB));


            videoMessage.setVideoStatus(VideoStatus.fromString(videoStatusFromDB));
            videoMessage.setThumbnailStatus(VideoStatus.fromString(thumbnailStatusFromDB));
            // Transfer statuses are read as ints and converted with TransferStatus.fromInt,
            // matching how the inserts store them.
            videoMessage.setVideoTransferStatus(TransferStatus.fromInt(transferStatusFromDB));
            videoMessage.setThumbnailTransferStatus(TransferStatus.fromInt(thumbnailTransferStatusFromDB));
            videoMessage.setProgress(progressFromDB);
            videoMessage.setSenderId(TextUtils.isEmpty(senderIdFromDB) ? null : new GzbId(senderIdFromDB));
            videoMessage.setIsSync(isSyncFromDB == 1);

            // Same substring classification as the other single-row loaders: jeconference,
            // jepublic, jeapp and jevisitor are tested in that order, and PRIVATE is the fallback.
            if (TextUtils.isEmpty(chatWithFromDB)) {
                videoMessage.setConversationType(GzbConversationType.PRIVATE);
            } else {
                if (chatWithFromDB.contains("jeconference")) {
                    videoMessage.setConversationType(GzbConversationType.CHATROOM);
                } else if (chatWithFromDB.contains("jepublic")) {
                    videoMessage.setConversationType(GzbConversationType.PUBLIC);
                } else if (chatWithFromDB.contains("jeapp")) {
                    videoMessage.setConversationType(GzbConversationType.WEB_APP);
                } else if (chatWithFromDB.contains("jevisitor")) {
                    videoMessage.setConversationType(GzbConversationType.VISITOR);
                } else {
                    videoMessage.setConversationType(GzbConversationType.PRIVATE);
                }
            }
        }
        // Closed on both the found and the not-found path before the result is returned.
        CursorUtils.closeQuietly(cursor);
        return videoMessage;
    }

    /**
     * Returns the video_id of the row whose msg_id is msgId. When no row or more than one row
     * matches, it returns an empty string. Only videoMessage is queried, so no baseMessage row is
     * needed.
     */
    public static String getVideoId(@NonNull String msgId) {
        String query = SQLiteQueryBuilder.select("video_id")
                .from("videoMessage")
                .where("videoMessage.msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{msgId});
        String videoId = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            videoId = cursor.getString(cursor.getColumnIndex("video_id"));
        }
        CursorUtils.closeQuietly(cursor);
        return videoId;
    }

    /**
     * Same single-column pattern for thumbnail_id: the result is an empty string unless exactly
     * one row matches msgId.
     */
    public static String getThumbnailId(@NonNull String msgId) {
        String query = SQLiteQueryBuilder.select("thumbnail_id")
                .from("videoMessage")
                .where("videoMessage.msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{msgId});
        String thumbnailId = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            thumbnailId = cursor.getString(cursor.getColumnIndex("thumbnail_id"));
        }
        CursorUtils.closeQuietly(cursor);
        return thumbnailId;
    }

    /**
     * Same single-column pattern for video_url: the result is an empty string unless exactly one
     * row matches msgId.
     */
    public static String getVideoUrl(@NonNull String msgId) {
        String query = SQLiteQueryBuilder.select("video_url")
                .from("videoMessage")
                .where("videoMessage.msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{msgId});
        String videoUrl = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
        }
        CursorUtils.closeQuietly(cursor);
        return videoUrl;
    }

    /**
     * Same single-column pattern for thumbnail_url: the result is an empty string unless exactly
     * one row matches msgId.
     */
    public static String getThumbnailUrl(@NonNull String msgId) {
        String query = SQLiteQueryBuilder.select("thumbnail_url")
                .from("videoMessage")
                .where("videoMessage.msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{msgId});
        String thumbnailUrl = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
        }
        CursorUtils.closeQuietly(cursor);
        return thumbnailUrl;
    }

    /**
     * Same single-column pattern for video_path: the result is an empty string unless exactly one
     * row matches msgId.
     */
    public static String getVideoPath(@NonNull String msgId) {
        String query = SQLiteQueryBuilder.select("video_path")
                .from("videoMessage")
                .where("videoMessage.msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{msgId});
        String videoPath = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            videoPath = cursor.getString(cursor.getColumnIndex("video_path"));
        }
        CursorUtils.closeQuietly(cursor);
        return videoPath;
    }

    /**
     * The reverse of getVideoId, mapping a video_id to its msg_id. If two messages carry the same
     * video_id, the count is two and an empty string is returned, so only video ids that are
     * unique in the table resolve.
     */
    public static String getMessageIdByVideoId(@NonNull String videoId) {
        String query = SQLiteQueryBuilder.select("msg_id")
                .from("videoMessage")
                .where("videoMessage.video_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{videoId});
        String messageId = "";
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
            messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
        }
        CursorUtils.closeQuietly(cursor);
        return messageId;
    }

    /**
     * Returns every video message of one conversation, oldest first by baseMessage.timestamp. The
     * conversation is picked by chat_with, whose value is produced from userId and
     * conversationType with GzbIdUtils.generateUserJid. stanza_id, sender_jid, video_length, the
     * digests and the thumbnail dimensions are not selected, so those fields stay at a new
     * VideoMessage's starting values.
     */
    public static List<VideoMessage> getVideoMessagesByParticipant(String userId, GzbConversationType conversationType) {
        List<VideoMessage> result = new ArrayList<>();
        String query = SQLiteQueryBuilder.select("baseMessage.msg_id",
                "chat_with",
                "timestamp",
                "msg_from",
                "msg_to",
                "direction",
                "status",
                "unread",
                "msg_type",
                "is_sync",

                "video_id",
                "video_name",
                "video_path",
                "video_size",
                "video_status",
                "video_url",

                "thumbnail_id",
                "thumbnail_name",
                "thumbnail_path",
                "thumbnail_size",
                "thumbnail_status",
                "thumbnail_url",
                "video_uploader",
                "transfer_status",
                "thumbnail_transfer_status",
                "progress")
                .from("videoMessage")
                .join("baseMessage")
                .on("baseMessage.msg_id=videoMessage.msg_id")
                .where("baseMessage.chat_with = ?")
                .orderBy("baseMessage.timestamp").asc()
                .build();

        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // The generated JID is the only bound argument, and it must equal the stored chat_with
        // text exactly for a row to match.
        Cursor cursor = database.rawQuery(query, new String[]{GzbIdUtils.generateUserJid(userId, conversationType)});

        if (cursor != null) {
            // Indices are resolved once, before the loop, instead of once per row. The name msg_id
            // finds the selected baseMessage.msg_id, the only msg_id column in this select.
            int msgIdIndex = cursor.getColumnIndex("msg_id");
            int msgFromIndex = cursor.getColumnIndex("msg_from");
            int msgToIndex = cursor.getColumnIndex("msg_to");
            int chatWithIndex = cursor.getColumnIndex("chat_with");
            int videoIdIndex = cursor.getColumnIndex("video_id");
            int videoNameIndex = cursor.getColumnIndex("video_name");
            int videoPathIndex = cursor.getColumnIndex("video_path");
            int videoUrlIndex = cursor.getColumnIndex("video_url");
            int videoStatusIndex = cursor.getColumnIndex("video_status");
            int videoSizeIndex = cursor.getColumnIndex("video_size");
            int videoThumbnailIdIndex = cursor.getColumnIndex("thumbnail_id");
            int videoThumbnailNameIndex = cursor.getColumnIndex("thumbnail_name");
            int videoThumbnailPathIndex = cursor.getColumnIndex("thumbnail_path");
            int videoThumbnailUrlIndex = cursor.getColumnIndex("thumbnail_url");
            int videoThumbnailStatusIndex = cursor.getColumnIndex("thumbnail_status");
            int videoThumbnailSizeIndex = cursor.getColumnIndex("thumbnail_size");
            int transferStatusIndex = cursor.getColumnIndex("transfer_status");
            int thumbnailTransferStatusIndex = cursor.getColumnIndex("thumbnail_transfer_status");
            int videoUploaderIndex = cursor.getColumnIndex("video_uploader");
            int statusIndex = cursor.getColumnIndex("status");
            int unreadIndex = cursor.getColumnIndex("unread");
            int directionIndex = cursor.getColumnIndex("direction");
            int typeIndex = cursor.getColumnIndex("msg_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int progressIndex = cursor.getColumnIndex("progress");
            int isSyncIndex = cursor.getColumnIndex("is_sync");

            // An empty result skips the loop, and the method returns an empty, non-null list.
            while (cursor.moveToNext()) {
                String msgIdFromDB = cursor.getString(msgIdIndex);
                String msgFromFromDB = cursor.getString(msgFromIndex);
                String msgToFromDB = cursor.getString(msgToIndex);
                String chatWithFromDB = cursor.getString(chatWithIndex);
                String fileIdFromDB = cursor.getString(videoIdIndex);
                String fileNameFromDB = cursor.getString(videoNameIndex);
                String filePathFromDB = cursor.getString(videoPathIndex);
                String fileUrlFromDB = cursor.getString(videoUrlIndex);
                String videoStatusFromDB = cursor.getString(videoStatusIndex);
                long fileSizeFromDB = cursor.getLong(videoSizeIndex);
                String fileThumbnailIdFromDB = cursor.getString(videoThumbnailIdIndex);
                String fileThumbnailNameFromDB = cursor.getString(videoThumbnailNameIndex);
                String fileThumbnailPathFromDB = cursor.getString(videoThumbnailPathIndex);
                String fileThumbnailUrlFromDB = cursor.getString(videoThumbnailUrlIndex);
                String thumbnailStatusFromDB = cursor.getString(videoThumbnailStatusIndex);
                long fileThumbnailSizeFromDB = cursor.getLong(videoThumbnailSizeIndex);

                int transferStatusFromDB = cursor.getInt(transferStatusIndex);
                int thumbnailTransferStatusFromDB = cursor.getInt(thumbnailTransferStatusIndex);

                String uploaderIdFromDB = cursor.getString(videoUploaderIndex);
                int statusFromDB = cursor.getInt(statusIndex);
                int unreadFromDB = cursor.getInt(unreadIndex);
                int directionFromDB = cursor.getInt(directionIndex);
                int typeFromDB = cursor.getInt(typeIndex);
                int isSyncFromDB = cursor.getInt(isSyncIndex);
                long timestampFromDB = cursor.getLong(timestampIndex);
                double progressFromDB = cursor.getDouble(progressIndex);
                VideoMessage videoMessage = new VideoMessage();
                videoMessage.setId(msgIdFromDB);
                videoMessage.setFrom(new GzbId(msgFromFromDB));
                videoMessage.setTo(new GzbId(msgToFromDB));
                videoMessage.setChatWithId(new GzbId(chatWithFromDB));
                videoMessage.setTimestamp(timestampFromDB);
                videoMessage.setUnread(unreadFromDB == 1);
                videoMessage.setDirection(MessageDirection.fromInt(directionFromDB));
                videoMessage.setType(MessageType.fromInt(typeFromDB));
                videoMessage.setStatus(MessageStatus.fromInt(statusFromDB));
                videoMessage.setVideoId(fileIdFromDB);
                videoMessage.setVideoName(fileNameFromDB);
                videoMessage.setVideoSize(fileSizeFromDB);
                videoMessage.setVideoPath(filePathFromDB);
                videoMessage.setVideoUrl(fileUrlFromDB);
                videoMessage.setThumbnailId(fileThumbnailIdFromDB);

                videoMessage.setThumbnailName(fileThumbnailNameFromDB);
                videoMessage.setThumbnailSize(fileThumbnailSizeFromDB);
                videoMessage.setThumbnailPath(fileThumbnailPathFromDB);
                videoMessage.setThumbnailUrl(fileThumbnailUrlFromDB);
                // A null or empty uploader column gives a null uploader id.
                videoMessage.setUploaderId(TextUtils.isEmpty(uploaderIdFromDB) ? null : new GzbId(uploaderIdFromDB));
                videoMessage.setVideoStatus(VideoStatus.fromString(videoStatusFromDB));
                videoMessage.setThumbnailStatus(VideoStatus.fromString(thumbnailStatusFromDB));
                videoMessage.setVideoTransferStatus(TransferStatus.fromInt(transferStatusFromDB));
                videoMessage.setThumbnailTransferStatus(TransferStatus.fromInt(thumbnailTransferStatusFromDB));
                videoMessage.setProgress(progressFromDB);
                videoMessage.setIsSync(isSyncFromDB == 1);

                // Here only the jeconference substring is tested. It gives CHATROOM, and an empty
                // value or any other value gives PRIVATE.
                if (TextUtils.isEmpty(chatWithFromDB)) {
                    videoMessage.setConversationType(GzbConversationType.PRIVATE);
                } else {
                    if (chatWithFromDB.contains("jeconference")) {
                        videoMessage.setConversationType(GzbConversationType.CHATROOM);
                    } else {
                        videoMessage.setConversationType(GzbConversationType.PRIVATE);
                    }
                }

                // Rows are appended in cursor order, so the list keeps the ascending timestamp
                // order of the query.
                result.add(videoMessage);
            }
        }
        CursorUtils.closeQuietly(cursor);
        return result;
    }

    /**
     * Only the row whose msg_id equals messageId exactly is deleted.
     */
    public static void deleteVideoMessageById(String messageId) {
        // Only the videoMessage row is removed; the baseMessage row with the same id is not
        // touched here. Once this row is gone, the join-based loaders above no longer find that
        // message.
        String deleteSql = SQLiteQueryBuilder.delete()
                .from("videoMessage")
                .where("msg_id = ?")
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // messageId is bound as an argument, so its text is compared as a value and not parsed as
        // SQL.
        database.execSQL(deleteSql, new Object[]{messageId});
    }

    /**
     * Sends only a change notification and writes nothing to the database. The Uri is
     * BaseMessageTable.CONTENT_URI with the message type name as a path segment. The query
     * parameters are method=UPDATE plus the message's id, from and to JIDs and numeric status. A
     * null originating observer is passed to notifyChange.
     */
    private static void updateVideoContentUrl(Context context, BaseMessage message) {
        Uri uri = BaseMessageTable.CONTENT_URI.buildUpon()
                .appendPath(message.getType().getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", message.getId())
                .appendQueryParameter("from", GzbJid.getJid(message.getFrom()))
                .appendQueryParameter("to", GzbJid.getJid(message.getTo()))
                .appendQueryParameter("message_status", String.valueOf(message.getStatus().getValue()))
                .build();
        // getStatus(), getFrom() and getTo() are all used to build the Uri above, so they must be
        // set before this is called; a null status would throw when getValue() is called on it.
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Updates video_name and video_path together for one message, then notifies. The notification
     * is sent whether or not the update matched a row, because the update's row count is not
     * checked.
     */
    public static void updateVideoName(Context context, String messageId, String videoName, String videoPath) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_name", videoName);
        contentValues.put("video_path", videoPath);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});

        // The same Uri is built in both updateVideoTrasfer overloads and in updateVideoMessage:
        // VideoMessageTable.CONTENT_URI plus the VIDEO type name, method=UPDATE and the message
        // id.
        Uri notifyUri = VideoMessageTable.CONTENT_URI.buildUpon()
                .appendPath(MessageType.VIDEO.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", messageId)
                .build();
        context.getContentResolver().notifyChange(notifyUri, null);
    }

    /**
     * Sets only transfer_status for one message and notifies with the same Uri as updateVideoName;
     * progress is left as it was.
     */
    public static void updateVideoTrasfer(Context context, String messageId, int transferStatus) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("transfer_status", transferStatus);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});

        Uri notifyUri = VideoMessageTable.CONTENT_URI.buildUpon()
                .appendPath(MessageType.VIDEO.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", messageId)
                .build();
        context.getContentResolver().notifyChange(notifyUri, null);
    }

    /**
     * Writes progress and transfer_status in a single update, so both new values are in place
     * before observers get the notification. The message id and progress are also logged at debug
     * level.
     */
    public static void updateVideoTrasfer(Context context, String messageId, double progress, int transferStatus) {
        Logger.d(TAG, "------updateVideoTrasfer messageId: " + messageId + ", progress: " + progress);
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("transfer_status", transferStatus);
        database.update(
                "videoMessage",
                values,
                "msg_id = ?",
                new String[]{messageId});

        Uri notifyUri = VideoMessageTable.CONTENT_URI.buildUpon()
                .appendPath(MessageType.VIDEO.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", messageId)
                .build();
        // Sent after the update returns, so an observer that re-queries on this notification reads
        // the new progress.
        context.getContentResolver().notifyChange(notifyUri, null);

    }

    /**
     * Writes only video_id for the matching row. Like the other plain column updaters that follow,
     * it sends no change notification, so observers of the VideoMessageTable Uri are not told of
     * this change by this call.
     */
    public static void updateVideoId(String messageId, String videoId) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_id", videoId);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
    }

    /**
     * Writes only thumbnail_id for the row whose msg_id matches, with no notification.
     */
    public static void updateThumbnailId(String messageId, String thumbnailId) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("thumbnail_id", thumbnailId);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
    }

    /**
     * Writes only video_url for the row whose msg_id matches, with no notification.
     */
    public static void updateVideoUrl(String messageId, String videoUrl) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_url", videoUrl);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
    }

    /**
     * Writes only video_path for the row whose msg_id matches, with no notification.
     * updateVideoName also sets the name and does notify.
     */
    public static void updateVideoPath(String messageId, String videoPath) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_path", videoPath);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
    }

    /**
     * Writes only thumbnail_url for the row whose msg_id matches, with no notification.
     */
    public static void updateThumbnailUrl(String messageId, String thumbnailUrl) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("thumbnail_url", thumbnailUrl);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
    }

    /**
     * Takes no status argument. The row keyed by messageId is given a fixed value without a
     * notification, and true is returned even when no row matched.
     */
    public static boolean updateTrasferStatus(String messageId) {
        Logger.d(TAG, "------updateTrasferStatus");
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Marks the message's video transfer as failed
        contentValues.put("transfer_status", TransferStatus.ERROR.getValue());
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
        return true;
    }

    /**
     * Writes the thumbnail's transfer status for one message without a notification. It returns
     * true on every path, because the update's row count is not checked.
     */
    public static boolean updateThumbnailTransferStatus(String messageId, int transferStatus) {
        Logger.d(TAG, "------updateThumbnailStatus");
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("thumbnail_transfer_status", transferStatus);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
        return true;
    }

    /**
     * Same as the thumbnail variant, but for the video's transfer_status column. Unlike
     * updateVideoTrasfer, it sends no notification and returns true even when no row matched.
     */
    public static boolean updateVideoTransferStatus(String messageId, int transferStatus) {
        Logger.d(TAG, "------updateThumbnailStatus");
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("transfer_status", transferStatus);
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{messageId});
        return true;
    }

    /**
     * Bulk reset: every video message with the given direction whose transfer_status currently
     * equals transferStatus is set to ERROR. For example, passing a direction value d and
     * TransferStatus.PROGRESS.getValue() marks every video with direction d still recorded as in
     * progress as failed. Both numbers are concatenated into the SQL text rather than bound, and
     * rows are updated one at a time while the cursor is still open.
     */
    public static void updateTrasferStatus(int direction, int transferStatus) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.select("baseMessage.msg_id",
                "videoMessage.msg_id")
                .from("videoMessage")
                .join("baseMessage")
                .on("baseMessage.msg_id = videoMessage.msg_id")
                .where("baseMessage.direction = " + direction
                        + " and videoMessage.transfer_status = " + transferStatus)
                .build();
        // No selection arguments are passed, because the filter values are already part of the SQL
        // text.
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Both selected columns are named msg_id and hold the same value through the join,
                // so whichever one getColumnIndex picks gives the right id.
                String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                ContentValues contentValues = new ContentValues();
                contentValues.put("transfer_status", TransferStatus.ERROR.getValue());
                database.update(
                        "videoMessage",
                        contentValues,
                        "msg_id = ?",
                        new String[]{messageId});
            }
        }
        // Closed only after the loop, because the ids are read from the cursor while the updates
        // run.
        CursorUtils.closeQuietly(cursor);
    }

    /**
     * Writes the video id, transfer status, url and digest, plus the thumbnail's id, url and
     * digest, into the message's row, then notifies with the VideoMessageTable Uri. Name, path,
     * sizes, progress, the two VideoStatus columns and the thumbnail transfer status are left
     * unchanged. getVideoTransferStatus() must be non-null, since getValue() is called on it.
     */
    public static void updateVideoMessage(Context context, VideoMessage videoMessage) {
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("video_id", videoMessage.getVideoId());
        contentValues.put("transfer_status", videoMessage.getVideoTransferStatus().getValue());
        contentValues.put("video_url", videoMessage.getVideoUrl());
        contentValues.put("video_digest", videoMessage.getVideoDigest());

        contentValues.put("thumbnail_id", videoMessage.getThumbnailId());
        contentValues.put("thumbnail_url", videoMessage.getThumbnailUrl());
        contentValues.put("thumbnail_digest", videoMessage.getThumbnailDigest());
        // The row is chosen by videoMessage.getId(), so the message id must already match the
        // msg_id written at insert time.
        database.update(
                "videoMessage",
                contentValues,
                "msg_id = ?",
                new String[]{videoMessage.getId()});
        Uri notifyUri = VideoMessageTable.CONTENT_URI.buildUpon()
                .appendPath(MessageType.VIDEO.getName())
                .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                .appendQueryParameter("message_id", videoMessage.getId())
                .build();
        context.getContentResolver().notifyChange(notifyUri, null);
    }

    /**
     * Returns false for a null or empty videoId without querying. Otherwise it returns true when
     * at least one row has that video_id, so, unlike getMessageIdByVideoId, duplicates still count
     * as existing.
     */
    public static boolean isVideoIdExist(String videoId) {
        boolean exist = false;
        if (!TextUtils.isEmpty(videoId)) {
            SQLiteDatabase database = DBHelper.getWritableDatabase();
            String query = SQLiteQueryBuilder.select("msg_id")
                    .from("videoMessage")
                    .where("video_id = ?")
                    .build();
            Cursor cursor = database.rawQuery(query, new String[]{videoId});
            if (cursor != null) {
                // moveToNext returns true exactly when the result has a first row, so no count is
                // needed.
                exist = cursor.moveToNext();
            }
            CursorUtils.closeQuietly(cursor);
        }
        return exist;
    }

    /**
     * True only when the row for messageId has transfer_status equal to TransferStatus.PROGRESS's
     * value. That value is embedded as a quoted literal, while messageId is bound. A null or empty
     * id gives false without a query.
     */
    public static boolean isTransferProgress(String messageId) {
        boolean exist = false;
        if (!TextUtils.isEmpty(messageId)) {
            SQLiteDatabase database = DBHelper.getWritableDatabase();
            String query = SQLiteQueryBuilder.select("video_id")
                    .from("videoMessage")
                    .where("msg_id = ?")
                    .and("transfer_status = '" + TransferStatus.PROGRESS.getValue() + "'")
                    .build();
            Cursor cursor = database.rawQuery(query, new String[]{messageId});
            if (cursor != null) {
                exist = cursor.moveToNext();
            }
            CursorUtils.closeQuietly(cursor);
        }
        return exist;
    }

    /**
     * Returns one page of video messages whose video_name contains keyword. LIMIT offset,size is
     * appended to the where text; in SQLite that form skips offset rows and returns at most size
     * rows, so offset 20 and size 10 give matches 21 to 30. No ORDER BY is given, so the rows in a
     * page follow SQLite's scan order. keyword must be non-null, because replaceAll is called on
     * it.
     */
    public static List<VideoMessage> search(String keyword, int offset, int size) {
        List<VideoMessage> videoMessageList = new LinkedList<>();
        String query = SQLiteQueryBuilder.select("msg_id")
                .from("videoMessage")
                .where("video_name LIKE ? ESCAPE 'M' LIMIT " + offset + "," + size)
                .build();
        SQLiteDatabase database = DBHelper.getWritableDatabase();
        // With ESCAPE 'M', the leading M makes the keyword's first character match literally, and
        // every later M, % or _ is escaped too. For example, "a_b" becomes "%MaM_b%".
        Cursor cursor = database.rawQuery(query, new String[]{"%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%"});
        // With no matching rows the loop is skipped, and an empty, non-null list is returned.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                // Each hit costs one more query. getVideoMessage returns null unless its join
                // yields exactly one row, and such a null is added to the list as it is, so
                // callers may find null entries.
                VideoMessage videoMessage = getVideoMessage(messageId);
                videoMessageList.add(videoMessage);
                cursor.moveToNext();
            }
        }
        // The id cursor is closed only after every per-hit lookup has run, so the lookups run
        // while it is still open.
        CursorUtils.closeQuietly(cursor);
        return videoMessageList;
    }
}
