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
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.chatmessage.ReceiveMsgUnreadNumMgr;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers over the baseMessage table. That table holds one row per message with shared
 * fields; the per-type helpers hold the content. Two in-memory caches are kept in step with the
 * writes made here.
 */
public class BaseMessageHelper {
    private static final String TAG = "BaseMessageHelper";
    /**
     * Last message per chat, keyed by the chat_with JID string. It is concurrent because helpers
     * may run on several threads. Entries are only replaced through putLastMsg's ordering rules or
     * removed on delete.
     */
    private final static Map<String, BaseMessage> sLastMsgsForChatWith = new ConcurrentHashMap<String, BaseMessage>(200);
    /**
     * Null means "not loaded yet". getAllToReSendMessages fills it from the database on first use.
     * removeAllSendingMessages sets it back to null so the next call reloads. While it is null,
     * updateSendingMessages and the remove helpers do nothing.
     */
    private static Map<String, BaseMessage> sSendingMessages = null;

    public static BaseMessage getLastMessageByJid(String from, String to) {
        return getLastMessageByJid(from, to, true);
    }

    public static BaseMessage getLastMessageByJid(String from, String to, boolean isShowRecent) {
        // The _id column breaks ties between messages that share a timestamp, so the most recently
        // inserted one wins.
        String sql = Strings.format(
                "SELECT {MSG_ID}, {MSG_TYPE} FROM {TABLE_NAME} WHERE (({FROM}=? AND {TO}=?) OR ({FROM}=? AND {TO}=?)) AND {IS_SHOW_RECENT}={isShowRecent} ORDER BY {MSG_TIMESTAMP} DESC, {_ID} DESC LIMIT 1")
                .with("TABLE_NAME", "baseMessage")
                .with("MSG_ID", "msg_id")
                .with("MSG_TYPE", "msg_type")
                .with("FROM", "msg_from")
                .with("TO", "msg_to")
                .with("IS_SHOW_RECENT", "is_show_recent")
                .with("isShowRecent", isShowRecent ? 1 : 0)
                .with("MSG_TIMESTAMP", "timestamp")
                .with("_ID", "_id")
                .build();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The bind order matches both directions of the conversation: from to `to`, or `to` back
        // to from.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to), String.valueOf(to), String.valueOf(from)});
        BaseMessage baseMessage = null;

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("msg_id");
            String messageId = cursor.getString(index);
            index = cursor.getColumnIndex("msg_type");
            int messageType = cursor.getInt(index);

            // Only msg_id and msg_type are read here. The full message comes from the helper for
            // its type, and unknown types give null.
            BaseMessage.MessageType type = BaseMessage.MessageType.fromInt(messageType);
            switch (type) {
                case TEXT:
                    baseMessage = TextMessageHelper.getTextMessage(messageId);
                    break;
                case FILE:
                    baseMessage = FileMessageHelper.getFileMessage(messageId);
                    break;
                case VIDEO:
                    baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                    break;
                case IMAGE:
                    baseMessage = ImageMessageHelper.getImageMessage(messageId);
                    break;
                case VOICE:
                    baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                    break;
                case NOTIFY:
                    baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                    break;
                case MULTI_CONTENT:
                    baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                    break;
                case FUNCTION:
                    baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                    break;
                case CUSTOM:
                    baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                    break;
                case EMOTICON:
                    baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                    break;
                case RED_PACKET:
                    baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                    break;
                case RICH_CONTENT:
                    baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                    break;
                default:
                    Logger.w(TAG, "Unknown message type: " + type);
                    break;
            }
        }

        CursorUtils.close(cursor);

