/*
 * Reads and writes chat rooms and their members in the chatRoom and roomMember tables of a
 * SQLCipher database obtained from DBHelper, mapping rows to and from ChatRoom and ChatRoomMember
 * objects. Room loaders build a ChatRoom from each row and, in most cases, call getRoomMembers to
 * attach the members, which joins roomMember with vcards for display names and pinyin. Writers
 * fill ContentValues from a ChatRoom, replace or insert member rows through addChatMembers, and
 * send a ContentResolver change notification on a NOTIFY sub-path of the table URI that carries
 * the method and room as query parameters. Some updates go through the ContentResolver and others
 * write the database directly. The package-private do* helpers and getQueryCursor are the shared
 * insert, bulk insert, update, delete and query primitives.
 */
package com.syvitec.sdk.dba.chatroom;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.utils.ChineseHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Only static methods are used, so callers never need an instance; every method fetches the
 * database from DBHelper on each call, and DBHelper also owns the transaction state that
 * beginTransaction, setTransactionSuccessful and endTransaction act on.
 */
public class ChatRoomHelper {
    private static final String TAG = "ChatRoomHelper";
    /**
     * Accepts a "limit" URI parameter that is one count or a count pair, each part digits with
     * optional spaces: "20" and " 10 , 20 " match, while "20 offset 5" or "-1" do not and are
     * dropped by getQueryCursor.
     */
    private static final Pattern sLimitPattern =
            Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

