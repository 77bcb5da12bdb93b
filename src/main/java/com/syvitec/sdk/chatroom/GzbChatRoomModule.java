/*
 * Manages chat rooms on the client by sending IQ request stanzas through the GzbIMClient singleton
 * and passing the reply type, or the PacketException, to an optional IResult callback. Room lists
 * from the server are written to the local database through ChatRoomHelper. A room that is missing
 * from a refresh is deleted locally along with its messages and conversation, and a DISBAND event
 * is posted on EventBus. Incoming room messages are queued on one serial executor, so they are
 * handled one at a time in the order they were queued. The getters near the end only read local
 * storage or preferences.
 */
package com.syvitec.sdk.chatroom;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.event.ChatRoomEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomApplyAdminIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomCreateIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomDelIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGetAllIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGetByIdsIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGiveUpAdminIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedCountGet;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedGet;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomTransferAdminIQ;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomUpdateIQ;
import com.syvitec.sdk.smack.ext.privateconfig.packet.DisableReminderIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactQueryIQ;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * State is one Context used by every helper call, an IMLib stored by onBind, and one serial
 * executor. The executor is owned by this instance and used only for incoming messages, so message
 * handling never runs in parallel with itself.
 */
public class GzbChatRoomModule {

    private static final String TAG = "GzbChatRoomModule";

    private static final int VCARD_URI_CODE = 40;

    /**
     * Context handed to every ChatRoomHelper and UserPreHelper call below, so it must stay valid
     * for the module's lifetime.
     */
    private Context mContext;
    private IMLib imLib;
    /**
     * Serial executor created once in the constructor, so messages queued before onBind still have
     * somewhere to run.
     */
    private SerialExecutor mExecutor;

    /**
     * Only the context and the executor are set up here; the client listener is registered later
     * by onBind.
     */
    public GzbChatRoomModule(Context context) {
        this.mContext = context;

        mExecutor = SerialExecutor.newInstance("For GzbChatRoomModule");
    }

    /**
     * Stores the IMLib and registers a chat room listener with its filter on the client. Each call
     * builds new listener and filter instances and passes them to addSyncPacketListener.
     */
    public void onBind(IMLib imlib) {
        this.imLib = imlib;

        GzbIMClient.getInstance().addSyncPacketListener(new ChatRoomListenerImpl(),
                new ChatRoomFilterImpl());
    }

    /**
     * Returns at once: the packet is queued on the serial executor, and ChatRoomHandlerFactory
     * handles it later on that executor's thread. Because the executor is serial, two messages
     * from the same room are handled in the order they were queued here.
     */
    void onReceiveChatMessage(final String nameSpace, final Message smackMessage) {
        Logger.i(TAG, "onReceiveChatMessage");
        // The parameters are final so the anonymous TaskRunnable can capture them; the work runs
        // in doRun, not on the caller's thread.
        mExecutor.execute(new TaskRunnable() {
            @Override
            protected void doRun() {
                Logger.i(TAG, "begin handle message");

                //消息处理
                ChatRoomHandlerFactory
                        .handlerRecvMessage(mContext, nameSpace, smackMessage);

                Logger.i(TAG, "end begin handle message");
            }
        });
    }