        return baseMessage;
    }

    public static BaseMessage getLastMessageByChatWith(String chatWith) {
        // Served from the cache when present. A miss queries the database, and only a non-null
        // result is cached, so an empty chat is queried on every call.
        BaseMessage baseMessage = sLastMsgsForChatWith.get(chatWith);
        if (baseMessage == null) {
            String sql = SQLiteQueryBuilder.select("msg_id", "timestamp", "msg_type")
                    .from("baseMessage")
                    .where("chat_with = ?")
                    .orderBy("timestamp")
                    .desc()
                    .limit(1)
                    .build();

            SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{chatWith});

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("msg_id");
                String messageId = cursor.getString(index);
                index = cursor.getColumnIndex("msg_type");
                int messageType = cursor.getInt(index);
                BaseMessage.MessageType type = BaseMessage.MessageType.fromInt(messageType);
                switch (type) {
                    case TEXT:
                        baseMessage = TextMessageHelper.getTextMessage(messageId);
                        break;
                    case FILE:
                        baseMessage = FileMessageHelper.getFileMessage(messageId);
                        break;
                    case VIDEO:
                        baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                        break;
                    case IMAGE:
                        baseMessage = ImageMessageHelper.getImageMessage(messageId);
                        break;
                    case VOICE:
                        baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                        break;
                    case NOTIFY:
                        baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                        break;
                    case MULTI_CONTENT:
                        baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                        break;
                    case FUNCTION:
                        baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                        break;
                    case CUSTOM:
                        baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                        break;
                    case EMOTICON:
                        baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                        break;
                    case RED_PACKET:
                        baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                        break;
                    case RICH_CONTENT:
                        baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                        break;
                    default:
                        Logger.w(TAG, "Unknown message type: " + type);
                        break;
                }
            }
            CursorUtils.close(cursor);

            if (baseMessage != null) {
                sLastMsgsForChatWith.put(chatWith, baseMessage);
            }
        }
        return baseMessage;
    }

    public static BaseMessage getLastReceivedMessage(String chatWith) {

        BaseMessage baseMessage = null;
        String sql = SQLiteQueryBuilder.select("msg_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "status",
                "stanza_id",
                "timestamp",
                "direction",
                "msg_type")
                .from("baseMessage")
                .where("chat_with = ? AND direction= ?")
                .orderBy("timestamp")
                .desc()
                .limit(1)
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{chatWith, String.valueOf(BaseMessage.MessageDirection.RECEIVE.getValue())});

        if (cursor != null && cursor.moveToFirst()) {
            String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            // A temporary message filled only with the columns selected here. Its content fields
            // are not loaded.
            baseMessage = BaseMessage.obtainTmpMessage();
            baseMessage.setId(msgId);
            baseMessage.setStanzaId(stanzaId);
            baseMessage.setFrom(new GzbId(from));
            baseMessage.setTo(new GzbId(to));
            baseMessage.setTimestamp(timestamp);
            baseMessage.setType(BaseMessage.MessageType.fromInt(type));
            baseMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
            baseMessage.setDirection(BaseMessage.MessageDirection.fromInt(direction));
        }

        CursorUtils.close(cursor);

        return baseMessage;
    }

    public static BaseMessage getLastBaseMessageByChatWith(String chatWith) {
        BaseMessage baseMessage = null;
        // An empty chatWith selects the newest message across all chats.
        String sql = !TextUtils.isEmpty(chatWith) ? SQLiteQueryBuilder.select("msg_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "status",
                "stanza_id",
                "timestamp",
                "direction",
                "msg_type")
                .from("baseMessage")
                .where("chat_with = ?")
                .orderBy("timestamp")
                .desc()
                .limit(1)
                .build() : SQLiteQueryBuilder.select("msg_id",
                "timestamp",
                "msg_from",
                "msg_to",
                "status",
                "stanza_id",
                "timestamp",
                "direction",
                "msg_type")
                .from("baseMessage")
                .orderBy("timestamp")
                .desc()
                .limit(1)
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The query without a chat partner has no placeholder to bind.
        Cursor cursor = db.rawQuery(sql, !TextUtils.isEmpty(chatWith) ? new String[]{chatWith} : null);

        if (cursor != null && cursor.moveToFirst()) {
            String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int type = cursor.getInt(cursor.getColumnIndex("msg_type"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            baseMessage = BaseMessage.obtainTmpMessage();
            baseMessage.setId(msgId);
            baseMessage.setStanzaId(stanzaId);
            baseMessage.setFrom(new GzbId(from));
            baseMessage.setTo(new GzbId(to));
            baseMessage.setTimestamp(timestamp);
            baseMessage.setType(BaseMessage.MessageType.fromInt(type));
            baseMessage.setStatus(BaseMessage.MessageStatus.fromInt(status));
            baseMessage.setDirection(BaseMessage.MessageDirection.fromInt(direction));
        }

        CursorUtils.close(cursor);

        return baseMessage;
    }

    public static BaseMessage getBaseMessageById(String msgId) {
        BaseMessage baseMessage = null;
        String sql = SQLiteQueryBuilder.select("_id", "timestamp",
                "msg_type")
                .from("baseMessage")
                .where("msg_id = ?")
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{msgId});

        if (cursor != null && cursor.moveToFirst()) {
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            int messageType = cursor.getInt(cursor.getColumnIndex("msg_type"));

            BaseMessage.MessageType type = BaseMessage.MessageType.fromInt(messageType);
            switch (type) {
                case TEXT:
                    baseMessage = TextMessageHelper.getTextMessage(msgId);
                    break;
                case FILE:
                    baseMessage = FileMessageHelper.getFileMessage(msgId);
                    break;
                case VIDEO:
                    baseMessage = VideoMessageHelper.getVideoMessage(msgId);
                    break;
                case IMAGE:
                    baseMessage = ImageMessageHelper.getImageMessage(msgId);
                    break;
                case VOICE:
                    baseMessage = VoiceMessageHelper.getVoiceMessage(msgId);
                    break;
                case NOTIFY:
                    baseMessage = NotifyMessageHelper.getNotifyMessage(msgId);
                    break;
                case MULTI_CONTENT:
                    baseMessage = MultiContentMessageHelper.getMultiContentMessage(msgId);
                    break;
                case FUNCTION:
                    baseMessage = FunctionMessageHelper.getFunctionMessage(msgId);
                    break;
                case CUSTOM:
                    baseMessage = CustomMessageHelper.getCustomMessage(msgId);
                    break;
                case EMOTICON:
                    baseMessage = EmoticonMessageHelper.getEmoticonMessage(msgId);
                    break;
                case RED_PACKET:
                    baseMessage = RedPacketMessageHelper.getRedPacketMessage(msgId);
                    break;
                case RICH_CONTENT:
                    baseMessage = RichContentMessageHelper.getRichContentMessage(msgId);
                    break;
                default:
                    break;
            }

            if (baseMessage != null) {
                // The row id is set only on a message the type helper actually built.
                baseMessage.setRowId(rowId);
            }

        }

        CursorUtils.close(cursor);


        return baseMessage;
    }

    public static BaseMessage getBaseMessageByStanzaId(String stanzaId) {
        BaseMessage baseMessage = null;
        String sql = SQLiteQueryBuilder.select("timestamp",
                "msg_type",
                "msg_from",
                "msg_to",
                "chat_with",
                "msg_id",
                "sender_jid",
                "direction",
                "chat_with")
                .from("baseMessage")
                .where("stanza_id = ?")
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{stanzaId});

        if (cursor != null && cursor.moveToFirst()) {
            BaseMessage.MessageType msgType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
            BaseMessage.MessageDirection direction = BaseMessage.MessageDirection.fromInt(cursor.getInt(cursor.getColumnIndex("direction")));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String to = cursor.getString(cursor.getColumnIndex("msg_to"));
            String peerJid = cursor.getString(cursor.getColumnIndex("chat_with"));
            String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));

            baseMessage = BaseMessage.obtainTmpMessage();
            baseMessage.setStanzaId(stanzaId);
            baseMessage.setId(msgId);
            baseMessage.setChatWithId(new GzbId(peerJid));
            baseMessage.setFrom(new GzbId(from));
            baseMessage.setTo(new GzbId(to));
            if (!TextUtils.isEmpty(senderJid)) {
                baseMessage.setSenderId(new GzbId(senderJid));
            }
            baseMessage.setTimestamp(timestamp);
            baseMessage.setDirection(direction);
            baseMessage.setType(msgType);

        }

        CursorUtils.close(cursor);

        return baseMessage;
    }


    public static long getUnreadMessageCountByChatWith(String chatWith) {
        return ReceiveMsgUnreadNumMgr.getInstance().getUnReadCountBy(chatWith);
    }

    public static List<BaseMessage> getBaseMessageList(String chatWith, int limit, int offset, GzbConversationType type) {
        List<BaseMessage> baseMessages = new ArrayList<>();
        String sql = SQLiteQueryBuilder.select("_id", "msg_id", "timestamp", "msg_type")
                .from("baseMessage")
                .where("chat_with = ?")
                .orderBy("timestamp")
                .desc()
                .limit(limit)
                .offset(offset)
                .build();

        // The stored chat_with is the JID built from chatWith and the conversation type, not the
        // raw id.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{GzbIdUtils.generateUserJid(chatWith, type)});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage baseMessage = null;
                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                BaseMessage.MessageType messageType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
                switch (messageType) {
                    case TEXT:
                        baseMessage = TextMessageHelper.getTextMessage(messageId);
                        break;
                    case FILE:
                        baseMessage = FileMessageHelper.getFileMessage(messageId);
                        break;
                    case VIDEO:
                        baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                        break;
                    case IMAGE:
                        baseMessage = ImageMessageHelper.getImageMessage(messageId);
                        break;
                    case VOICE:
                        baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                        break;
                    case NOTIFY:
                        baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                        break;
                    case MULTI_CONTENT:
                        baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                        break;
                    case FUNCTION:
                        baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                        break;
                    case CUSTOM:
                        baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                        break;
                    case EMOTICON:
                        baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                        break;
                    case RED_PACKET:
                        baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                        break;
                    case RICH_CONTENT:
                        baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                        break;
                    default:
                        break;
                }

                if (baseMessage != null) {
                    baseMessage.setRowId(rowId);
                    baseMessages.add(baseMessage);
                }
                cursor.moveToNext();
            }
        }

        // Close cursor.
        CursorUtils.close(cursor);

        // Return message list.
        return baseMessages;
    }

    public static List<BaseMessage> getBaseMessageList(String chatWith, GzbConversationType type) {
        List<BaseMessage> baseMessages = new ArrayList<>();

        String sql = SQLiteQueryBuilder.select("msg_id", "timestamp",
                "msg_type")
                .from("baseMessage")
                .where("chat_with = ?")
                .orderBy("timestamp")
                .desc()
                .build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{GzbIdUtils.generateUserJid(chatWith, type)});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage baseMessage = null;
                String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                BaseMessage.MessageType messageType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
                switch (messageType) {
                    case TEXT:
                        baseMessage = TextMessageHelper.getTextMessage(messageId);
                        break;
                    case FILE:
                        baseMessage = FileMessageHelper.getFileMessage(messageId);
                        break;
                    case VIDEO:
                        baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                        break;
                    case IMAGE:
                        baseMessage = ImageMessageHelper.getImageMessage(messageId);
                        break;
                    case VOICE:
                        baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                        break;
                    case NOTIFY:
                        baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                        break;
                    case MULTI_CONTENT:
                        baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                        break;
                    case FUNCTION:
                        baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                        break;
                    case CUSTOM:
                        baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                        break;
                    case EMOTICON:
                        baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                        break;
                    case RED_PACKET:
                        baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                        break;
                    case RICH_CONTENT:
                        baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                        break;
                    default:
                        break;
                }

                if (baseMessage != null) {
                    baseMessages.add(baseMessage);
                }
                cursor.moveToNext();
            }
        }

        // Close cursor.
        CursorUtils.close(cursor);
        // Return message list.
        return baseMessages;
    }

    public static List<BaseMessage> getBaseMessageList(String chatWith, BaseMessage.MessageType filterType, GzbConversationType type) {
        List<BaseMessage> baseMessages = new ArrayList<>();

        String sql = SQLiteQueryBuilder.select("msg_id", "timestamp",
                "msg_type")
                .from("baseMessage")
                .where("chat_with = ?")
                .orderBy("timestamp")
                .desc()
                .build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{GzbIdUtils.generateUserJid(chatWith, type)});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage baseMessage = null;
                String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                BaseMessage.MessageType messageType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
                // The type filter runs in Java over every message of the chat, not in SQL.
                if (messageType == filterType) {
                    switch (filterType) {
                        case TEXT:
                            baseMessage = TextMessageHelper.getTextMessage(messageId);
                            break;
                        case FILE:
                            baseMessage = FileMessageHelper.getFileMessage(messageId);
                            break;
                        case VIDEO:
                            baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                            break;
                        case IMAGE:
                            baseMessage = ImageMessageHelper.getImageMessage(messageId);
                            break;
                        case VOICE:
                            baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                            break;
                        case NOTIFY:
                            baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                            break;
                        case MULTI_CONTENT:
                            baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                            break;
                        case FUNCTION:
                            baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                            break;
                        case CUSTOM:
                            baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                            break;
                        case EMOTICON:
                            baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                            break;
                        case RED_PACKET:
                            baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                            break;
                        case RICH_CONTENT:
                            baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                            break;
                        default:
                            break;
                    }

                    if (baseMessage != null) {
                        baseMessages.add(baseMessage);
                    }
                }
                cursor.moveToNext();
            }
        }

        // Close cursor.
        CursorUtils.close(cursor);
        // Return message list.
        return baseMessages;
    }

    private static BaseMessage getBaseMessageFromCursor(Cursor cursor) {
        BaseMessage baseMessage = null;
        String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
        BaseMessage.MessageType messageType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
        switch (messageType) {
            case TEXT:
                baseMessage = TextMessageHelper.getTextMessage(messageId);
                break;
            case FILE:
                baseMessage = FileMessageHelper.getFileMessage(messageId);
                break;
            case VIDEO:
                baseMessage = VideoMessageHelper.getVideoMessage(messageId);
                break;
            case IMAGE:
                baseMessage = ImageMessageHelper.getImageMessage(messageId);
                break;
            case VOICE:
                baseMessage = VoiceMessageHelper.getVoiceMessage(messageId);
                break;
            case NOTIFY:
                baseMessage = NotifyMessageHelper.getNotifyMessage(messageId);
                break;
            case MULTI_CONTENT:
                baseMessage = MultiContentMessageHelper.getMultiContentMessage(messageId);
                break;
            case FUNCTION:
                baseMessage = FunctionMessageHelper.getFunctionMessage(messageId);
                break;
            case CUSTOM:
                baseMessage = CustomMessageHelper.getCustomMessage(messageId);
                break;
            case EMOTICON:
                baseMessage = EmoticonMessageHelper.getEmoticonMessage(messageId);
                break;
            case RED_PACKET:
                baseMessage = RedPacketMessageHelper.getRedPacketMessage(messageId);
                break;
            case RICH_CONTENT:
                baseMessage = RichContentMessageHelper.getRichContentMessage(messageId);
                break;
            default:
                break;
        }

        if (baseMessage != null) {
            final int columnIndex = cursor.getColumnIndex("_id");

            // The _id column is optional because some callers do not select it.
            if (columnIndex >= 0) {
                baseMessage.setRowId(cursor.getLong(columnIndex));
            }
        }
        return baseMessage;
    }

    public static List<BaseMessage> getBaseMessageList(String chatWith, GzbConversationType type, int limit, long lastStamp) {
        List<BaseMessage> baseMessages = new ArrayList<>();
        String sql = SQLiteQueryBuilder.select("_id", "msg_id", "msg_type")
                .from("baseMessage")
                .where("chat_with = ? AND timestamp<= ?")
                .orderBy("timestamp")
                .desc()
                .limit(limit)
                .build();

        // The bound timestamp is inclusive, so a page that starts at lastStamp repeats messages
        // carrying exactly that stamp.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{GzbIdUtils.generateUserJid(chatWith, type), String.valueOf(lastStamp)});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage baseMessage = getBaseMessageFromCursor(cursor);
                if (baseMessage != null) {
                    baseMessages.add(baseMessage);
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);

        return baseMessages;
    }

    /**
     * Update status and timestamp of baseMessage.
     */
    public static long updateBaseMessage(Context context, BaseMessage baseMessage) {
        // Only status and timestamp are written. Other fields of baseMessage are ignored.
        final SQLiteDatabase db = DBHelper.getWritableDatabase();

        // Update message content:
        final ContentValues baseValues = new ContentValues();
        baseValues.put("status", baseMessage.getStatus().getValue());
        baseValues.put("timestamp", baseMessage.getTimestamp());

        final long count = db.update("baseMessage", baseValues,
                "msg_id = ?",
                new String[]{baseMessage.getId()});
        Logger.i(TAG, "updateBaseMessage" + " baseMessage:" + baseMessage + ", count:" + count);

        if (0 < count) {
            // The caches get the re-read database copy. Observers get the message as passed in.
            BaseMessage curMessage = getBaseMessageById(baseMessage.getId());
            putLastMsg(curMessage);
            updateSendingMessages(curMessage);
            updateConversation(context, baseMessage);
        }
        return count;
    }

    /**
     * Insert baseMessage into database.
     *
     * @return true if the message was newly inserted and is not older than the last fetch timestamp
     */
    public static boolean insertBaseMessage(Context context, BaseMessage baseMessage) {
        boolean needFetch = false;
        boolean isUpdate = false;
        boolean needNotify = false;
        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        // This runs inside the outer transaction when called from bulkInsertBaseMessage.
        // Exceptions are swallowed here, so the outer batch carries on to the next message.
        DBHelper.beginTransaction();
        try {
            // If message has existed, then only update its timestamp.
            BaseMessage baseMsg = getBaseMessageById(baseMessage.getId());

            if (baseMsg != null) {
                isUpdate = true;
                // For sent message, sync the un-read count.
                if (baseMessage.getDirection() == BaseMessage.MessageDirection.SEND) {
                    // Only sent messages resync their unread count. It is written for this stanza
                    // and for older messages of the same chat.
                    if (baseMsg.getUnReadNum() != baseMessage.getUnReadNum()) {
                        updateUnreadNumByStanzaId(null, baseMessage.getStanzaId(), baseMessage.getUnReadNum(), baseMessage.getTimestamp(), GzbJid.getJid(baseMessage.getChatWithId()));
                    }
                }
                // Fires only when the stored copy is already read and the incoming copy is unread.
                // The server is then told that the stanza has been read.
                if (!baseMsg.isUnread() && baseMessage.isUnread()) {
                    //已读消息要告诉服务器
                    GzbIMClient.getInstance().chatMessageModule().readMessage(baseMsg.getStanzaId());
                }

            } else {
                // If message doesn't exist, insert message.
                if (baseMessage.isUnread()) {
                    // The per-chat unread counter is raised only for new unread messages.
                    // Re-inserting an existing unread message does not count it twice.
                    ReceiveMsgUnreadNumMgr.getInstance().increaseOne(GzbJid.getJid(baseMessage.getChatWithId()), baseMessage.getTimestamp());
                }

                // Insert message into its type table.
                switch (baseMessage.getType()) {
                    case TEXT:
                        TextMessageHelper.insertTextMessage((TextMessage) baseMessage);
                        break;
                    case FILE:
                        FileMessageHelper.insertFileMessage((FileMessage) baseMessage);
                        break;
                    case VIDEO:
                        VideoMessageHelper.insertVideoMessage((VideoMessage) baseMessage);
                        break;
                    case IMAGE:
                        ImageMessageHelper.insertImageMessage((ImageMessage) baseMessage);
                        break;
                    case VOICE:
                        VoiceMessageHelper.insertVoiceMessage((VoiceMessage) baseMessage);
                        break;
                    case NOTIFY:
                        NotifyMessageHelper.insertNotifyMessage((NotifyMessage) baseMessage);
                        break;
                    case MULTI_CONTENT:
                        MultiContentMessageHelper.insertMultiContentMessage((MultiContentMessage) baseMessage);
                        break;
                    case FUNCTION:
                        FunctionMessageHelper.insertFunctionMessage((FunctionMessage) baseMessage);
                        break;
                    case CUSTOM:
                        CustomMessageHelper.insertCustomMessage((CustomMessage) baseMessage);
                        break;
                    case EMOTICON:
                        EmoticonMessageHelper.insertEmoticonMessage((EmoticonMessage) baseMessage);
                        break;
                    case RED_PACKET:
                        RedPacketMessageHelper.insertRedPacketMessage((RedPacketMessage) baseMessage);
                        break;
                    case RICH_CONTENT:
                        RichContentMessageHelper.insertRichContentMessage((RichContentMessage) baseMessage);
                        break;
                    default:
                        break;
                }
                final ContentValues baseValues = new ContentValues();
                final int messageType = baseMessage.getType().getValue();

                baseValues.put("msg_id", baseMessage.getId());
                baseValues.put("stanza_id", baseMessage.getStanzaId());
                baseValues.put("msg_from", GzbJid.getJid(baseMessage.getFrom()));
                baseValues.put("msg_to", GzbJid.getJid(baseMessage.getTo()));
                baseValues.put("chat_with", GzbJid.getJid(baseMessage.getChatWithId()));
                baseValues.put("msg_type", messageType);
                baseValues.put("timestamp", baseMessage.getTimestamp());
                baseValues.put("direction", baseMessage.getDirection().getValue());
                // A null sender is stored as an empty string. getBaseMessageByStanzaId treats an
                // empty value as "no sender".
                baseValues.put("sender_jid", (null == baseMessage.getSenderId() ? "" : GzbJid.getJid(baseMessage.getSenderId())));
                baseValues.put("is_sync", baseMessage.isSync() ? 1 : 0);
                baseValues.put("status", baseMessage.getStatus().getValue());
                baseValues.put("unread", baseMessage.isUnread() ? 1 : 0);
                baseValues.put("unread_num", baseMessage.getUnReadNum());
                baseValues.put("is_request_state", baseMessage.isRequestState() ? 1 : 0);
                baseValues.put("is_show_recent", baseMessage.isShowInRecent() ? 1 : 0);
                // insert returns the new row id, or -1 on failure. The caches change only on
                // success.
                long rowsAffected = db.insert("baseMessage", null, baseValues);
                if (0 < rowsAffected) {
                    putLastMsg(baseMessage);
                    updateSendingMessages(baseMessage);
                }

                // Insert unread number.
                final ContentValues unreadValues = new ContentValues();
                unreadValues.put("msg_id_2", baseMessage.getId());
                unreadValues.put("chat_with_2", GzbJid.getJid(baseMessage.getChatWithId()));
                unreadValues.put("unread_num_2", baseMessage.getUnReadNum());
                unreadValues.put("timestamp_2", baseMessage.getTimestamp());
                db.insert("baseMessage_unread_num", null, unreadValues);
                // A null context means the caller notifies later; bulkInsertBaseMessage passes
                // null and notifies once per chat.
                if (context != null) {
                    notifyConversation(context, baseMessage, QueryParamConstant.MethodType.ADD);
                }
            }

            if (isUpdate) {
                final ContentValues updateValues = new ContentValues();
                updateValues.put("timestamp", baseMessage.getTimestamp());

                final long count = db.update("baseMessage", updateValues,
                        "msg_id=?",
                        new String[]{baseMessage.getId()});

                // Caches and observers change only if a row was actually updated.
                if (0 < count) {
                    putLastMsg(baseMessage);
                    updateSendingMessages(baseMessage);
                    if (context != null) {
                        notifyConversation(context, baseMessage, QueryParamConstant.MethodType.UPDATE);
                    }
                }
            }

            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBHelper.endTransaction();
        }

        long lastTimestamp = 0L;

        try {
            // If the stamp is missing or not a number, lastTimestamp stays 0 and every new message
            // passes the check above.
            lastTimestamp = Long.valueOf(GzbIMClient.getInstance().chatMessageModule().getFetchMessageTimestamp());
        } catch (Exception e) {
        }
        // A message that already existed always counts as fetchable. A new one counts only if it
        // is not older than the stored fetch stamp, or if no valid stamp exists. For example, with
        // stamp 1000, a new message at 999 gives false and one at 1000 gives true.
        needFetch = isUpdate || (baseMessage.getTimestamp() >= lastTimestamp || lastTimestamp <= 0);
        needNotify = !isUpdate;
        // True only for a newly inserted message that passed the timestamp check. An update of an
        // existing row never reports true, because needNotify is false then.
        return needFetch && needNotify;
    }

    /**
     * Replacement rules for the per-chat last message. An empty slot is always filled. The same
     * message replaces itself only once its status is SUCCESS. Any other message needs a timestamp
     * at least equal to the cached one, so equal timestamps let the newer call win.
     */
    private static void putLastMsg(BaseMessage baseMessage) {
        if (baseMessage != null) {
            String jid = GzbJid.getJid(baseMessage.getChatWithId());
            BaseMessage last = sLastMsgsForChatWith.get(jid);
            if (last == null) {
                sLastMsgsForChatWith.put(GzbJid.getJid(baseMessage.getChatWithId()), baseMessage);
            } else if (baseMessage.equals(last) && baseMessage.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                sLastMsgsForChatWith.put(GzbJid.getJid(baseMessage.getChatWithId()), baseMessage);
            } else if (baseMessage.getTimestamp() >= last.getTimestamp()) {
                sLastMsgsForChatWith.put(GzbJid.getJid(baseMessage.getChatWithId()), baseMessage);
            }
        }
    }

    /**
     * A message id can be the last message of only one chat, but every entry is scanned because
     * the map is keyed by chat. Removal goes through the iterator, which the concurrent map allows
     * during iteration.
     */
    private static void removeLastMsg(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            Iterator<Map.Entry<String, BaseMessage>> iterator = sLastMsgsForChatWith.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, BaseMessage> entry = iterator.next();
                BaseMessage last = entry.getValue();
                if (msgId.equals(last.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The key must be the same JID string that putLastMsg stores.
     */
    private static void removeLastMsgByChatWith(String chatWith) {
        if (!TextUtils.isEmpty(chatWith)) {
            sLastMsgsForChatWith.remove(chatWith);
        }
    }

    public static void removeAllLastMsg() {
        sLastMsgsForChatWith.clear();
    }

    private static void removeSendingMessage(String msgId) {
        if (sSendingMessages != null) {
            sSendingMessages.remove(msgId);
        }
    }

    /**
     * Entries are matched by their chat_with JID string.
     */
    private static void removeSendingMessagesByChatWith(String chatWith) {
        if (sSendingMessages != null && chatWith != null) {
            Iterator<Map.Entry<String, BaseMessage>> iterator = sSendingMessages.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, BaseMessage> entry = iterator.next();
                BaseMessage msg = entry.getValue();
                if (chatWith.equals(GzbJid.getJid(msg.getChatWithId()))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Only outgoing messages are tracked. Any status other than SENDING drops the entry. A SENDING
     * message is added only if absent, so the first instance stays in the map.
     */
    private static void updateSendingMessages(BaseMessage msg) {
        if (sSendingMessages != null && msg != null && msg.getDirection() == BaseMessage.MessageDirection.SEND) {
            if (msg.getStatus() != BaseMessage.MessageStatus.SENDING) {
                sSendingMessages.remove(msg.getId());
            } else {
                BaseMessage sending = sSendingMessages.get(msg.getId());
                if (sending == null) {
                    sSendingMessages.put(msg.getId(), msg);
                }
            }
        }
    }

    /**
     * Resetting to null, not just clearing, forces a reload from the database on the next
     * getAllToReSendMessages.
     */
    public static void removeAllSendingMessages() {
        if (sSendingMessages != null) {
            sSendingMessages.clear();
            sSendingMessages = null;
        }
    }

    /**
     * Inserts all messages in one transaction and then sends at most one change notification per
     * chat. The notification carries the last qualifying message of that chat in list order.
     * forceNotify includes chats whose messages insertBaseMessage would not report.
     */
    public static void bulkInsertBaseMessage(final Context context, List<BaseMessage> msgs, boolean forceNotify) {
        if (!CollectionUtils.isEmpty(msgs)) {
            Map<String, BaseMessage> lastMsgs = new HashMap<>();

            DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                for (BaseMessage msg : msgs) {
                    // A null context here stops the per-message notifications inside
                    // insertBaseMessage.
                    boolean need = BaseMessageHelper.insertBaseMessage(null, msg);
                    if (forceNotify || need) {
                        // A later message of the same chat overwrites an earlier one in the map.
                        lastMsgs.put(GzbJid.getJid(msg.getChatWithId()), msg);
                    }
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.endTransaction();
            }

            Set<Map.Entry<String, BaseMessage>> entries = lastMsgs.entrySet();
            for (Map.Entry<String, BaseMessage> entry : entries) {
                String chatWith = entry.getKey();
                BaseMessage msg = entry.getValue();

                // Notifications are sent only after the transaction has ended, so observers query
                // committed data.
                if (context != null && msg != null) {
                    // Notify conversation list.
                    final Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath(msg.getType().getName()).appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName()).appendQueryParameter("batch", String.valueOf(true)).appendQueryParameter("message_id", msg.getId()).appendQueryParameter("from", GzbJid.getJid(msg.getFrom())).appendQueryParameter("to", GzbJid.getJid(msg.getTo())).appendQueryParameter("chat_with", GzbJid.getJid(msg.getChatWithId())).appendQueryParameter("message_status", String.valueOf(msg.getStatus().getValue())).appendQueryParameter("message_direction", String.valueOf((null == msg.getDirection() ? BaseMessage.MessageDirection.SEND.getValue() : msg.getDirection().getValue()))).build();
                    context.getContentResolver().notifyChange(BASE_MSG_URI, null);
                }
            }
        }
    }

    /**
     * Notifies only for messages that insertBaseMessage reports as new and fetchable.
     */
    public static void bulkInsertBaseMessage(final Context context, List<BaseMessage> msgs) {
        bulkInsertBaseMessage(context, msgs, false);
    }

    /**
     * get stanza id
     *
     * @param msgId
     * @return stanza id
     */
    public static String getStanzaId(@NonNull String msgId) {
        String sql = SQLiteQueryBuilder.select("stanza_id").from("baseMessage").where("baseMessage.msg_id = ?").build();

        // An empty string is returned when no row matches.
        String stanzaId = "";
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{msgId});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
            }
        }

        CursorUtils.close(cursor);
        return stanzaId;
    }

    /**
     * get message status
     *
     * @param msgId
     * @return message status
     */
    public static int getMessageStatus(@NonNull String msgId) {
        String sql = SQLiteQueryBuilder.select("status").from("baseMessage").where("baseMessage.msg_id = ?").build();

        // SUCCESS is returned when no row matches the id.
        int status = BaseMessage.MessageStatus.SUCCESS.getValue();
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{msgId});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("status"));
            }
        }

        CursorUtils.close(cursor);
        return status;
    }

    /**
     * Zero is passed as the mark timestamp, unlike the other reset calls, which pass the message
     * time.
     */
    public static void setMessagesReadedByChatWith(Context context, String chatWith) {
        ReceiveMsgUnreadNumMgr.getInstance().resetZero(chatWith, 0L);
    }

    public static void updateUnreadMessageByChatWith(Context context, String chatWith, BaseMessage message) {
        if (message != null) {
            // The counter is reset up to this message's timestamp. No notification is sent when
            // context is null.
            ReceiveMsgUnreadNumMgr.getInstance().resetZero(chatWith, message.getTimestamp());

            if (context != null) {
                // Notify conversation list.
                final Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath(message.getType().getName()).appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName()).appendQueryParameter("message_id", message.getId()).appendQueryParameter("from", GzbJid.getJid(message.getFrom())).appendQueryParameter("to", GzbJid.getJid(message.getTo())).appendQueryParameter("chat_with", GzbJid.getJid(message.getChatWithId())).appendQueryParameter("message_status", String.valueOf(message.getStatus().getValue())).appendQueryParameter("message_direction", String.valueOf((null == message.getDirection() ? BaseMessage.MessageDirection.SEND.getValue() : message.getDirection().getValue()))).build();
                context.getContentResolver().notifyChange(BASE_MSG_URI, null);
            }
        }
    }

    public static void setMessageReaded(Context context, BaseMessage msgReceived) {
        if (msgReceived != null) {
            // context must not be null here; it is dereferenced without a check.
            ReceiveMsgUnreadNumMgr.getInstance().resetZero(GzbJid.getJid(msgReceived.getChatWithId()), msgReceived.getTimestamp());
            // Notify conversation list.
            final Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath(msgReceived.getType().getName()).appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName()).appendQueryParameter("message_id", msgReceived.getId()).appendQueryParameter("from", GzbJid.getJid(msgReceived.getFrom())).appendQueryParameter("to", GzbJid.getJid(msgReceived.getTo())).appendQueryParameter("chat_with", GzbJid.getJid(msgReceived.getChatWithId())).appendQueryParameter("message_status", String.valueOf(msgReceived.getStatus().getValue())).appendQueryParameter("message_direction", String.valueOf((null == msgReceived.getDirection() ? BaseMessage.MessageDirection.SEND.getValue() : msgReceived.getDirection().getValue()))).build();

            context.getContentResolver().notifyChange(BASE_MSG_URI, null);
        }
    }

    /**
     * Checks the transfer status of unsynced sent messages still marked as sending.
     */
    public static void updateMessageStatus() {

        // Selects outgoing, unsynced messages that are still in the SENDING state.
        String selection = "status = ?";
        String selection1 = "direction = ? and is_sync = ?";
        String args[] = new String[]{String.valueOf(BaseMessage.MessageStatus.SENDING.getValue()), String.valueOf(BaseMessage.MessageDirection.SEND.getValue()), String.valueOf(0)};
        String sql = SQLiteQueryBuilder.select("msg_id", "chat_with", "msg_type")
                .from("baseMessage")
                .where(selection)
                .and(selection1)
                .build();

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String msgId;
                BaseMessage.MessageType msgType;
                boolean isUpdate = false;

                msgType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
                msgId = cursor.getString(cursor.getColumnIndex("msg_id"));

                // Types without an attachment always count as updatable. Attachment types ask
                // their helper about the transfer state. NOTIFY, MULTI_CONTENT and CUSTOM stay
                // false.
                switch (msgType) {
                    case TEXT:
                    case FUNCTION:
                    case EMOTICON:
                    case RED_PACKET:
                    case RICH_CONTENT:
                        isUpdate = true;
                        break;
                    case FILE:
                        isUpdate = FileMessageHelper.updateTrasferStatus(msgId);
                        break;
                    case VIDEO:
                        isUpdate = VideoMessageHelper.updateTrasferStatus(msgId);
                        break;
                    case IMAGE:
                        isUpdate = ImageMessageHelper.updateTrasferStatus(msgId);
                        break;
                    case VOICE:
                        isUpdate = VoiceMessageHelper.updateTrasferStatus(msgId);
                        break;
                    default:
                        break;
                }

                if (isUpdate) {
                    final ContentValues updateValues = new ContentValues();
                }
            }
        }
        CursorUtils.close(cursor);
    }

    /**
     * Update unread_number of baseMessage.
     */
    public static void updateUnreadNumByStanzaId(Context context, String stanzaId, int unreadNum) {
        // Update message unread number:
        final ContentValues baseValues = new ContentValues();


        // The side table row is matched with msg_id_2 against the given stanzaId.
        baseValues.put("unread_num_2", unreadNum);
        final long count = DBHelper.getWritableDatabase().update("baseMessage_unread_num", baseValues,
                "msg_id_2 = ?", new String[]{stanzaId});

        Logger.d(TAG, "updateUnreadNumByStanzaId, stanzaId: " + stanzaId + ", num: " + unreadNum + ", result: " + count);

        // Notify conversation with status update.
        if (context != null) {
            // The message is looked up again to fill the notification. A stanzaId with no base row
            // gives null here.
            BaseMessage chatMessage = getBaseMessageByStanzaId(stanzaId);
            Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath("unread_num").appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName()).appendQueryParameter("batch", String.valueOf(false)).appendQueryParameter("message_id", chatMessage.getId()).appendQueryParameter("chat_with", GzbJid.getJid(chatMessage.getChatWithId())).build();

            context.getContentResolver().notifyChange(BASE_MSG_URI, null);
        }
    }

    /**
     * Update unread_number of baseMessage and of older messages in the same chat.
     */
    public static void updateUnreadNumByStanzaId(Context context, String stanzaId, int unreadNum, long curMarkStamp, String chatWithJid) {
        // Update message unread number:
        final ContentValues baseValues = new ContentValues();
        baseValues.put("unread_num_2", unreadNum);

        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Updates this message and every older message of the same chat whose unread count is
        // higher. For example, marking num 2 at time 500 sets rows at or before 500 from 5 to 2.
        // Rows already at 1 are left alone, so counts only go down.
        final long count = db.update("baseMessage_unread_num", baseValues, "msg_id_2 = ? OR (timestamp_2 <= ? AND unread_num_2 > ? AND chat_with_2 = ?)", new String[]{stanzaId, String.valueOf(curMarkStamp), String.valueOf(unreadNum), String.valueOf(chatWithJid)});

        Logger.d(TAG, "updateUnreadNumByStanzaId, stanzaId: " + stanzaId + ", num: " + unreadNum + ", timestamp: " + curMarkStamp + ", chatWithJid: " + chatWithJid + ", result: " + count);

        if (context != null) {
            BaseMessage chatMessage = getBaseMessageByStanzaId(stanzaId);
            Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath("unread_num").appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName()).appendQueryParameter("batch", String.valueOf(false)).appendQueryParameter("message_id", chatMessage.getId()).appendQueryParameter("chat_with", GzbJid.getJid(chatMessage.getChatWithId())).build();

            context.getContentResolver().notifyChange(BASE_MSG_URI, null);
        }
    }

    public static void updateUnreadNums(Context context, List<MsgStateEvent.MarkReadMsg> markReadMsgs) {
        if (markReadMsgs != null && !markReadMsgs.isEmpty()) {

            for (MsgStateEvent.MarkReadMsg markReadMsg : markReadMsgs) {
                final String stanzaId = markReadMsg.getId();
                final int unreadNum = markReadMsg.getUnReadNum();

                final ContentValues baseValues = new ContentValues();
                baseValues.put("unread_num_2", unreadNum);
                // Without a chat JID, only the row for this stanza is updated. Older messages are
                // not touched.
                if (TextUtils.isEmpty(markReadMsg.getChatWithJid())) {
                    final long count = DBHelper.getWritableDatabase().update("baseMessage_unread_num", baseValues, "msg_id_2 = ?", new String[]{stanzaId});

                    Logger.d(TAG, "updateUnreadNums, stanzaId: " + stanzaId + ", num: " + unreadNum + ", result: " + count);
                } else {
                    final SQLiteDatabase db = DBHelper.getWritableDatabase();
                    final long count = db.update("baseMessage_unread_num", baseValues, "msg_id_2 = ? OR (timestamp_2 <= ? AND unread_num_2 > ? AND chat_with_2 = ?)", new String[]{stanzaId, String.valueOf(markReadMsg.getTimestamp()), String.valueOf(unreadNum), String.valueOf(markReadMsg.getChatWithJid())});

                    Logger.d(TAG, "updateUnreadNums, stanzaId: " + stanzaId + ", num: " + unreadNum + ", timestamp: " + markReadMsg.getTimestamp() + ", chatWithJid: " + markReadMsg.getChatWithJid() + ", result: " + count);
                }
            }

            // One batched notification covers the whole list, with no message id.
            if (context != null) {
                Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon().appendPath("unread_num").appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName()).appendQueryParameter("batch", String.valueOf(true)).build();
                context.getContentResolver().notifyChange(BASE_MSG_URI, null);
            }
        }
    }

    public static int getUnReadNumByStanzaId(String stanza) {
        String[] projection = new String[]{"unread_num_2"};

        String selection = "msg_id_2 = ? ";

        // Reads from the side table by msg_id_2. It returns 0 when no row exists.
        Cursor cursor = DBHelper.getWritableDatabase().query("baseMessage_unread_num", projection, selection, new String[]{stanza}, null, null, null);
        int unreadNum = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                unreadNum = cursor.getInt(0);
            }
        }
        CursorUtils.close(cursor);

        return unreadNum;
    }

    /**
     * Notify database-changing.
     */
    public static void notifyConversation(Context context, BaseMessage baseMessage, QueryParamConstant.MethodType method) {
        // Notify conversation with latest message.
        final Uri BASEMESSAGE_URI = BaseMessageTable.CONTENT_URI.buildUpon()
                .appendPath(baseMessage.getType().getName())
                .appendQueryParameter("method", method.getName())
                .appendQueryParameter("message_id", baseMessage.getId())
                .appendQueryParameter("from", GzbJid.getJid(baseMessage.getFrom()))
                .appendQueryParameter("to", GzbJid.getJid(baseMessage.getTo()))
                .appendQueryParameter("chat_with", GzbJid.getJid(baseMessage.getChatWithId()))
                .appendQueryParameter("message_status", String.valueOf(baseMessage.getStatus().getValue()))
                .appendQueryParameter("message_direction", String.valueOf((null == baseMessage.getDirection() ? BaseMessage.MessageDirection.SEND.getValue() : baseMessage.getDirection().getValue())))
                .build();

        context.getContentResolver().notifyChange(BASEMESSAGE_URI, null);
    }

    private static void updateConversation(Context context, BaseMessage baseMessage) {
        if (baseMessage != null) {
            // The flag comes from a fresh database query, not from the cache. Observers can use it
            // to decide whether the conversation preview changes.
            boolean isLastMsg = isLastBaseMessage(baseMessage.getId(), GzbJid.getJid(baseMessage.getChatWithId()));

            // Notify conversation update with status.
            final Uri BASEMESSAGE_URI = BaseMessageTable.CONTENT_URI.buildUpon()
                    .appendPath(baseMessage.getType().getName())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("message_id", baseMessage.getId())
                    .appendQueryParameter("from", GzbJid.getJid(baseMessage.getFrom()))
                    .appendQueryParameter("to", GzbJid.getJid(baseMessage.getTo()))
                    .appendQueryParameter("chat_with", GzbJid.getJid(baseMessage.getChatWithId()))
                    .appendQueryParameter("message_status", String.valueOf(baseMessage.getStatus().getValue()))
                    .appendQueryParameter("last_message_flag", String.valueOf(isLastMsg))
                    .build();

            context.getContentResolver().notifyChange(BASEMESSAGE_URI, null);
        }
    }

    // Deletes the type-specific row and drops the message from the sending cache.
    private static void deleteMessage(BaseMessage.MessageType msgType, String id) {
        switch (msgType) {
            case TEXT:
                TextMessageHelper.deleteTextMessageById(id);
                break;
            case FILE:
                FileMessageHelper.deleteFileMessageById(id);
                break;
            case VIDEO:
                VideoMessageHelper.deleteVideoMessageById(id);
                break;
            case IMAGE:
                ImageMessageHelper.deleteImageMessageById(id);
                break;
            case VOICE:
                VoiceMessageHelper.deleteVoiceMessageById(id);
                break;
            case MULTI_CONTENT:
                MultiContentMessageHelper.deleteMultiContentMessageById(id);
                break;
            case FUNCTION:
                FunctionMessageHelper.deleteFunctionMessageById(id);
                break;
            case CUSTOM:
                CustomMessageHelper.deleteCustomMessageById(id);
                break;
            case EMOTICON:
                EmoticonMessageHelper.deleteEmoticonMessageById(id);
                break;
            case RED_PACKET:
                RedPacketMessageHelper.deleteRedPacketMessageById(id);
                break;
            case RICH_CONTENT:
                RichContentMessageHelper.deleteMessageById(id);
                break;
            default:
                break;
        }
        // Deleting always drops the id from the resend list, whatever the type.
        removeSendingMessage(id);
    }


    /**
     * Only the row whose msg_id equals msgId is read for the notification and deleted, and msgId
     * goes to the type helper and the caches.
     */
    public static void deleteMessageByMessageId(Context context, @NonNull String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            BaseMessage.MessageType msgType;
            BaseMessage.MessageStatus msgStatus;
            String msgFrom;
            String msgTo;
            int direction;
            String sql = SQLiteQueryBuilder.select("msg_from",
                    "msg_to",
                    "chat_with",
                    "msg_type",
                    "direction",
                    "status")
                    .from("baseMessage")
                    .where("msg_id = ?")
                    .build();

            final SQLiteDatabase db = DBHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{msgId});

            if (cursor != null && cursor.moveToFirst()) {
                msgType = BaseMessage.MessageType.fromInt(cursor.getInt(cursor.getColumnIndex("msg_type")));
                msgStatus = BaseMessage.MessageStatus.fromInt(cursor.getInt(cursor.getColumnIndex("status")));
                msgFrom = cursor.getString(cursor.getColumnIndex("msg_from"));
                msgTo = cursor.getString(cursor.getColumnIndex("msg_to"));
                direction = cursor.getInt(cursor.getColumnIndex("direction"));

                // The type row is removed before the base row, while msgType is still known from
                // the cursor.
                deleteMessage(msgType, msgId);

                final long count = db.delete("baseMessage",
                        "msg_id = ?",
                        new String[]{msgId});

                if (0 < count) {
                    // The last-message cache entry is dropped only if a base row was actually
                    // deleted. The next read then requeries the database.
                    removeLastMsg(msgId);
                }

                if (context != null) {
                    // Notify conversation with status update.
                    Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon()
                            .appendPath(msgType.getName())
                            .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                            .appendQueryParameter("message_id", msgId)
                            .appendQueryParameter("from", msgFrom)
                            .appendQueryParameter("to", msgTo)
                            .appendQueryParameter("message_status", String.valueOf(msgStatus.getValue()))
                            .build();

                    context.getContentResolver().notifyChange(BASE_MSG_URI, null);
                }
            }
            CursorUtils.close(cursor);
        }
    }

    /**
     * chatWith is expanded to the stored JID for the queries. The caches, however, are cleared
     * with the raw chatWith value.
     */
    public static void deleteMessageByChatWith(String chatWith, GzbConversationType type) {
        final SQLiteDatabase db = DBHelper.getWritableDatabase();

        try {
            String peerId = GzbIdUtils.generateUserJid(chatWith, type);
            DBHelper.beginTransaction();

            String sql = SQLiteQueryBuilder.select("msg_id")
                    .from("baseMessage")
                    .where("chat_with = ?")
                    .orderBy("timestamp")
                    .desc()
                    .build();
            Cursor cursor = db.rawQuery(sql, new String[]{GzbIdUtils.generateUserJid(chatWith, type)});
            if (cursor != null) {
                cursor.moveToFirst();
                StringBuilder selectionSb = null;
                int count = 0;

                // Delete type-specific rows in batches of up to 100 ids.
                while (!cursor.isAfterLast()) {
                    String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
                    if (selectionSb == null) {
                        selectionSb = new StringBuilder();
                        selectionSb.append("msg_id").append(" IN (");
                    }

                    if (count > 0) {
                        selectionSb.append(',');
                    }
                    selectionSb.append("'").append(String.valueOf(messageId).replace("'", "''")).append("'");
                    ++count;
                    cursor.moveToNext();
                    // A batch is flushed once 100 ids have been collected or the cursor reaches
                    // its end. For example, 250 ids give batches of 100, 100 and 50.
                    if (count >= 100 || cursor.isAfterLast()) {
                        selectionSb.append(')');
                        final String conditionString = selectionSb.toString();
                        db.delete("textMessage", conditionString, null);
                        db.delete("imageMessage", conditionString, null);
                        db.delete("videoMessage", conditionString, null);
                        db.delete("voiceMessage", conditionString, null);
                        db.delete("redPacketMessage", conditionString, null);
                        db.delete("fileMessage", conditionString, null);
                        db.delete("functionMessage", conditionString, null);
                        db.delete("emoticonMessage", conditionString, null);
                        db.delete("customMessage", conditionString, null);
                        db.delete("multiContentMessage", conditionString, null);
                        db.delete("notifyMessage", conditionString, null);
                        selectionSb = null;
                        count = 0;
                    }
                }

                // The base rows are removed in one statement after all type rows are gone.
                db.delete("baseMessage", "chat_with = ?", new String[]{peerId});
                CursorUtils.close(cursor);
            }

            removeLastMsgByChatWith(chatWith);
            removeSendingMessagesByChatWith(chatWith);

            // Everything, including the cache clears, is committed together. Any exception leaves
            // the transaction unmarked, so it is rolled back.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "delete messages error " + e);
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * Clears the listed tables and both caches without a transaction.
     */
    public static void delAllMessages() {
        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete("baseMessage", null, null);
        db.delete("textMessage", null, null);
        db.delete("imageMessage", null, null);
        db.delete("voiceMessage", null, null);
        db.delete("fileMessage", null, null);
        db.delete("notifyMessage", null, null);
        db.delete("customMessage", null, null);
        db.delete("functionMessage", null, null);
        db.delete("multiContentMessage", null, null);

        removeAllLastMsg();
        removeAllSendingMessages();
    }

    /**
     * selection is raw SQL applied to both the select and the delete, so it must name baseMessage
     * columns.
     */
    private static void delMessagesByConditions(Context context, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = null;
        long maxStamp = 0;

        long oldMaxStamp = 0;
        try {
            // An unreadable stored stamp is treated as 0, so any deleted timestamp will raise it.
            oldMaxStamp = Long.valueOf(UserPreHelper.getLastFetchRecentMsgStamp(context));
        } catch (Exception e) {
            oldMaxStamp = 0;
        }

        try {
            BaseMessage.MessageType type;
            String msgId;
            String chatWith;
            long msgTime = 0;
            boolean isDeleted = false;

            String sql = SQLiteQueryBuilder.select("msg_id", "msg_type", "chat_with",
                    "timestamp")
                    .from("baseMessage")
                    .where(selection).build();

            cursor = db.rawQuery(sql, selectionArgs);

            // The transaction starts after the query has run but covers every delete.
            DBHelper.beginTransaction();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
                msgTime = cursor.getLong(cursor.getColumnIndex("timestamp"));

                // Tracks the newest timestamp among the deleted messages.
                if (msgTime > maxStamp) {
                    maxStamp = msgTime;
                }

                // If the deleted message is the cached last message of its chat, the chat's unread
                // counter and its conversation are cleared too. A chat missing from the cache
                // keeps its conversation.
                BaseMessage msg = sLastMsgsForChatWith.get(chatWith);
                if (msg != null && msg.getId().equals(msgId)) {
                    Logger.i(TAG, "deleted last message:" + msgId + ", chat with:" + chatWith);
                    ReceiveMsgUnreadNumMgr.getInstance().resetZero(chatWith, msgTime);
                    // Delete corresponding conversation too.
                    ConversationHelper.deleteConversationByChatWith(chatWith);
                }

                type = BaseMessage.MessageType.fromInt(msgType);
                deleteMessage(type, msgId);
                removeLastMsg(msgId);

                isDeleted = true;
                cursor.moveToNext();
            }

            // The base rows are deleted only if the cursor returned at least one row.
            if (isDeleted) {
                int rows = db.delete("baseMessage", selection, selectionArgs);
                Logger.d(TAG, "delete messages WHERE " + selection + ", ARG:" + Arrays.toString(selectionArgs) + ", TOTAL:" + rows);
                // Update last fetch stamp.
                if (maxStamp > oldMaxStamp) {
                    // The stamp is saved one past the newest deleted message, so a later fetch
                    // starts after it. For example, maxStamp 1700 is saved as "1701".
                    UserPreHelper.saveLastFetchRecentMsgStamp(context, String.valueOf(maxStamp + 1L));
                }
            }

            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "ERROR in del message by conditions:" + e);
        } finally {
            CursorUtils.close(cursor);
            DBHelper.endTransaction();
        }
    }

    public static void delAllUnReadMessages(Context context, long timestamp) {
        // The timestamp is formatted into the SQL text, so no bind arguments are passed. Chats
        // count as unread when their row in receive_msg_unread_num has unread_num_3 > 0.
        final String partCond = Strings.format("{B.TIMESTAMP} <= {T} AND {B.CHAT_WITH} IN (SELECT {R.CHAT_WITH} FROM {R} WHERE {R.UNREAD}>0)")
                .with("B.TIMESTAMP", "timestamp")
                .with("T", timestamp)
                .with("B.CHAT_WITH", "chat_with")
                .with("R.CHAT_WITH", "chat_with_3")
                .with("R", "receive_msg_unread_num")
                .with("R.UNREAD", "unread_num_3")
                .build();
        BaseMessageHelper.delMessagesByConditions(context, partCond, null);
    }

    public static void delAllReadedMessages(Context context, long timestamp) {
        // This is the complement of delAllUnReadMessages. Chats with no unread row at all also
        // qualify.
        final String partCond = Strings.format("{B.TIMESTAMP} <= {T} AND {B.CHAT_WITH} NOT IN (SELECT {R.CHAT_WITH} FROM {R} WHERE {R.UNREAD}>0)")
                .with("B.TIMESTAMP", "timestamp")
                .with("T", timestamp)
                .with("B.CHAT_WITH", "chat_with")
                .with("R.CHAT_WITH", "chat_with_3")
                .with("R", "receive_msg_unread_num")
                .with("R.UNREAD", "unread_num_3")
                .build();

        BaseMessageHelper.delMessagesByConditions(context, partCond, null);
    }

    public static boolean isMessageExist(String stanzaId) {
        // An empty or null stanzaId gives false without a query.
        if (!TextUtils.isEmpty(stanzaId)) {
            String sql = SQLiteQueryBuilder.select("msg_id")
                    .from("baseMessage")
                    .where("stanza_id = ?")
                    .build();
            boolean isExisted = false;
            Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{stanzaId});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    isExisted = true;
                }
            }
            CursorUtils.close(cursor);
            return isExisted;
        } else {
            return false;
        }
    }

    public static List<BaseMessage> search(String keyword, int limit, int offset) {
        List<BaseMessage> result = new LinkedList<>();

        // limit and offset apply to each helper separately. The result can therefore hold up to
        // twice the limit, text matches first and then multi-content matches.
        List<BaseMessage> textMessageList = TextMessageHelper.search(keyword, limit, offset);
        if (null != textMessageList && !textMessageList.isEmpty()) {
            result.addAll(textMessageList);
        }

        // search multi content
        List<BaseMessage> mcMessageList = MultiContentMessageHelper.search(keyword, limit, offset);
        if (null != mcMessageList && !mcMessageList.isEmpty()) {
            result.addAll(mcMessageList);
        }

        return result;
    }

    /**
     * Returns how many messages of the chat are newer than messageId, in timestamp DESC order. If
     * the id is not found, this is the total count. An empty id gives 0.
     */
    public static int getBaseMessageOffset(String chatWith, String messageId, GzbConversationType type) {
        int offset = 0;
        if (!TextUtils.isEmpty(messageId)) {
            String peerId = GzbIdUtils.generateUserJid(chatWith, type);
            String sql = SQLiteQueryBuilder.select("msg_id", "msg_type")
                    .from("baseMessage")
                    .where("chat_with = ?")
                    .orderBy("timestamp DESC")
                    .build();
            Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{peerId});
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                    if (messageId.equals(msgId)) {
                        break;
                    }
                    ++offset;
                    cursor.moveToNext();
                }
            }
            CursorUtils.close(cursor);
        }
        return offset;
    }

    public static boolean isLastBaseMessage(String msgId, String chatId) {
        BaseMessage last = BaseMessageHelper.getLastBaseMessageByChatWith(chatId);

        // No message in the chat gives false.
        return (null == last) ? false : (last.getId().equals(msgId));
    }

    public static String getLastMessageTimestamp() {
        final String[] projections = {"timestamp"};
        final String selection = "status = ?";
        final String[] args = {"1"};

        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Returns the newest timestamp among rows whose status column equals 1, as a string. It is
        // an empty string if there is none.
        final Cursor cursor = db.query("baseMessage", projections, selection, args, null, null, "timestamp DESC", "1");
        String stamp = "";

        if (null != cursor) {
            if (cursor.moveToNext()) {
                stamp = cursor.getString(0);
            }

            cursor.close();
        }

        return stamp;
    }

    public static String getLastMessageTimestampByJid(String chatWithJid) {
        final String[] projections = {"timestamp"};
        final String selection = "chat_with = ?";
        final String[] args = {chatWithJid};

        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        final Cursor cursor = db.query("baseMessage", projections, selection, args, null, null, "timestamp DESC", "1");
        String stamp = "";

        if (null != cursor) {
            if (cursor.moveToNext()) {
                stamp = cursor.getString(0);
            }

            cursor.close();
        }

        return stamp;
    }

    /**
     * The first call loads SENDING, unsynced messages sent from `from`, in ascending time order,
     * and initialises the cache. Later calls return the cached entries, sorted the same way, and
     * ignore `from`.
     */
    public static List<BaseMessage> getAllToReSendMessages(String from) {
        List<BaseMessage> result = new LinkedList<>();

        if (sSendingMessages != null) {
            for (Map.Entry<String, BaseMessage> entry : sSendingMessages.entrySet()) {
                result.add(entry.getValue());
            }

            // Sort by timestamp, oldest first.
            Collections.sort(result, new Comparator<BaseMessage>() {
                @Override
                public int compare(BaseMessage msg1, BaseMessage msg2) {

                    // Ascending timestamp order, oldest first, so resends keep their original
                    // order.
                    return Long.valueOf(msg1.getTimestamp()).compareTo(msg2.getTimestamp());
                }
            });
        } else {
            sSendingMessages = new ConcurrentHashMap<>(200);
            final SQLiteDatabase db = DBHelper.getWritableDatabase();

            if (db != null) {
                // The transaction groups the id query and the per-message reads.
                DBHelper.beginTransaction();
                try {
                    Cursor cursor = db.query("baseMessage", new String[]{"msg_id"}, "msg_from=? AND status=? AND is_sync=?", new String[]{String.valueOf(from), String.valueOf(BaseMessage.MessageStatus.SENDING.getValue()), String.valueOf(0)}, null, null, "timestamp ASC", null);

                    if (cursor != null) {
                        List<String> msgIds = new LinkedList<>();

                        if (cursor.getCount() > 0) {
                            // Starting at -1 lets moveToNext visit the first row.
                            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                                msgIds.add(cursor.getString(0));
                            }
                        }

                        cursor.close();

                        // Full messages are loaded after the cursor is closed. Ids whose message
                        // cannot be built are skipped.
                        for (String msgId : msgIds) {
                            BaseMessage m = getBaseMessageById(msgId);
                            if (m != null) {
                                sSendingMessages.put(msgId, m);
                                result.add(m);
                            }
                        }
                    }
                    DBHelper.setTransactionSuccessful();
                } finally {
                    DBHelper.endTransaction();
                }
            }
        }

        return result;
    }

    public static void updateMessageStatus(String msgId, BaseMessage.MessageStatus status) {
        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db != null) {
            final ContentValues updateValues = new ContentValues();
            updateValues.put("status", status.getValue());

            db.update("baseMessage", updateValues, "msg_id=?", new String[]{String.valueOf(msgId)});

            // Only a move to SENDING adds the message to the resend cache here. Other statuses
            // written through this method leave the cache as it is.
            if (status == BaseMessage.MessageStatus.SENDING) {
                BaseMessage msg = BaseMessageHelper.getBaseMessageById(msgId);
                updateSendingMessages(msg);
            }
        }
    }

    /**
     * The notification carries the new status and not msg's own status field, and it omits the
     * direction.
     */
    public static void updateMessageStatus(Context context, BaseMessage msg, BaseMessage.MessageStatus status) {
        final SQLiteDatabase db = DBHelper.getWritableDatabase();

        if (db != null) {
            updateMessageStatus(msg.getId(), status);

            if (context != null) {
                Uri BASE_MSG_URI = BaseMessageTable.CONTENT_URI.buildUpon()
                        .appendPath(msg.getType().getName())
                        .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                        .appendQueryParameter("message_id", msg.getId())
                        .appendQueryParameter("from", GzbJid.getJid(msg.getFrom()))
                        .appendQueryParameter("to", GzbJid.getJid(msg.getTo()))
                        .appendQueryParameter("chat_with", GzbJid.getJid(msg.getChatWithId()))
                        .appendQueryParameter("message_status", String.valueOf(status.getValue()))
                        .build();

                context.getContentResolver().notifyChange(BASE_MSG_URI, null);
            }
        }
    }
}