    /**
     * Get top contact chat room list
     */
    public static List<ChatRoom> getTopContactChatRoomList(Context context) {
        // Loads only rooms that have a row in topContacts, attaches each room's members, and
        // returns them in ChatRoom's natural order; on any exception the error is logged and the
        // rooms built so far are still sorted and returned.
        List<ChatRoom> chatRoomList = new ArrayList<ChatRoom>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ChatRoom chatRoom = null;
        // chatRoom._id and chatRoom.jid are qualified because topContacts is joined on jid and
        // would otherwise make the column names ambiguous; the cursor still exposes them as "_id"
        // and "jid".
        String sql = SQLiteQueryBuilder.select("chatRoom._id", "chatRoom.jid", "subject", "description",
                "creator", "admin", "member_invite_flag", "member_exit_flag", "conf_enable_flag", "pinyin", "short_pinyin",
                "creation_date", "modification_date", "avatar_url", "tenement_id", "certified", "type").from("chatRoom").join("topContacts")
                .on("chatRoom.jid=topContacts.jid").build();
        Cursor cursor = null;
        try {
            // The row reads and the per-room member queries all run inside one DBHelper
            // transaction, which is ended in the finally block whether or not the loop completes.
            DBHelper.beginTransaction();
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    chatRoom = new ChatRoom(new GzbId(cursor.getString(cursor.getColumnIndex("jid"))));
                    try {
                        // _id is read as text and parsed; if parsing fails the stack trace is
                        // printed and the room keeps its default row id, while the loop carries on
                        // with the other columns.
                        chatRoom.setRowId(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Any stored type value other than the discussGroup value, including zero or
                    // an unknown number, maps to the plain chatRoom type.
                    chatRoom.setType(cursor.getInt(cursor.getColumnIndex("type")) == ChatRoom.type.discussGroup.getValue() ? ChatRoom.type.discussGroup : ChatRoom.type.chatRoom);
                    chatRoom.setSubject(cursor
                            .getString(cursor.getColumnIndex("subject")));
                    chatRoom.setDescription(cursor
                            .getString(cursor.getColumnIndex("description")));

                    final String creator = cursor
                            .getString(cursor.getColumnIndex("creator"));
                    // An empty or null creator column becomes a null creator id instead of a GzbId
                    // built from an empty string; admin is handled the same way below.
                    if (TextUtils.isEmpty(creator)) {
                        chatRoom.setCreatorId(null);
                    } else {
                        chatRoom.setCreatorId(new GzbId(creator));
                    }
                    final String admin = cursor
                            .getString(cursor.getColumnIndex("admin"));
                    if (TextUtils.isEmpty(admin)) {
                        chatRoom.setAdmin(null);
                    } else {
                        chatRoom.setAdmin(new GzbId(admin));
                    }
                    chatRoom.setMemberInviteFlag(cursor.getInt(cursor
                            .getColumnIndex("member_invite_flag")) == 1);
                    chatRoom.setMemberExitFlag(cursor.getInt(cursor
                            .getColumnIndex("member_exit_flag")) == 1);
                    chatRoom.setCreateConfEnabled(cursor.getInt(cursor
                            .getColumnIndex("conf_enable_flag")) == 1);
                    chatRoom.setPinyin(cursor.getString(cursor
                            .getColumnIndex("pinyin")));
                    chatRoom.setShortPinyin(cursor.getString(cursor
                            .getColumnIndex("short_pinyin")));
                    chatRoom.setCreationDate(cursor.getString(cursor
                            .getColumnIndex("creation_date")));
                    chatRoom.setModificationDate(cursor.getString(cursor
                            .getColumnIndex("modification_date")));
                    chatRoom.setAvatarUrl(cursor.getString(cursor
                            .getColumnIndex("avatar_url")));
                    chatRoom.setTenementId(cursor.getString(cursor
                            .getColumnIndex("tenement_id")));
                    // Any nonzero certified value counts as certified, so 1 and 2 both give true
                    // and only 0 gives false.
                    chatRoom.setCertified(cursor.getInt(cursor.getColumnIndex(
                            "certified")) == 0 ? false : true);
                    String chatRoomId = GzbJid.getJid(chatRoom.getChatRoomId());
                    // The room's id is turned back into a full jid because getRoomMembers filters
                    // roomMember.chatroom_jid by that full form.
                    chatRoom.addRoomMembers(getRoomMembers(context, chatRoomId));
                    chatRoomList.add(chatRoom);
                    cursor.moveToNext();
                }
            }
            CursorUtils.close(cursor);
            // The transaction is marked successful only after the whole loop and the cursor close
            // succeed; an exception skips this line and goes to the catch.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "getTopContactChatRoomList failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        Collections.sort(chatRoomList);
        return chatRoomList;
    }

    /**
     * Returns all rooms of one tenement with their members, in SQL order by admin then pinyin;
     * unlike getTopContactChatRoomList there is no re-sort afterwards, and errors are logged with
     * the partial list returned.
     */
    public static List<ChatRoom> getChatRoomListByTid(Context context, String tid) {
        List<ChatRoom> chatRoomList = new ArrayList<ChatRoom>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ChatRoom chatRoom = null;
        // tenement_id is not selected here because every matching row has the requested value,
        // which is copied into each room from the tid argument instead.
        String sql = SQLiteQueryBuilder.select("_id", "jid", "subject", "description",
                "creator", "admin", "member_invite_flag", "member_exit_flag",
                "conf_enable_flag", "pinyin", "short_pinyin", "creation_date",
                "modification_date", "avatar_url", "certified", "type")
                .from("chatRoom").where("tenement_id = ?")
                .orderBy("admin ASC, pinyin ASC ").build();
        Cursor cursor = null;
        try {
            DBHelper.beginTransaction();
            // String.valueOf turns a null tid into the text "null", so a null argument matches
            // only rows whose tenement_id is literally that string.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(tid)});
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    chatRoom = new ChatRoom(new GzbId(cursor.getString(cursor.getColumnIndex("jid"))));
                    try {
                        chatRoom.setRowId(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    chatRoom.setType(cursor.getInt(cursor.getColumnIndex("type")) == ChatRoom.type.discussGroup.getValue() ? ChatRoom.type.discussGroup : ChatRoom.type.chatRoom);
                    chatRoom.setSubject(cursor
                            .getString(cursor.getColumnIndex("subject")));
                    chatRoom.setDescription(cursor
                            .getString(cursor.getColumnIndex("description")));

                    final String creator = cursor
                            .getString(cursor.getColumnIndex("creator"));
                    if (TextUtils.isEmpty(creator)) {
                        chatRoom.setCreatorId(null);
                    } else {
                        chatRoom.setCreatorId(new GzbId(creator));
                    }
                    final String admin = cursor
                            .getString(cursor.getColumnIndex("admin"));
                    if (TextUtils.isEmpty(admin)) {
                        chatRoom.setAdmin(null);
                    } else {
                        chatRoom.setAdmin(new GzbId(admin));
                    }
                    chatRoom.setMemberInviteFlag(cursor.getInt(cursor
                            .getColumnIndex("member_invite_flag")) == 1);
                    chatRoom.setMemberExitFlag(cursor.getInt(cursor
                            .getColumnIndex("member_exit_flag")) == 1);
                    chatRoom.setCreateConfEnabled(cursor.getInt(cursor
                            .getColumnIndex("conf_enable_flag")) == 1);
                    chatRoom.setPinyin(cursor.getString(cursor
                            .getColumnIndex("pinyin")));
                    chatRoom.setShortPinyin(cursor.getString(cursor
                            .getColumnIndex("short_pinyin")));
                    chatRoom.setCreationDate(cursor.getString(cursor
                            .getColumnIndex("creation_date")));
                    chatRoom.setModificationDate(cursor.getString(cursor
                            .getColumnIndex("modification_date")));
                    chatRoom.setAvatarUrl(cursor.getString(cursor
                            .getColumnIndex("avatar_url")));
                    // The tenement id comes from the argument, not the cursor, because the column
                    // is absent from this query's projection.
                    chatRoom.setTenementId(tid);
                    chatRoom.setCertified(cursor.getInt(cursor.getColumnIndex(
                            "certified")) == 0 ? false : true);
                    final String roomJid = GzbJid.getJid(chatRoom.getChatRoomId());
                    chatRoom.addRoomMembers(getRoomMembers(context, roomJid));
                    chatRoomList.add(chatRoom);
                    cursor.moveToNext();
                }
            }
            CursorUtils.close(cursor);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "getChatRoomListByTid FAILED:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        return chatRoomList;
    }

    /**
     * Builds a ChatRoom from the current row of a cursor that must already be positioned on a row
     * and contain every column read here, including sync_message, type, agent_id and agent_url; it
     * does not move the cursor and does not load members.
     */
    public static ChatRoom getChatRoomFromCursor(Cursor cursor) {
        ChatRoom chatRoom = new ChatRoom(new GzbId(cursor.getString(cursor
                .getColumnIndex("jid"))));
        // _id is read as an int here, unlike the list loaders which parse it from text.
        chatRoom.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
        chatRoom.setSubject(cursor
                .getString(cursor.getColumnIndex("subject")));
        chatRoom.setDescription(cursor
                .getString(cursor.getColumnIndex("description")));

        final String creator = cursor
                .getString(cursor.getColumnIndex("creator"));
        if (TextUtils.isEmpty(creator)) {
            chatRoom.setCreatorId(null);
        } else {
            chatRoom.setCreatorId(new GzbId(creator));
        }
        final String admin = cursor
                .getString(cursor.getColumnIndex("admin"));
        if (TextUtils.isEmpty(admin)) {
            chatRoom.setAdmin(null);
        } else {
            chatRoom.setAdmin(new GzbId(admin));
        }
        chatRoom.setMemberInviteFlag(cursor.getInt(cursor
                .getColumnIndex("member_invite_flag")) == 1);
        chatRoom.setMemberExitFlag(cursor.getInt(cursor
                .getColumnIndex("member_exit_flag")) == 1);
        chatRoom.setCreateConfEnabled(cursor.getInt(cursor
                .getColumnIndex("conf_enable_flag")) == 1);
        chatRoom.setPinyin(cursor.getString(cursor
                .getColumnIndex("pinyin")));
        chatRoom.setShortPinyin(cursor.getString(cursor
                .getColumnIndex("short_pinyin")));
        chatRoom.setCreationDate(cursor.getString(cursor
                .getColumnIndex("creation_date")));
        chatRoom.setModificationDate(cursor.getString(cursor
                .getColumnIndex("modification_date")));
        chatRoom.setAvatarUrl(cursor.getString(cursor
                .getColumnIndex("avatar_url")));
        chatRoom.setTenementId(cursor.getString(cursor
                .getColumnIndex("tenement_id")));
        chatRoom.setCertified(cursor.getInt(cursor.getColumnIndex(
                "certified")) == 0 ? false : true);

        chatRoom.setMessageSynced(cursor.getInt(cursor.getColumnIndex(
                "sync_message")) == 1);
        // Type is decided before the agent fields are read, because agent_id and agent_url are
        // copied only for discussGroup rooms and stay unset for plain chat rooms.
        chatRoom.setType(cursor.getInt(cursor.getColumnIndex("type")) == ChatRoom.type.discussGroup.getValue() ? ChatRoom.type.discussGroup : ChatRoom.type.chatRoom);
        if (chatRoom.getType() == ChatRoom.type.discussGroup) {
            chatRoom.setAgentId(cursor.getString(cursor.getColumnIndex("agent_id")));
            chatRoom.setAgentUrl(cursor.getString(cursor.getColumnIndex("agent_url")));
        }

        return chatRoom;
    }

    /**
     * Looks up one room by its short id without touching roomMember; the id is expanded to a full
     * chat-room jid before the query, and null is returned when no row matches.
     */
    public static ChatRoom getChatRoomWithoutMembersById(String roomId) {
        ChatRoom chatRoom = null;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.select("_id", "jid", "subject", "description",
                "creator", "admin", "member_invite_flag", "member_exit_flag",
                "conf_enable_flag", "pinyin", "short_pinyin", "creation_date",
                "modification_date", "avatar_url", "tenement_id", "certified",
                "type", "agent_id", "agent_url",
                "sync_message")
                .from("chatRoom")
                .where("jid = ?")
                .orderBy("pinyin").desc().build();
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM))});
        if (cursor != null) {
            // If several rows share the jid, each one overwrites the previous result, so the last
            // row in pinyin-descending order is returned.
            while (cursor.moveToNext()) {
                chatRoom = getChatRoomFromCursor(cursor);
            }
        }
        // The cursor is closed on the normal path only; there is no transaction or exception
        // handling in this method, so a query failure propagates to the caller.
        CursorUtils.close(cursor);
        return chatRoom;
    }

    /**
     * Get chat room by id
     */
    public static ChatRoom getChatRoomByRoomId(final Context context, String roomId) {
        // Returns null for an empty or null roomId before any database work, and also when no row
        // matches or the query throws before the first row is built.
        ChatRoom chatRoom = null;
        if (TextUtils.isEmpty(roomId)) {
            return chatRoom;
        }
        Logger.i(TAG, "begin get chat room by room id");
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            DBHelper.beginTransaction();
            // The projection matches getChatRoomWithoutMembersById, but the row is mapped inline
            // so that the members can be loaded inside the same transaction.
            String sql = SQLiteQueryBuilder.select("_id", "jid", "subject", "description",
                    "creator", "admin", "member_invite_flag", "member_exit_flag",
                    "conf_enable_flag", "pinyin", "short_pinyin", "creation_date",
                    "modification_date", "avatar_url", "tenement_id", "certified",
                    "type", "agent_id", "agent_url",
                    "sync_message")
                    .from("chatRoom")
                    .where("jid = ?")
                    .orderBy("pinyin").desc().build();
            // The caller passes a short room id; generateUserJid with CHATROOM produces the full
            // jid stored in chatRoom.jid.
            cursor = db.rawQuery(sql, new String[]{
                    String.valueOf(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM))});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    chatRoom = new ChatRoom(new GzbId(cursor.getString(cursor
                            .getColumnIndex("jid"))));
                    chatRoom.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
                    chatRoom.setSubject(cursor
                            .getString(cursor.getColumnIndex("subject")));
                    chatRoom.setDescription(cursor
                            .getString(cursor.getColumnIndex("description")));

                    final String creator = cursor
                            .getString(cursor.getColumnIndex("creator"));
                    if (TextUtils.isEmpty(creator)) {
                        chatRoom.setCreatorId(null);
                    } else {
                        chatRoom.setCreatorId(new GzbId(creator));
                    }
                    final String admin = cursor
                            .getString(cursor.getColumnIndex("admin"));
                    if (TextUtils.isEmpty(admin)) {
                        chatRoom.setAdmin(null);
                    } else {
                        chatRoom.setAdmin(new GzbId(admin));
                    }
                    chatRoom.setMemberInviteFlag(cursor.getInt(cursor
                            .getColumnIndex("member_invite_flag")) == 1);
                    chatRoom.setMemberExitFlag(cursor.getInt(cursor
                            .getColumnIndex("member_exit_flag")) == 1);
                    chatRoom.setCreateConfEnabled(cursor.getInt(cursor
                            .getColumnIndex("conf_enable_flag")) == 1);
                    chatRoom.setPinyin(cursor.getString(cursor
                            .getColumnIndex("pinyin")));
                    chatRoom.setShortPinyin(cursor.getString(cursor
                            .getColumnIndex("short_pinyin")));
                    chatRoom.setCreationDate(cursor.getString(cursor
                            .getColumnIndex("creation_date")));
                    chatRoom.setModificationDate(cursor.getString(cursor
                            .getColumnIndex("modification_date")));
                    chatRoom.setAvatarUrl(cursor.getString(cursor
                            .getColumnIndex("avatar_url")));
                    chatRoom.setTenementId(cursor.getString(cursor
                            .getColumnIndex("tenement_id")));
                    chatRoom.setCertified(cursor.getInt(cursor.getColumnIndex(
                            "certified")) == 0 ? false : true);
                    final String roomJid = GzbJid.getJid(chatRoom.getChatRoomId());
                    // Members are fetched with a second query while the room cursor is still open,
                    // and the list arrives with the admin first as getRoomMembers arranges it.
                    chatRoom.addRoomMembers(getRoomMembers(context, roomJid));
                    chatRoom.setMessageSynced(cursor.getInt(cursor.getColumnIndex("sync_message")) == 1);
                    chatRoom.setType(cursor.getInt(cursor.getColumnIndex("type")) == ChatRoom.type.discussGroup.getValue() ? ChatRoom.type.discussGroup : ChatRoom.type.chatRoom);
                    if (chatRoom.getType() == ChatRoom.type.discussGroup) {
                        chatRoom.setAgentId(cursor.getString(cursor.getColumnIndex("agent_id")));
                        chatRoom.setAgentUrl(cursor.getString(cursor.getColumnIndex("agent_url")));
                    }
                }
            }
            CursorUtils.close(cursor);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "get chat room by id failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        Logger.i(TAG, "end get chat room by room id");
        return chatRoom;
    }

    /**
     * Replaces a room's member rows and inserts the room row, then optionally notifies observers;
     * the ChatRoom must carry a non-null room id and type, and getRoomMembers must return a list.
     */
    public static void addChatRoom(Context context, ChatRoom chatRoom, boolean isNotify) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("jid", GzbJid.getJid(chatRoom.getChatRoomId()));
        cv.put("subject", chatRoom.getSubject());
        cv.put("description", chatRoom.getDescription());
        // A null creator is stored as an empty string, which the loaders turn back into a null
        // creator id through TextUtils.isEmpty.
        cv.put("creator", chatRoom.getCreatorId() == null ? ""
                : GzbJid.getJid(chatRoom.getCreatorId()));
        cv.put("admin", GzbJid.getJid(chatRoom.getAdminId()));
        cv.put("creation_date", chatRoom.getCreationDate());
        cv.put("modification_date", chatRoom.getModificationDate());
        // When the room has no pinyin yet, both pinyin and short pinyin are derived from the
        // subject so that the pinyin ordering and the keyword search have something to match.
        if (TextUtils.isEmpty(chatRoom.getPinyin())) {
            cv.put("pinyin",
                    ChineseHelper.hanziToPinyin(chatRoom.getSubject()));
        } else {
            cv.put("pinyin", chatRoom.getPinyin());
        }
        if (TextUtils.isEmpty(chatRoom.getShortPinyin())) {
            cv.put("short_pinyin",
                    ChineseHelper.hanziToShortPinyin(chatRoom.getSubject()));
        } else {
            cv.put("short_pinyin", chatRoom.getShortPinyin());
        }
        cv.put("member_invite_flag",
                chatRoom.getMemberInviteFlag() ? 1 : 0);
        cv.put("member_exit_flag",
                chatRoom.getMemberExitFlag() ? 1 : 0);
        cv.put("conf_enable_flag",
                chatRoom.isCreateConfEnabled() ? 1 : 0);
        cv.put("avatar_url", chatRoom.getAvatarUrl());
        cv.put("tenement_id", chatRoom.getTenementId());
        cv.put("certified", chatRoom.isCertified() ? 1 : 0);
        cv.put("type", chatRoom.getType().getValue());
        // agent_id and agent_url are written only for discussGroup rooms; for other types the
        // columns are left out of the insert.
        if (chatRoom.getType() == ChatRoom.type.discussGroup) {
            cv.put("agent_id", chatRoom.getAgentId());
            cv.put("agent_url", chatRoom.getAgentUrl());
        }
        // The room's existing member rows are deleted before the new ones are inserted, so
        // repeating addChatRoom for the same room does not accumulate member rows;
        // delRoomMembersByRoomId takes the short id and rebuilds the full jid itself.
        delRoomMembersByRoomId(chatRoom.getChatRoomId().getId());
        addChatMembers(chatRoom);
        // The room row is inserted after the members; doInsert's returned URI is ignored here, so
        // a failed insert leaves the member rows in place and still sends the notification below.
        doInsert("chatRoom", db, ChatRoomTable.CONTENT_URI, cv);
        if (context != null && isNotify) {
            // The notification URI is the table URI plus a NOTIFY path segment, with method=ADD
            // and the room's full jid as chatroom_jid, so observers can tell which room was added.
            Uri notifyUri = ChatRoomTable.CONTENT_URI.buildUpon().appendPath(BaseMessage.MessageType.NOTIFY.getName())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                    .appendQueryParameter("chatroom_jid", GzbJid.getJid(chatRoom.getChatRoomId()))
                    .build();
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Rewrites every column of an existing room row matched by jid and inserts the room's current
     * members; no row is created if the jid is absent, and the change is announced only when at
     * least one row was updated.
     */
    public static void updateChatRoom(Context context, ChatRoom chatRoom, boolean isNotify) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("jid", GzbJid.getJid(chatRoom.getChatRoomId()));
        cv.put("subject", chatRoom.getSubject());
        cv.put("description", chatRoom.getDescription());
        cv.put("creator", chatRoom.getCreatorId() == null ? ""
                : GzbJid.getJid(chatRoom.getCreatorId()));
        cv.put("admin", GzbJid.getJid(chatRoom.getAdminId()));
        cv.put("creation_date", chatRoom.getCreationDate());
        cv.put("modification_date", chatRoom.getModificationDate());
        if (TextUtils.isEmpty(chatRoom.getPinyin())) {
            cv.put("pinyin",
                    ChineseHelper.hanziToPinyin(chatRoom.getSubject()));
        } else {
            cv.put("pinyin", chatRoom.getPinyin());
        }
        if (TextUtils.isEmpty(chatRoom.getShortPinyin())) {
            cv.put("short_pinyin",
                    ChineseHelper.hanziToShortPinyin(chatRoom.getSubject()));
        } else {
            cv.put("short_pinyin", chatRoom.getShortPinyin());
        }
        cv.put("member_invite_flag",
                chatRoom.getMemberInviteFlag() ? 1 : 0);
        cv.put("member_exit_flag",
                chatRoom.getMemberExitFlag() ? 1 : 0);
        cv.put("conf_enable_flag",
                chatRoom.isCreateConfEnabled() ? 1 : 0);
        cv.put("avatar_url", chatRoom.getAvatarUrl());
        cv.put("tenement_id", chatRoom.getTenementId());
        cv.put("certified", chatRoom.isCertified() ? 1 : 0);
        cv.put("type", chatRoom.getType().getValue());
        if (chatRoom.getType() == ChatRoom.type.discussGroup) {
            cv.put("agent_id", chatRoom.getAgentId());
            cv.put("agent_url", chatRoom.getAgentUrl());
        }
        // Members are inserted before the room update and outside its transaction, and the room's
        // existing member rows are not deleted first as they are in addChatRoom.
        addChatMembers(chatRoom);
        DBHelper.beginTransaction();
        int count = 0;
        try {
            // count is the number of rows whose jid matched; it stays 0 for an unknown room and
            // then suppresses the notification below.
            count = db.update("chatRoom", cv, "jid=?",
                    new String[]{GzbJid.getJid(chatRoom.getChatRoomId())});
            // There is no catch here, so an update failure propagates to the caller after
            // endTransaction runs in the finally block.
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }

        if (context != null && isNotify && count > 0) {
            Uri notifyUri = ChatRoomTable.CONTENT_URI.buildUpon().appendPath(BaseMessage.MessageType.NOTIFY.getName())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.UPDATE.getName())
                    .appendQueryParameter("chatroom_jid", GzbJid.getJid(chatRoom.getChatRoomId()))
                    .build();
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Adds each room in the list through addChatRoom inside one outer DBHelper transaction; a null
     * or empty list does nothing, and the first exception stops the loop, prints its stack trace
     * and ends the transaction without marking it successful.
     */
    public static void bulkInsertChatRoom(final Context context, List<ChatRoom> chatRoomList, boolean isNotify) {

        if (!CollectionUtils.isEmpty(chatRoomList)) {
            // The return value is discarded; the call only makes sure DBHelper's writable database
            // is open before the transaction starts.
            DBHelper.getWritableDatabase();

            DBHelper.beginTransaction();
            try {
                for (ChatRoom chatRoom : chatRoomList) {
                    // Each room sends its own notification when isNotify is true, so a list of ten
                    // rooms produces ten ADD notifications even though they share the outer
                    // transaction.
                    ChatRoomHelper.addChatRoom(context, chatRoom, isNotify);
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.endTransaction();
            }
        }
    }

    /**
     * Inserts the room's members; the admin gets role 1.
     */
    public static void addChatMembers(ChatRoom chatRoom) {
        // One ContentValues is built per member and all are handed to doBulkInsert, so the rows
        // are written together or the insert throws; an empty member list gives an empty array and
        // nothing is inserted.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        List<ChatRoomMember> memberList = chatRoom.getRoomMembers();
        ContentValues[] values = new ContentValues[memberList.size()];
        // The admin is compared as a full jid, and a null or empty admin means no member gets role
        // 1.
        String admin = GzbJid.getJid(chatRoom.getAdminId());
        int index = 0;
        for (ChatRoomMember member : memberList) {
            ContentValues cv = new ContentValues();
            GzbJid memberJid = GzbJid.obtain(member.getMemberJid());
            // The member row key joins the two short ids with an underscore: member id "u1" in
            // room "r9" gives "u1_r9", so the same user gets a different row key in each room.
            cv.put("jid", member.getMemberJid().getId() + "_"
                    + chatRoom.getChatRoomId().getId());
            cv.put("chatroom_jid",
                    GzbJid.getJid(chatRoom.getChatRoomId()));
            cv.put("member_name", member.getMemberName());
            cv.put("member_jid", memberJid.getJid());
            // A member whose full jid equals the room admin's jid gets role 1 and every other
            // member gets 0; getRoomMembers later uses role 1 to place that member first.
            cv.put("role", (!TextUtils.isEmpty(admin) && admin
                    .equals(memberJid.getJid())) ? 1 : 0);
            values[index] = cv;
            index++;
        }
        doBulkInsert("roomMember", db, RoomMemberTable.CONTENT_URI, values);
    }

    /**
     * Sets a room's admin and modification date through the ContentResolver on the chatRoom table
     * URI; both ids are short and are expanded, the room with CHATROOM and the admin with PRIVATE,
     * before matching and storing.
     */
    public static void updateAdminByRoomId(Context context, String roomId, String adminId,
                                           String timeString) {
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String adminJid = GzbIdUtils.generateUserJid(adminId, GzbConversationType.PRIVATE);
        String where = "jid=?";
        String[] selectionArgs = new String[]{jid};
        ContentValues cv = new ContentValues();
        cv.put("admin", adminJid);
        cv.put("modification_date", timeString);
        context.getContentResolver().update(ChatRoomTable.CONTENT_URI, cv, where, selectionArgs);
    }

    /**
     * Writes only the sync_message flag, stored as 1 or 0, for the room's full jid directly to the
     * database, with no transaction or change notification; context is not used.
     */
    public static void updateSyncMessageByRoomId(Context context, String roomId, boolean isSyncMessage) {
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String where = "jid=?";
        String[] selectionArgs = new String[]{jid};
        ContentValues cv = new ContentValues();
        cv.put("sync_message", isSyncMessage ? 1 : 0);
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update("chatRoom", cv, where, selectionArgs);
    }

    /**
     * Updates tenement_id and modification_date through the ContentResolver, the same way as
     * updateAdminByRoomId; a null tenementId clears the column, which makes isTenementChatRoom
     * return false for the room.
     */
    public static void updateTenementByRoomId(Context context, String roomId, String tenementId,
                                              String timeString) {
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String where = "jid=?";
        String[] selectionArgs = new String[]{jid};
        ContentValues cv = new ContentValues();
        cv.put("tenement_id", tenementId);
        cv.put("modification_date", timeString);
        context.getContentResolver().update(ChatRoomTable.CONTENT_URI, cv, where, selectionArgs);
    }

    /**
     * Changes one member's role in one room through the ContentResolver; the where clause needs
     * both the room jid and the member jid, so the same user in other rooms is untouched.
     */
    public static void updateMemberRole(Context context, String chatRoomId, String memId,
                                        int role) {
        String roomJid = GzbIdUtils.generateUserJid(chatRoomId, GzbConversationType.CHATROOM);
        String memberJid = GzbIdUtils.generateUserJid(memId, GzbConversationType.PRIVATE);
        String where = "chatroom_jid=? and "
                + "member_jid=?";
        String[] selectionArgs = new String[]{roomJid, memberJid};
        ContentValues cv = new ContentValues();
        cv.put("role", role);
        context.getContentResolver().update(RoomMemberTable.CONTENT_URI, cv, where,
                selectionArgs);
    }

    /**
     * memberJid must already be a full jid; the new name is applied to that member's rows in every
     * room at once, with no transaction and no notification.
     */
    public static void updateMemberName(String memberJid, String name) {
        String where = "member_jid = ?";
        String[] selectionArgs = new String[]{memberJid};
        ContentValues cv = new ContentValues();
        cv.put("member_name", name);
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.update("roomMember", cv, where, selectionArgs);
    }

    /**
     * Sync room member names with the vcard nicknames
     */
    public static void syncMemberName() {
        // Copies vcard nicknames onto room member rows whose stored member_name differs, first
        // collecting the changes into a map and then applying them in a single transaction.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        Map<String, String> contactNicknameMap = new HashMap<String, String>();

        StringBuilder builder = new StringBuilder();
        // Under SQL rules the != comparison is not true when the LEFT JOIN finds no vcard and
        // nickname is NULL, so members without a vcard are never selected; GROUP BY t2.jid yields
        // one row per user even when that user sits in several rooms.
        builder.append("SELECT ")
                .append("t2.").append("jid")
                .append(", ").append("t2.").append("nickname").append(" ")
                .append("FROM ").append("roomMember").append(" t1 ")
                .append("LEFT JOIN ").append("vcards").append(" t2 ")
                .append("on t1.").append("member_jid")
                .append(" = t2.").append("jid").append(" ")
                .append("WHERE t1.").append("member_name")
                .append(" != t2.").append("nickname").append(" ")
                .append("GROUP BY t2.").append("jid");
        Cursor cursor = db.rawQuery(builder.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String jid = cursor
                        .getString(cursor
                                .getColumnIndex("jid"));
                String nickname = cursor
                        .getString(cursor
                                .getColumnIndex("nickname"));
                // The map is keyed by member jid, so a user named "Old" in two rooms with vcard
                // nickname "New" gives one entry and one update that renames both rows.
                contactNicknameMap.put(jid, nickname);
            }
            CursorUtils.close(cursor);
        }
        if (!contactNicknameMap.isEmpty()) {
            try {
                DBHelper.beginTransaction();
                Set<String> keySet = contactNicknameMap.keySet();
                for (String jid : keySet) {
                    String nickname = contactNicknameMap.get(jid);
                    String where = "member_jid = ?";
                    String[] selectionArgs = new String[]{jid};
                    ContentValues cv = new ContentValues();
                    cv.put("member_name", nickname);
                    db.update("roomMember", cv, where, selectionArgs);
                }
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }
        }
    }

    /**
     * Deletes the room row and then its member rows, then sends a DELETE notification when a
     * context is given; the room row and member rows are removed by separate calls with no shared
     * transaction.
     */
    public static void delChatRoomByRoomId(Context context, String roomId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String where = "jid=?";
        String[] whereArgs = new String[]{jid};
        doDel("chatRoom", db, ChatRoomTable.CONTENT_URI, where, whereArgs);
        delRoomMembersByRoomId(roomId);
        String logText = roomId;
        if (context != null) {
            Uri notifyUri = ChatRoomTable.CONTENT_URI.buildUpon().appendPath(BaseMessage.MessageType.NOTIFY.getName())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("chatroom_jid", roomId)
                    .build();
            context.getContentResolver().notifyChange(notifyUri, null);
            // With a context the debug log shows the full notification URI; without one it shows
            // only the room id.
            logText = notifyUri.toString();
        }
        Logger.d(TAG, "delChatRoomByRoomId: " + logText);
    }

    public static void delAllChatRoom(Context context) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        String where = null;
        String[] selectionArgs = null;
        // A null selection makes SQLite delete every row, so this empties chatRoom and then
        // roomMember, without any notification.
        doDel("chatRoom", db, ChatRoomTable.CONTENT_URI, where, selectionArgs);
        delAllRoomMember();
    }

    /**
     * Takes a short room id, expands it to the full jid, and removes all member rows of that room;
     * addChatRoom calls it before reinserting members.
     */
    public static void delRoomMembersByRoomId(String roomId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String where = "chatroom_jid=?";
        String[] whereArgs = new String[]{jid};
        doDel("roomMember", db, RoomMemberTable.CONTENT_URI, where, whereArgs);
        Logger.d(TAG, "delRoomMembersByRoomId: " + roomId);
    }

    public static void delAllRoomMember() {
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        String where = null;
        String[] selectionArgs = null;
        doDel("roomMember", db, RoomMemberTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * Removes a single member from a single room and sends a DELETE notification on the
     * room-member table URI; like delChatRoomByRoomId, the notification carries the short roomId.
     */
    public static void delRoomMemberByRoomId(Context context, String roomId, String memId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String jid = GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM);
        String memJid = GzbIdUtils.generateUserJid(memId, GzbConversationType.PRIVATE);
        String where = "chatroom_jid=? and "
                + "member_jid=?";
        String[] whereArgs = new String[]{jid, memJid};
        doDel("roomMember", db, RoomMemberTable.CONTENT_URI, where,
                whereArgs);
        if (context != null) {
            Uri notifyUri = RoomMemberTable.CONTENT_URI.buildUpon().appendPath(BaseMessage.MessageType.NOTIFY.getName())
                    .appendQueryParameter("method", QueryParamConstant.MethodType.DELETE.getName())
                    .appendQueryParameter("chatroom_jid", roomId)
                    .build();
            context.getContentResolver().notifyChange(notifyUri, null);
        }
    }

    public static List<ChatRoomMember> getRoomMembers(final Context context, String roomJid) {
        // the admin (role 1) is kept apart and put first after sorting
        ChatRoomMember admin = null;
        List<ChatRoomMember> memberList = new LinkedList<ChatRoomMember>();
        // An empty or null roomJid returns an empty list without a query; roomJid must be the full
        // jid, because chatroom_jid stores that form.
        if (TextUtils.isEmpty(roomJid)) {
            return memberList;
        }
        String tableAlias = "roomMember";
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The LEFT OUTER JOIN keeps members that have no vcard row; their vcard columns come back
        // null and are filled from the stored name below.
        String sql = SQLiteQueryBuilder.select(
                tableAlias + "." + "_id",
                "member_jid",
                "member_name",
                "role",
                "sex",
                "avatar_url",
                "vcards.nickname",
                "vcards.english_name",
                "vcards.workCell",
                "vcards.pinyin",
                "vcards.short_pinyin")
                .from(tableAlias)
                .leftOuterJoin("vcards")
                .on(tableAlias + ".member_jid=vcards.jid")
                .where(tableAlias + ".chatroom_jid = ?")
                .orderBy("role DESC,vcards.pinyin ASC").build();

        Cursor cursor = db.rawQuery(sql, new String[]{roomJid});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String memberJid = cursor.getString(cursor
                        .getColumnIndex("member_jid"));
                // The vcard nickname is preferred as the display name, and the stored member_name
                // is used only when the nickname is null or empty, as it is for members without a
                // vcard.
                String memberName = cursor.getString(cursor
                        .getColumnIndex("nickname"));
                if (TextUtils.isEmpty(memberName)) {
                    memberName = cursor.getString(cursor
                            .getColumnIndex("member_name"));
                }
                int role = cursor
                        .getInt(cursor.getColumnIndex("role"));
                String pinyin = cursor.getString(cursor
                        .getColumnIndex("pinyin"));
                String shortPinyin = cursor.getString(cursor
                        .getColumnIndex("short_pinyin"));
                String sex = cursor.getString(cursor
                        .getColumnIndex("sex"));
                String avatarUrl = cursor.getString(cursor
                        .getColumnIndex("avatar_url"));
                String workCell = cursor.getString(cursor.getColumnIndex("workCell"));
                String englishName = cursor.getString(cursor.getColumnIndex("english_name"));
                ChatRoomMember user = new ChatRoomMember(new GzbId(memberJid));
                // The row's _id from roomMember is what gets passed to setType.
                user.setType(id);
                user.setMemberName(memberName);
                user.setRole(role);
                user.setSex(sex);
                user.setAvatarUrl(avatarUrl);
                // Missing vcard pinyin is computed from the chosen display name, so members
                // without a vcard still get pinyin and short pinyin for sorting and search.
                if (TextUtils.isEmpty(pinyin)) {
                    pinyin = ChineseHelper.hanziToPinyin(memberName);
                }
                user.setPinyin(pinyin);
                if (TextUtils.isEmpty(shortPinyin)) {
                    shortPinyin = ChineseHelper.hanziToShortPinyin(memberName);
                }
                user.setShortPy(shortPinyin);
                // The work phone is wrapped in a VcardItem with the fixed type argument 2, even
                // when workCell is null.
                user.setWorkCell(new VcardItem(workCell, 2));
                user.setEnglishName(englishName);
                if (user.getRole() != 1) {
                    memberList.add(user);
                } else {
                    admin = user;
                }
            }
            CursorUtils.close(cursor);
        }

        // The SQL ORDER BY is overridden by ChatRoomMember's natural order for the non-admin
        // members, after which the admin, if found, is inserted at index 0; a room with members A,
        // B and admin C returns C, then A and B in sorted order.
        Collections.sort(memberList);
        if (admin != null) {
            memberList.add(0, admin);
        }

        return memberList;
    }

    /**
     * Despite the parameter name, jid is treated as a short room id and expanded with CHATROOM;
     * the result is the last matching avatar_url, or an empty string when the room is not found.
     */
    public static String getAvatarUrlByJid(Context context, String jid) {
        String selection = "jid=?";
        String[] selectionArgs = new String[]{GzbIdUtils.generateUserJid(jid, GzbConversationType.CHATROOM)};
        Cursor cursor = context.getContentResolver().query(ChatRoomTable.CONTENT_URI,
                new String[]{"avatar_url"}, selection, selectionArgs, null);
        String avatarUrl = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                avatarUrl = cursor.getString(0);
            }
        }
        CursorUtils.close(cursor);
        return avatarUrl;
    }

    /**
     * Unlike getAvatarUrlByJid, jid is used as given, so the caller must pass the full room jid;
     * an unknown room yields an empty string.
     */
    public static String getAdminByJid(Context context, String jid) {
        String selection = "jid=?";
        String[] selectionArgs = new String[]{jid};
        Cursor cursor = context.getContentResolver().query(ChatRoomTable.CONTENT_URI,
                new String[]{"admin"}, selection, selectionArgs, null);
        String admin = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                admin = cursor.getString(0);
            }
        }
        CursorUtils.close(cursor);
        return admin;
    }

    public static String getRoomNameById(Context context, String roomId) {
        // The full jid is built with generateJid and GzbIdType.CHATROOM, not with generateUserJid
        // as in the other lookups in this class.
        String roomJid = GzbIdUtils.generateJid(roomId, GzbIdType.CHATROOM);
        String selection = "jid=?";
        String[] selectionArgs = new String[]{roomJid};
        Cursor cursor = context.getContentResolver().query(ChatRoomTable.CONTENT_URI,
                new String[]{"subject"}, selection, selectionArgs, null);
        String subject = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                subject = cursor.getString(0);
            }
        }
        CursorUtils.close(cursor);
        return subject;
    }

    /**
     * Returns true when the room row with this full jid has a non-empty tenement_id, and false for
     * an empty value or a missing room; the query goes through getQueryCursor, so it is ordered by
     * _id ascending.
     */
    public static boolean isTenementChatRoom(String jid) {
        String selection = "jid=?";
        String[] selectionArgs = new String[]{jid};
        boolean retValue = false;
        String[] projection = new String[]{"tenement_id"};
        Cursor cursor = getQueryCursor("chatRoom",
                DBHelper.getWritableDatabase(),
                ChatRoomTable.CONTENT_URI, projection, selection, selectionArgs,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String tid = cursor.getString(0);
                // With several matching rows only the last one decides the result, since each pass
                // overwrites retValue.
                retValue = TextUtils.isEmpty(tid) ? false : true;
            }
        }
        CursorUtils.close(cursor);
        return retValue;
    }

    /**
     * Returns true when the room with this full jid has a nonzero certified value; a missing room
     * or a 0 gives false.
     */
    public static boolean isCertifiedChatRoom(String jid) {
        String selection = "jid=?";
        String[] selectionArgs = new String[]{jid};
        boolean retValue = false;
        String[] projection = new String[]{"certified"};
        Cursor cursor = getQueryCursor("chatRoom",
                DBHelper.getWritableDatabase(),
                ChatRoomTable.CONTENT_URI, projection, selection, selectionArgs,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int certified = cursor.getInt(0);
                retValue = certified == 0 ? false : true;
            }
        }
        CursorUtils.close(cursor);
        return retValue;
    }

    /**
     * Returns every stored room jid through the ContentResolver, in whatever order the provider
     * returns them, or an empty list when the cursor is null.
     */
    public static List<String> getChatRoomJids(Context context) {
        List<String> list = new ArrayList<String>();
        String[] projection = new String[]{"jid"};
        Cursor cursor = context.getContentResolver().query(ChatRoomTable.CONTENT_URI, projection, null,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String jid = cursor.getString(0);
                list.add(jid);
            }
            CursorUtils.close(cursor);
        }
        return list;
    }

    /**
     * Inserts one row and returns the table URI with the new row id appended, or null when insert
     * reports failure with -1; the URI itself is only used to build that result.
     */
    static Uri doInsert(String table, SQLiteDatabase db, Uri uri,
                        ContentValues cv) {
        Uri newUri = null;
        long id = db.insert(table, null, cv);
        if (id > 0) {
            newUri = ContentUris.withAppendedId(uri, id);
        }
        return newUri;
    }

    /**
     * Inserts all rows inside one DBHelper transaction; insertOrThrow throws on a failed row, so
     * the transaction ends without being marked successful and the exception reaches the caller,
     * while a normal run returns the number of rows, for example 3 for three values.
     */
    static int doBulkInsert(String table, SQLiteDatabase db, Uri uri,
                            ContentValues[] cValues) {
        int result = 0;
        DBHelper.beginTransaction();
        try {
            for (ContentValues cv : cValues) {
                long id = db.insertOrThrow(table, null, cv);
                // result becomes -1 only if a row id of 0 or less comes back without an exception,
                // and any later successful row increments it again from there.
                if (id <= 0) {
                    result = -1;
                } else {
                    result++;
                }
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        return result;
    }

    /**
     * Runs one update in a transaction and marks it successful only when at least one row changed;
     * with 0 matching rows the transaction is ended unmarked and 0 is returned.
     */
    static int doUpdate(String table, SQLiteDatabase db, Uri uri,
                        ContentValues cv, String selection, String[] selectionArgs) {
        DBHelper.beginTransaction();
        int updatedRows = 0;
        try {
            updatedRows += db.update(table, cv, selection, selectionArgs);
            if (updatedRows > 0) {
                DBHelper.setTransactionSuccessful();
            }
        } finally {
            DBHelper.endTransaction();
        }
        return updatedRows;
    }

    /**
     * Deletes directly with no transaction and returns the number of rows removed; a null
     * selection deletes the whole table, which delAllChatRoom and delAllRoomMember rely on.
     */
    static int doDel(String table, SQLiteDatabase db, Uri uri,
                     String selection, String[] selectionArgs) {
        return db.delete(table, selection, selectionArgs);
    }

    @WorkerThread
    static Cursor getQueryCursor(String tableName, SQLiteDatabase db, Uri uri,
                                 String[] projection, String selection, String[] selectionArgs,
                                 String sortOrder) {
        // This is SQLCipher's own query builder, distinct from the fluent builder used elsewhere
        // in this class, so that projection, selection and limit can be passed as separate
        // arguments.
        net.sqlcipher.database.SQLiteQueryBuilder builder = new net.sqlcipher.database.SQLiteQueryBuilder();
        builder.setTables(tableName);

        // Without a caller sort order results are ordered by _id ascending, so the lookups in this
        // class see rows in insertion order.
        String finalSortOrder = TextUtils.isEmpty(sortOrder) ? "_id asc"
                : sortOrder;
        // The row limit comes from the URI's "limit" query parameter; an empty value, or one that
        // does not match sLimitPattern such as "5;", is replaced by null so the query has no LIMIT
        // clause.
        String limit = uri.getQueryParameter("limit");
        if (TextUtils.isEmpty(limit)) {
            limit = null;
        } else {
            if (!sLimitPattern.matcher(limit).matches()) {
                limit = null;
            }
        }
        return builder.query(db, projection, selection, selectionArgs,
                null, null, finalSortOrder, limit);
    }

    /**
     * Checks for a room by its full jid; empty or null input returns false without a query, and
     * any matching row makes the result true regardless of the description value selected.
     */
    public static boolean isChatRoomExist(String roomJid) {
        if (TextUtils.isEmpty(roomJid)) {
            return false;
        }
        boolean isExist = false;
        String sql = SQLiteQueryBuilder.select("description")
                .from("chatRoom")
                .where("jid = ?").build();
        Cursor cursor = null;
        cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{roomJid});
        if (cursor != null && cursor.moveToNext()) {
            isExist = true;
        }
        CursorUtils.close(cursor);
        return isExist;
    }

    /**
     * Finds rooms whose subject, pinyin or short pinyin contains the keyword, and returns
     * lightweight ChatRoom objects holding only the seven loaded columns, without members; keyword
     * must not be null because replaceAll is called on it.
     */
    public static List<ChatRoom> searchChatRoomByKeyword(String keyword, int page) {

        List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();

        Cursor cursor = null;
        String[] columns = new String[]{"jid",
                "subject",
                "pinyin",
                "short_pinyin",
                "avatar_url",
                "tenement_id",
                "certified"};

        // With ESCAPE 'M', the M placed before the keyword makes its first character match
        // literally even if it is % or _. For example, "_ab" becomes "%M_ab%", which matches a
        // literal "_ab" anywhere in the text. Every later M, % or _ is prefixed with M, so it matches itself.
        String logicKeyword = "%M" + keyword.replaceAll("(?!^)[M%_]", "M$0") + "%";
        // The same escaped pattern is bound three times, so a room matches when any one of the
        // three columns contains the keyword.
        String selection = "subject like ? ESCAPE 'M'" +
                " or " + "pinyin like ? ESCAPE 'M'" +
                " or " + "short_pinyin like ? ESCAPE 'M'" +
                " ";

        String[] selectionArgs = new String[]{logicKeyword, logicKeyword, logicKeyword};

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String orderBy = null;
        String groupBy = null;
        String having = null;
        // page is passed straight through as the SQL row limit, so page 20 returns at most 20
        // rooms; there is no offset and no ORDER BY, so row order is up to SQLite.
        String limit = String.valueOf(page);
        cursor = db.query("chatRoom", columns,
                selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null && !cursor.isClosed()) {
            keyword.toLowerCase(Locale.ENGLISH);

            ChatRoom chatRoom = null;
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final String jid = cursor.getString(cursor.getColumnIndex("jid"));
                final String subject = cursor.getString(cursor.getColumnIndex("subject"));
                final String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                final String tenementId = cursor.getString(cursor.getColumnIndex("tenement_id"));
                final boolean certified = cursor.getInt(cursor.getColumnIndex("certified")) == 0 ? false : true;
                String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
                final String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));

                // The room is built with the no-argument constructor and its id set afterwards
                // from the stored full jid.
                chatRoom = new ChatRoom();
                chatRoom.setChatRoomId(new GzbId(jid));
                chatRoom.setSubject(subject);
                chatRoom.setPinyin(pinyin);
                chatRoom.setShortPinyin(shortPinyin);
                chatRoom.setAvatarUrl(avatarUrl);
                chatRoom.setTenementId(tenementId);
                chatRoom.setCertified(certified);
                chatRooms.add(chatRoom);

                cursor.moveToNext();
            }
            // The cursor is closed directly here, unlike the other methods in this class which use
            // CursorUtils.close.
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * Counts a room's member rows by its full jid with count(jid), which counts only rows whose
     * jid column is non-null; a room with no members gives 0.
     */
    public static int getChatRoomMemberCount(String roomJid) {
        Cursor cursor = null;
        int count = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append("count(").append("jid")
                .append(") ").append("from ").append("roomMember")
                .append(" WHERE ").append("chatroom_jid")
                .append(" = ").append("?").append(";");
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // String.valueOf turns a null roomJid into the text "null", which then matches only member
        // rows stored under that literal value.
        cursor = db.rawQuery(builder.toString(), new String[]{String.valueOf(roomJid)});
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        CursorUtils.close(cursor);
        return count;
    }
}