    /**
     * Posts on the default EventBus, so only subscribers registered on that default bus receive
     * the event. The room sync below uses it for DISBAND events.
     */
    private void triggerEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Two requests run in sequence. The first fetches the top contact rooms, and its success
     * callback starts pullRoomInfoById with those room ids, so room details load only after the
     * first reply arrives. A failure is only logged and no caller is notified.
     */
    public void fetchRooms() {
        TopContactQueryIQ request = new TopContactQueryIQ();
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // A reply of any other stanza class is dropped without a log entry.
                if (response instanceof TopContactQueryIQ) {

                    TopContactQueryIQ tcResp = (TopContactQueryIQ) response;
                    // The ids are copied into a new list before being passed on, so
                    // pullRoomInfoById works on its own list rather than on the field of the reply
                    // object.
                    List<String> rooms = new ArrayList<>();
                    for (String roomJid : tcResp.topChatRooms) {
                        rooms.add(roomJid);
                    }
                    pullRoomInfoById(rooms);
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "fetchRooms " + error);
            }
        });
    }

    /**
     * Converts the ids to chat room JIDs and requests their details. Each returned room is saved
     * locally first. Its member vCards are then requested, minus those already stored. Example:
     * members A, B and C, with a stored vCard for A, request vCards for B and C.
     */
    public void pullRoomInfoById(List<String> roomIds) {
        List<String> roomJids = GzbIdUtils.generateUserJidList(roomIds, GzbConversationType.CHATROOM);
        RoomGetByIdsIQ request = new RoomGetByIdsIQ(roomJids);

        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof RoomGetByIdsIQ) {
                    RoomGetByIdsIQ result = (RoomGetByIdsIQ) response;
                    List<ChatRoom> chatRooms = result.rooms;

                    // The vCard request is issued per room inside this loop, so a member shared by
                    // two rooms is filtered and requested once for each room.
                    for (ChatRoom room : chatRooms) {
                        ChatRoomHelper.addChatRoom(mContext, room, false);

                        // fetch vCards of the members
                        List<String> jidList = new ArrayList<>();
                        for (ChatRoomMember member : room.getRoomMembers()) {
                            jidList.add(GzbJid.getJid(member.getMemberJid()));
                        }

                        // Removes every JID the contact module already has a vCard for, so only
                        // unknown members reach getVcards.
                        jidList.removeAll(GzbIMClient.getInstance().contactModule().getAllVcardJids());
                        GzbIMClient.getInstance().contactModule().getVcards(jidList, null);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "pullRoomInfoById " + error);
            }
        });
    }

    /**
     * Incremental room sync. It sends a REFRESH query with the last stored sync time. It then
     * rewrites changed rooms, deletes local rooms the reply no longer vouches for, and stores a
     * new sync time. Finally it fetches vCards for unknown members of the changed rooms. startTime
     * is taken before the request, so the logged total includes the network round trip.
     */
    public void pullChatRoomListWithMember() {
        final long startTime = System.currentTimeMillis();

        // Filled inside the worker runnable with rooms to insert; it must be final so the
        // anonymous classes can capture it.
        final List<ChatRoom> chatRoomList = new ArrayList<>();
        final String lastLocalTimeStamp = UserPreHelper.getLastLocalTimeStamp(mContext);
        RoomGetAllIQ request = new RoomGetAllIQ();
        request.setQueryType(RoomGetAllIQ.QueryType.REFRESH);
        // The stored preference value is sent in ISO form, so the server can limit the reply to
        // changes after that moment.
        request.setLocalTimeStamp(DateTimeUtils
                .toIsoTimestamp(lastLocalTimeStamp));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof RoomGetAllIQ) {
                    final RoomGetAllIQ result = (RoomGetAllIQ) response;

                    // The database work runs off the reply thread on the parallel executor. It is
                    // not ordered against the serial message executor of this module.
                    ExecutorHelper.executeParallel(new Runnable() {
                        @Override
                        public void run() {
                            // All inserts and deletes share one transaction. endTransaction always
                            // runs in the finally block, but setTransactionSuccessful is reached
                            // only if nothing above it throws.
                            DBHelper.beginTransaction();
                            List<String> oldChatRoomJids = null;
                            Set<String> memberJids = null;
                            List<String> handledJids = new ArrayList<>();
                            try {
                                Logger.i(TAG, "begin handle chatrooms");

                                // Starts as every locally stored room JID. The loop strikes out
                                // each room the reply confirms, so what remains afterward is the
                                // set to delete.
                                oldChatRoomJids = ChatRoomHelper.getChatRoomJids(mContext);
                                for (ChatRoom room : result.getChatRooms()) {
                                    // Classifies each returned room. If the room is stored locally
                                    // and needs no update, it is kept and struck from the delete
                                    // set. If it needs an update, it is struck if present and
                                    // queued for insert. If it is unknown and needs no update, it
                                    // is ignored. Example: local {r1, r2, r3}, reply r1 (no
                                    // update), r2 (update), r4 (no update). The delete set ends as
                                    // {r3}, the insert list as [r2], and r4 is not stored.
                                    if (CollectionUtils.isEmpty(oldChatRoomJids) || !oldChatRoomJids.contains(GzbJid.getJid(room.getChatRoomId())) || room.isNeedToUpdate()) {
                                        if (room.isNeedToUpdate()) {
                                            if (!CollectionUtils.isEmpty(oldChatRoomJids) && oldChatRoomJids.contains(GzbJid.getJid(room.getChatRoomId()))) {
                                                oldChatRoomJids.remove(GzbJid.getJid(room.getChatRoomId()));
                                            }
                                            chatRoomList.add(room);
                                        }
                                    } else { // remain the rooms for remove
                                        // Reached only when the local list is non-empty and
                                        // already holds this JID, so the remove always finds its
                                        // element.
                                        oldChatRoomJids.remove(GzbJid.getJid(room.getChatRoomId()));
                                    }
                                }

                                Logger.w(TAG, "[syncAllData] pullAllRooms oldChatRoomJids " + oldChatRoomJids.size());

                                long bulkInsertStartTime = System.currentTimeMillis();
                                // Only rooms flagged for update are written; unchanged local rooms
                                // are left as they are.
                                ChatRoomHelper.bulkInsertChatRoom(mContext, chatRoomList, false);
                                Logger.w(TAG, "[syncAllData] pullAllRooms bulkInsertChatRoom time " + (System.currentTimeMillis() - bulkInsertStartTime) + "ms");

                                // delete the remain chat rooms
                                for (String roomId : oldChatRoomJids) {
                                    // Read before the row is deleted, so the DISBAND event can
                                    // carry the stored room data.
                                    ChatRoom chatRoom = getChatRoomById(roomId);
                                    ChatRoomHelper.delChatRoomByRoomId(mContext, roomId);
                                    //delete the msg
                                    BaseMessageHelper.deleteMessageByChatWith(roomId, GzbConversationType.CHATROOM);
                                    //delete the conversation
                                    Conversation conversation = GzbIMClient.getInstance()
                                            .conversationModule().getOrCreateConversationBy(new GzbId(roomId));
                                    GzbIMClient.getInstance().conversationModule().deleteConversation(conversation);
                                    // disband
                                    ChatRoomEvent event = new ChatRoomEvent(ChatRoomEvent.EventType.DISBAND);
                                    event.setChatRoom(chatRoom);
                                    triggerEvent(event);
                                }
                                Logger.i(TAG, "remove old chat rooms end");

                                // The next sync time is the device clock plus the client's server
                                // time offset, which puts it on the server's clock. Example:
                                // device time 10:00:00 with offset +5000 ms stores 10:00:05. It is
                                // written only on this path, so a failed request keeps the old
                                // value and the next call asks for the same window again.
                                UserPreHelper.setLastLocalTimeStamp(mContext, new Date(new Date().getTime() + GzbIMClient.getInstance().getServerTimeOffset()));

                                // Member JIDs are collected only from rooms that were inserted;
                                // the HashSet keeps a member of several rooms once. Example: rooms
                                // [A, B] and [B, C] give {A, B, C}.
                                if (!CollectionUtils.isEmpty(chatRoomList)) {
                                    memberJids = new HashSet<>();

                                    Iterator<ChatRoom> iterator = chatRoomList.iterator();
                                    while (iterator.hasNext()) {
                                        for (ChatRoomMember member : iterator.next().getRoomMembers()) {
                                            memberJids.add(GzbJid.getJid(member.getMemberJid()));
                                        }
                                    }
                                    handledJids.addAll(memberJids);

                                    Logger.w(TAG, "get chat room member list");

                                    // filter the vCard list
                                    handledJids.removeAll(GzbIMClient.getInstance().contactModule().getAllVcardJids());
                                }

                                Logger.w(TAG, "[syncAllData] pullChatRoomList time " + (System.currentTimeMillis() - startTime) + "ms");

                                DBHelper.setTransactionSuccessful();
                            } finally {
                                DBHelper.endTransaction();
                            }

                            // fetch vCards of stranger members
                            GzbIMClient.getInstance().contactModule().getStrangerVcards(handledJids, null);
                        }
                    });
                }
            }

            // Failures are ignored and the stored sync time is unchanged, so the next call repeats
            // the same query window.
            @Override
            public void onFailure(PacketException error) {
            }
        });
    }

    /**
     * Member ids become private-chat JIDs before the request is built. A reply of type result
     * calls onSuccess with an empty string, and a reply of type error calls onError. Replies of
     * other IQ types, or of other classes, produce no callback. The room is not written locally
     * here.
     */
    public void createRoom(String roomName, String roomSubject, String roomDesc,
                           List<String> members, final IResult callback) {
        List<String> memberJids = GzbIdUtils.generateUserJidList(members, GzbConversationType.PRIVATE);
        RoomCreateIQ request = new RoomCreateIQ(roomName, roomSubject, roomDesc, memberJids);

        // use 30 seconds
        GzbIMClient.getInstance().sendStanza(request, 30000L, new IRequestListener() {

            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        // On an error-typed reply the callback is checked for null, like the
                        // success branch and onFailure.
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "createRoom " + error);
                if (callback != null) {
                    GzbErrorCode code;
                    // A send timeout is reported as ERROR_SERVER_NOT_RESPOND and any other failure
                    // as ERROR_REQUEST_FAILED; either way the exception message becomes the
                    // description.
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Asks the server to delete the room. The result only drives the callback; local rows are left
     * for a later sync to remove.
     */
    public void disbandRoom(final String roomId, final IResult callback) {
        RoomDelIQ request = new RoomDelIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "disbandRoom " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Leaves the room on the server. Reply handling and failure mapping follow createRoom, and
     * local storage is not touched here.
     */
    public void exitRoom(final String roomId, final IResult callback) {
        RoomExitIQ request = new RoomExitIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "exitRoom " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Invites members by sending a room update that carries only the invite list. It uses the same
     * 30-second timeout as createRoom. Unlike createRoom, onFailure always reports
     * ERROR_REQUEST_FAILED, even on a timeout.
     */
    public void addRoomMembers(final String roomId, List<String> members, final IResult callback) {
        RoomUpdateIQ request = new RoomUpdateIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        List<String> memberJids = GzbIdUtils.generateUserJidList(members, GzbConversationType.PRIVATE);
        request.setInviteUsers(memberJids);

        // use a longer timeout than usual
        GzbIMClient.getInstance().sendStanza(request, 30000L, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    // A result-typed reply calls onSuccess. An error-typed reply calls onError.
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "addRoomMembers " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Same shape as addRoomMembers, but it fills the remove list and uses the client's default
     * timeout.
     */
    public void rmvRoomMembers(final String roomId, List<String> members, final IResult callback) {
        RoomUpdateIQ request = new RoomUpdateIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        List<String> memberJids = GzbIdUtils.generateUserJidList(members, GzbConversationType.PRIVATE);
        request.setRemoveUsers(memberJids);

        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "rmvRoomMembers " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * A null argument leaves its field unset, so one method can change either field. name is sent
     * as the subject and sign as the description. Example: modifyRoomName(room, "Team", cb) calls
     * this with sign null, so only the subject is set.
     */
    private void updateChatRoomInfo(String roomId, String name, String sign, final IResult callback) {
        RoomUpdateIQ request = new RoomUpdateIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        if (name != null) {
            request.setSubject(name);
        }

        if (sign != null) {
            request.setDesc(sign);
        }

        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "updateChatRoomInfo " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * All four settings are set on the request every time. The public wrappers put a value in one
     * slot and pass an empty string, or null for tenementId, in the others. Example:
     * allowMemberExit(room, false) sends ("", "false", "", null).
     */
    private void updateChatRoomPrivileges(String roomId, String canMemberInvite,
                                          String canMemberExit, String canJoinConference, String tenementId, final IResult callback) {
        RoomUpdateIQ request = new RoomUpdateIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        request.setIsMemberInviteEnabled(canMemberInvite);
        request.setIsMemberExitEnabled(canMemberExit);
        request.setIsConfEnabled(canJoinConference);
        request.setTenementId(tenementId);

        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "updateChatRoomPrivileges " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * The server receives the full do-not-disturb list each time, not a single change. The stored
     * set is read, this room's JID is added or removed, and the whole set is sent. Example: stored
     * {a, b}; opening c sends a, b, c; closing b instead would send a.
     */
    public void notDisturb(final String userJid, String roomId, final boolean open, final IResult<Void, GzbErrorCode> callback) {
        final String roomJid = GzbIdUtils.generateJid(roomId, GzbIdType.CHATROOM);

        Set<String> destIds;
        destIds = UserPreHelper.getDndIdsFromPreferences(mContext);
        if (open) {
            destIds.add(roomJid);
        } else {
            destIds.remove(roomJid);
        }

        // Copied into a list because generateUserJidList takes a List, and the set's iteration
        // order becomes the order sent.
        List<String> idList = new ArrayList<>(destIds);
        List<String> dndList = GzbIdUtils.generateUserJidList(idList, GzbConversationType.CHATROOM);

        DisableReminderIQ request = new DisableReminderIQ(dndList);
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    // The local flag is saved for any IQ reply, before its type is checked, while
                    // the callback below runs only for a result-type reply.
                    UserPreHelper.saveNotDisturbFlagToPreferece(mContext, userJid, roomJid, open);

                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "notDisturb " + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Changes only the subject; the description is left unset in the request.
     */
    public void modifyRoomName(final String roomId, String roomName, final IResult callback) {
        updateChatRoomInfo(roomId, roomName, null, callback);
    }

    /**
     * Changes only the description; the subject is left unset in the request.
     */
    public void modifyRoomSign(final String roomId, String roomSign, final IResult callback) {
        updateChatRoomInfo(roomId, null, roomSign, callback);
    }

    /**
     * The boolean is sent as its string form, "true" or "false", in the member-invite slot.
     */
    public void allowAddMember(final String roomId, boolean canMemberInvite,
                               final IResult callback) {
        updateChatRoomPrivileges(roomId,
                String.valueOf(canMemberInvite), "", "", null, callback);
    }

    public void allowMemberExit(final String roomId, boolean canMemberExit,
                                final IResult callback) {
        updateChatRoomPrivileges(roomId, "",
                String.valueOf(canMemberExit), "", null, callback);
    }

    public void allowMakeConference(final String roomId, boolean canJoinConference,
                                    final IResult callback) {
        updateChatRoomPrivileges(roomId, "", "",
                String.valueOf(canJoinConference), null, callback);
    }

    /**
     * Sends only the tenement id; the three permission slots get empty strings.
     */
    public void setTenementChatRoom(final String roomId, String tid, final IResult callback) {
        updateChatRoomPrivileges(roomId, "", "", "", tid, callback);
    }

    /**
     * Asks to become the room's admin. Success is reported only when the reply is a
     * RoomApplyAdminIQ, which is also logged. Any failure maps to ERROR_REQUEST_FAILED, without
     * the timeout case.
     */
    public void applyRoomAdmin(final String roomId, final IResult callback) {
        RoomApplyAdminIQ request = new RoomApplyAdminIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // The callback is called only when the reply is the same IQ class, and only if it
                // is not null.
                if (response instanceof RoomApplyAdminIQ) {
                    Logger.d(TAG, response.toString());
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "applyRoomAdmin " + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Gives up the admin role; the success rule matches applyRoomAdmin, and every failure maps to
     * ERROR_REQUEST_FAILED.
     */
    public void giveUpRoomAdmin(final String roomId, final IResult callback) {
        RoomGiveUpAdminIQ request = new RoomGiveUpAdminIQ(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // As in applyRoomAdmin, a reply of the matching type calls the callback, but here
                // with no null check.
                if (response instanceof RoomGiveUpAdminIQ) {
                    Logger.d(TAG, response.toString());
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "giveUpRoomAdmin " + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * The room id becomes a chat room JID and the new admin's id a private JID; reply and failure
     * handling follow createRoom.
     */
    public void transferRoomAdmin(final String roomId, String gzbId, final IResult callback) {
        RoomTransferAdminIQ request = new RoomTransferAdminIQ(
                GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM),
                GzbIdUtils.generateUserJid(gzbId, GzbConversationType.PRIVATE));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof IQ) {
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } else if (result.getType() == IQ.Type.error) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "transferRoomAdmin " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code;
                    if (error instanceof PacketTimeoutException) {
                        code = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Requests the room's shared content. A RoomSharedGet reply is signalled to the callback with
     * an empty string, not with the reply's contents.
     */
    public void getChatRoomShared(final String roomId, final IResult callback) {
        RoomSharedGet request = new RoomSharedGet(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof RoomSharedGet) {
                    RoomSharedGet result = (RoomSharedGet) response;
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "getChatRoomShared " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * The room JID is set through a setter rather than the constructor; failures are mapped as in
     * the other share query.
     */
    public void getChatRoomSharedCount(final String roomId, final IResult callback) {
        RoomSharedCountGet request = new RoomSharedCountGet();
        request.setChatRoomJid(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
        GzbIMClient.getInstance().sendStanza(request, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (response instanceof RoomSharedCountGet) {
                    RoomSharedCountGet result = (RoomSharedCountGet) response;
                }
            }

            @Override
            public void onFailure(PacketException error) {
                Logger.e(TAG, "getChatRoomSharedCount " + roomId + error);
                if (callback != null) {
                    GzbErrorCode code = GzbErrorCode.ERROR_REQUEST_FAILED;
                    code.setDescription(error.getMessage());
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Local database read; no request is sent.
     */
    public List<ChatRoom> getChatRoomListByTid(String tid) {
        return ChatRoomHelper.getChatRoomListByTid(mContext, tid);
    }

    public List<ChatRoom> getTopContactChatRoomList() {
        return ChatRoomHelper.getTopContactChatRoomList(mContext);
    }

    /**
     * Looks up by the id string as given. The sync above passes stored room JIDs here, so callers
     * must use the same form in which rooms are stored.
     */
    public ChatRoom getChatRoomById(String roomId) {
        return ChatRoomHelper.getChatRoomByRoomId(mContext, roomId);
    }

    /**
     * Converts the GzbId to its JID string first, then performs the same lookup as the String
     * overload.
     */
    public ChatRoom getChatRoomById(GzbId gzbId) {
        return ChatRoomHelper.getChatRoomByRoomId(mContext, GzbJid.getJid(gzbId));
    }

    public String getChatRoomAvatar(String roomJid) {
        return ChatRoomHelper.getAvatarUrlByJid(mContext, roomJid);
    }

    public String getChatRoomNameById(GzbId gzbId) {
        return ChatRoomHelper.getRoomNameById(mContext, GzbJid.getJid(gzbId));
    }

    public String getChatRoomAdminById(GzbId gzbId) {
        return ChatRoomHelper.getAdminByJid(mContext, GzbJid.getJid(gzbId));
    }

    public boolean isTenementChatRoom(GzbId gzbId) {
        return ChatRoomHelper.isTenementChatRoom(GzbJid.getJid(gzbId));
    }

    public ChatRoom getChatRoomWithoutMembersById(GzbId gzbId) {
        return ChatRoomHelper.getChatRoomWithoutMembersById(GzbJid.getJid(gzbId));
    }

    /**
     * The plain room id is turned into a chat room JID before the query, unlike
     * getChatRoomById(String).
     */
    public List<ChatRoomMember> getChatRoomMemberList(String roomId) {
        return ChatRoomHelper.getRoomMembers(mContext, GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
    }

    public int getChatRoomMemberCount(String roomId) {
        return ChatRoomHelper.getChatRoomMemberCount(GzbIdUtils.generateUserJid(roomId, GzbConversationType.CHATROOM));
    }

    /**
     * Builds the room JID the same way notDisturb does, so it reads the flag that notDisturb
     * saved.
     */
    public boolean isNotDisturb(String userJid, String roomId) {
        final String roomJid = GzbIdUtils.generateJid(roomId, GzbIdType.CHATROOM);
        return UserPreHelper.getNotDisturbFlagFromPreferece(mContext, userJid, roomJid);
    }

    /**
     * Reads only the local preference flag; nothing is sent to the server.
     */
    public boolean isAddTopContact(final String userJid) {
        return UserPreHelper.getTopContactFlagFromPreference(mContext, userJid);
    }

    public boolean isChatRoomExist(GzbId gzbId) {
        return ChatRoomHelper.isChatRoomExist(GzbJid.getJid(gzbId));
    }

    public List<ChatRoom> searchChatRoomByKeyword(final String keyword, int localLimit) {
        return ChatRoomHelper.searchChatRoomByKeyword(keyword, localLimit);
    }

    @Deprecated
    public void updateChatRoomMemberName(final String userJid, final String userName) {
        // A blank JID or name returns without touching the database.
        if (TextUtils.isEmpty(userJid) || TextUtils.isEmpty(userName)) {
            return;
        }

        // The user id is converted to a private JID before the update, matching how members are
        // stored by the room requests.
        ChatRoomHelper.updateMemberName(GzbIdUtils.generateUserJid(userJid, GzbConversationType.PRIVATE), userName);
    }

    @Deprecated
    public void syncChatRoomMemberName() {
        ChatRoomHelper.syncMemberName();
    }

    public void setChatRoomSyncedMessage(final String roomJid, boolean isSync) {
        ChatRoomHelper.updateSyncMessageByRoomId(mContext, roomJid, true);
    }
}
