/*
 * Applies chat-room control events that arrive as XMPP messages to the local store and announces
 * each change on the default EventBus. onReceiveMessage reads the "jeEvent" extension, branches on
 * its concrete subclass, and writes the room, member, message and conversation tables through
 * static helpers, mostly inside a DBHelper transaction. After the database work it builds a
 * ChatRoomEvent and posts it through triggerEvent. The only state kept between calls is the
 * Context handed to those helpers. The two list and single-message conversion methods from
 * IHandlerMessage are left returning null.
 */
package com.syvitec.sdk.chatroom;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.event.ChatRoomEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomApplyAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomCreateEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomDelEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitTenementEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGiveUpAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomRemoveEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedCreateEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomTransferAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomUpdateEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;

/**
 * 
 *define chat room message handler
 */
public class ChatRoomMessageHandler implements IHandlerMessage<Message> {

    private static final String TAG = "ChatRoomMessageHandler";

    /**
     * Passed to the database helpers on every insert, delete and lookup; it is set once in the
     * constructor.
     */
    private Context mContext;

    public ChatRoomMessageHandler(Context context) {
        mContext = context;

    }

    @Override
    public void onReceiveMessage(Message message) {
        
        // The extension is looked up by element name and namespace. When it is missing, event is
        // null, no instanceof branch matches, and the packet is ignored.
        RoomEvent event = (RoomEvent) message.getExtension("jeEvent",
                    "http://ejiahe.com/eim/chatRoom");
    
        if(event instanceof RoomSharedCreateEvent){
            // Builds a received file message from the packet plus the base message carried inside
            // the shared-create event.
            FileMessage srMessage = FileMessage.createForRecv(message, ((RoomSharedCreateEvent) event).getBaseMessage());

            
            // Keeps only the bare entity JID of the packet recipient, so the stored To carries no
            // resource.
            srMessage.setTo(new GzbId(message.getTo().asEntityBareJidIfPossible().asEntityBareJidString()));

            // The branch below is taken when the operator's bare JID is the logged-in user,
            // meaning this account shared the file from some device.
            String currentJid = GzbIMClient.getInstance().getCurrentUserJid();
            //the file message is from another device
            if (srMessage.getOperatorId() != null && !TextUtils.isEmpty(GzbJid.getJid(srMessage.getOperatorId())) 
                    && XmppStringUtils.parseBareJid(GzbJid.getJid(srMessage.getOperatorId())).equals(currentJid)) {
                //the message is from same resource,so do not insert.
                if (XmppStringUtils.parseResource(GzbJid.getJid(srMessage.getOperatorId())).equals(XMPPConstant.XMPP_RESOURCE)) {
                    // Returning here also skips the ring and vibrate step at the end of this
                    // branch.
                    return;
                }
                
                // Marked as a synced, already read, outgoing message, because another device of
                // this account sent it; isSync later suppresses the notification.
                srMessage.setIsSync(true);
                srMessage.setUnread(false);
                srMessage.setDirection(BaseMessage.MessageDirection.SEND);
                //group message unread num is the member count minus one
                int chatRoomCount = GzbIMClient.getInstance()
                        .chatRoomModule().getChatRoomMemberCount(srMessage.getChatWithId().getId());
                // For example, a room with 5 members stores an unread count of 4.
                srMessage.setUnReadNum(chatRoomCount - 1);
                BaseMessageHelper.insertBaseMessage(mContext, srMessage);
                // Subscribes to the vCard of the JID set as To above.
                GzbIMClient.getInstance().contactModule().subscribeVCard(
                        GzbJid.getJid(srMessage.getTo()));
                // If the room has no local row yet, its info is requested from the server for this
                // single room JID, so the inserted message has a room to belong to.
                if (!ChatRoomHelper.isChatRoomExist(
                        GzbJid.getJid(srMessage.getChatWithId()))) {

                    List<String> roomJIds = new ArrayList<String>();
                    roomJIds.add(GzbJid.getJid(srMessage.getChatWithId()));
                    GzbIMClient.getInstance().chatRoomModule()
                            .pullRoomInfoById(roomJIds);
                }
            } else {
                //group message unread num is the member count minus one
                int chatRoomCount = GzbIMClient.getInstance()
                        .chatRoomModule().getChatRoomMemberCount(srMessage.getChatWithId().getId());
                // For a file shared by someone else, the direction and read state stay as
                // createForRecv set them, and the uploader's vCard is subscribed instead.
                srMessage.setUnReadNum(chatRoomCount - 1);
                BaseMessageHelper.insertBaseMessage(mContext, srMessage);
                GzbIMClient.getInstance().contactModule().subscribeVCard(
                        GzbJid.getJid(srMessage.getUploaderId()));
            }
            // Only messages not flagged as sync at step 76 ring and vibrate, so files sent from
            // this account's other devices stay silent.
            if(!srMessage.isSync()){
                GzbIMClient
                .getInstance()
                .chatMessageModule()
                .notifyRingAndVibrate(srMessage.getChatWithId());
            }
        }else if (event instanceof RoomCreateEvent) {
            // Stores the new room, posts CREATE with the room re-read through the module, and
            // collects member JIDs. The vCard fetch for those members runs only after the
            // transaction has ended.
            RoomCreateEvent roomCreateEvent = (RoomCreateEvent) event;
            Logger.i(TAG, "begin RoomCreateEvent");
            ChatRoomEvent aEvent = new ChatRoomEvent(ChatRoomEvent.EventType.CREATE);

            // Declared outside the try so step 4 can still use it. If an exception is thrown, it
            // holds only the JIDs gathered before the throw, possibly none.
            List<String> needRefreshContacts = new ArrayList<String>();
            
            try {
                DBHelper.beginTransaction();
                // step1. save the chatroom to ChatRoom table
                ChatRoomHelper.addChatRoom(mContext, roomCreateEvent.getChatRoom(), true);
                
                aEvent.setChatRoom(GzbIMClient.getInstance().chatRoomModule()
                        .getChatRoomById(GzbJid.getJid(roomCreateEvent.getChatRoom().getChatRoomId())));

                // The event is posted from inside the open transaction, before
                // setTransactionSuccessful is reached.
                aEvent.setOperatorJid(((RoomCreateEvent)event).getOperator());
                // step2. trigger chat room created event
                triggerEvent(aEvent);

                // get all room members
                for (ChatRoomMember roomMember : event.getChatRoom().getRoomMembers()) {
                    // For example, members a, b and c with a vCard already known for a leave b and
                    // c for step 4.
                    needRefreshContacts.add(GzbJid.getJid(roomMember.getMemberJid()));
                }
                // step3. remove the already existing vcards
                needRefreshContacts.removeAll(GzbIMClient.getInstance().contactModule().getAllVcardJids());
                DBHelper.setTransactionSuccessful();
                Logger.i(TAG, "RoomCreateEvent transaction successful");
            } catch (Exception e) {
                // Any exception is logged and swallowed; endTransaction in finally then runs
                // without setTransactionSuccessful having been called.
                Logger.e(TAG, "RoomCreateEvent failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            // step4 get the left vcards
            GzbIMClient.getInstance().contactModule().getStrangerVcards(needRefreshContacts, null);
            Logger.i(TAG, "end RoomCreateEvent");
        } else if (event instanceof RoomUpdateEvent) {
            Logger.i(TAG, "begin RoomUpdateEvent");
            RoomUpdateEvent roomUpdateEvent = (RoomUpdateEvent) event;
            // Starts from a fresh ChatRoom holding only the id and copies fields from the event
            // one by one. The admin, the creator and the existing members come from the local row
            // further down.
            ChatRoom updatedRoom = new ChatRoom(roomUpdateEvent.getChatRoom().getChatRoomId());

            // fill type, agent info and pinyin
            updatedRoom.setType(roomUpdateEvent.getChatRoom().getType());
            updatedRoom.setAgentId(roomUpdateEvent.getChatRoom().getAgentId());
            updatedRoom.setAgentUrl(roomUpdateEvent.getChatRoom().getAgentUrl());
            updatedRoom.setPinyin(roomUpdateEvent.getChatRoom().getPinyin());
            updatedRoom.setShortPinyin(roomUpdateEvent.getChatRoom().getShortPinyin());

            try {
                DBHelper.beginTransaction();
                // add users to the chat room
                if (roomUpdateEvent.getInviteUsers().size() > 0) {
                    // Invited members are attached to updatedRoom before addChatMembers, because
                    // that helper takes them from the room object.
                    updatedRoom.addRoomMembers(roomUpdateEvent.getInviteUsers());
                    // step1. add room member to chatroom_member tables.
                    ChatRoomHelper.addChatMembers(updatedRoom);
                    // get vcards of invited users not yet known locally
                    ArrayList<String> vCardList = new ArrayList<String>();
                    for (ChatRoomMember member : roomUpdateEvent.getInviteUsers()) {
                        vCardList.add(GzbJid.getJid(member.getMemberJid()));
                    }
                    // Only invitees without a known vCard are fetched. For example, invitees x and
                    // y with x already known request just y.
                    vCardList.removeAll(GzbIMClient.getInstance().contactModule().getAllVcardJids());
                    GzbIMClient.getInstance().contactModule().getVcards(vCardList, null);
                }

                // delete removed members from roomId
                for (String jid : roomUpdateEvent.getRemoveUsers()) {
                    // Each removed user is deleted by the room's JID.
                    ChatRoomHelper.delRoomMemberByRoomId(mContext,
                            GzbJid.getJid(roomUpdateEvent.getChatRoom().getChatRoomId()),
                            jid);
                }
                
                // The local row is read after this transaction's member inserts and deletes. When
                // it is null, the room info is pulled from the server, and the update still goes
                // on without an admin or creator set.
                ChatRoom localRoom = ChatRoomHelper.getChatRoomByRoomId(mContext, GzbJid.getJid(roomUpdateEvent.getChatRoom().getChatRoomId()));
                if (localRoom == null) {
                    List<String> roomJids = new ArrayList<String>();
                    roomJids.add(GzbJid.getJid(roomUpdateEvent.getChatRoom().getChatRoomId()));
                    GzbIMClient.getInstance().chatRoomModule().pullRoomInfoById(roomJids);
                } else {
                    updatedRoom.setAdmin(localRoom.getAdminId());
                    updatedRoom.setCreatorId(localRoom.getCreatorId());
                    //add room members to chat room
                    updatedRoom.addRoomMembers(localRoom.getRoomMembers());
                }

                // The remaining fields are copied from the event whether or not a local row was
                // found.
                updatedRoom.setAvatarUrl(roomUpdateEvent.getChatRoom().getAvatarUrl());
                // tenement id
                updatedRoom.setTenementId(roomUpdateEvent.getChatRoom().getTenementId());

                // room certification is updated
                updatedRoom.setCertified(roomUpdateEvent.getChatRoom().isCertified());

                updatedRoom.setSubject(roomUpdateEvent.getChatRoom().getSubject());
                updatedRoom.setDescription(roomUpdateEvent.getChatRoom().getDescription());
                // memberExitFlag
                updatedRoom.setMemberExitFlag(roomUpdateEvent.getChatRoom().getMemberExitFlag());

                // memberInviteFlag
                updatedRoom.setMemberInviteFlag(roomUpdateEvent.getChatRoom().getMemberInviteFlag());
                // createConfEnabled
                updatedRoom.setCreateConfEnabled(roomUpdateEvent.getChatRoom().isCreateConfEnabled());
                // creation date
                updatedRoom.setCreationDate(roomUpdateEvent.getChatRoom().getCreationDate());
                //set modification date 
                updatedRoom.setModificationDate(roomUpdateEvent.getChatRoom().getModificationDate());

                // update the chatRoom in ChatRoom tables
                ChatRoomHelper.updateChatRoom(mContext, updatedRoom, true);
                // trigger room changed event
                ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.ROOM_CHANGE);
                // The event carries the room as re-read through the module after updateChatRoom,
                // not the updatedRoom object built here.
                chatRoomEvent.setChatRoom(GzbIMClient.getInstance().chatRoomModule()
                        .getChatRoomById(GzbJid.getJid(updatedRoom.getChatRoomId())));
                triggerEvent(chatRoomEvent);
                // Reached only if every step above succeeded. ROOM_CHANGE has already been posted
                // by this point.
                DBHelper.setTransactionSuccessful();

            } catch (Exception e) {
                Logger.e(TAG, "RoomUpdateEvent failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            Logger.i(TAG, "end RoomUpdateEvent");
        } else if (event instanceof RoomExitEvent) {
            Logger.i(TAG, "begin RoomExitEvent");
            RoomExitEvent roomExitEvent = (RoomExitEvent) event;

            // Both IDs are normalised to bare JIDs, so an exit from any device of the current user
            // takes the self-exit path.
            String roomId = GzbJid.getJid(roomExitEvent.getChatRoom().getChatRoomId());
            String operatorJid = XmppStringUtils.parseBareJid(roomExitEvent.getOperatorJid());
            
            try {
                DBHelper.beginTransaction();
                
                // On a self-exit the room, its messages and its conversation are removed, and QUIT
                // carries the room snapshot read before deletion. When another member exits, only
                // that member is removed.
                if (operatorJid.equals(
                        GzbIMClient.getInstance().getCurrentUserJid())) {
                    //get chat room before delete room
                    ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomId);

                    //exit chat room
                    // delete the chat room from ChatRoom tables
                    ChatRoomHelper.delChatRoomByRoomId(mContext, roomId);
                    // delete the chat room messages
                    BaseMessageHelper.deleteMessageByChatWith(roomId, GzbConversationType.CHATROOM);
                    // getOrCreateConversationBy supplies the conversation object that
                    // deleteConversation needs.
                    Conversation conversation = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(new GzbId(roomId));
                    GzbIMClient.getInstance().conversationModule().deleteConversation(conversation);
                    

                    ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.QUIT);
                    chatRoomEvent.setChatRoom(chatRoom);
                    // trigger chat room exit event
                    triggerEvent(chatRoomEvent);
                } else {
                    // others exit
                    // delete room member from ChatRoom tables
                    ChatRoomHelper.delRoomMemberByRoomId(mContext, roomId, operatorJid);
                    // update tenementId
                    ChatRoomHelper.updateTenementByRoomId(mContext, roomId, 
                            roomExitEvent.getChatRoom().getTenementId(),
                            roomExitEvent.getChatRoom().getModificationDate());

                    // The event carries the room re-read after the member deletion and the
                    // tenement and modification-date update.
                    ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.ROOM_CHANGE);
                    chatRoomEvent.setChatRoom(
                            GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomId));
                    triggerEvent(chatRoomEvent);
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "RoomExitEvent failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            Logger.i(TAG, "end of RoomExitEvent");
        } else if (event instanceof RoomTransferAdminEvent) {
            // chat room transfer admin message
            Logger.i(TAG, "RoomTransferAdminEvent begin");
            RoomTransferAdminEvent transferAdminEvent = (RoomTransferAdminEvent) event;
            // The new admin JID is written to the room row with the event's modification date,
            // then the member roles are rewritten.
            String roomJid = GzbJid.getJid(transferAdminEvent.getChatRoom().getChatRoomId());

            String operatorJid = XmppStringUtils.parseBareJid(transferAdminEvent.getOperator());
            String newAdminJid = XmppStringUtils.parseBareJid(transferAdminEvent.getUserJid());
            
            try {
                DBHelper.beginTransaction();
                // save newAdminJid to roomId admin field
                ChatRoomHelper.updateAdminByRoomId(mContext, roomJid, 
                        newAdminJid, transferAdminEvent.getChatRoom().getModificationDate());
                // swap the member roles of new and old admin
                ChatRoomHelper.updateMemberRole(mContext, roomJid, newAdminJid, 1);
                // The operator is the member who handed over the role; it is set to role 0 and the
                // new admin to role 1.
                ChatRoomHelper.updateMemberRole(mContext, roomJid, operatorJid, 0);
                ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.ADMIN_TRANSFER);
                chatRoomEvent.setChatRoom(
                        GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomJid));
                // trigger admin transfer event
                triggerEvent(chatRoomEvent);
                // ADMIN_TRANSFER is posted before this point, so subscribers see it even if the
                // commit step is never reached.
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "RoomTransferAdminEvent failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            Logger.i(TAG, "RoomTransferAdminEvent end");
        } else if (event instanceof RoomApplyAdminEvent) {
            // not handled
        } else if (event instanceof RoomGiveUpAdminEvent) {
            // not handled
        } else if (event instanceof RoomDelEvent) {
            
            // The room is fetched before the transaction so the posted event can still describe it
            // after its rows are gone.
            RoomDelEvent roomDelEvent = (RoomDelEvent) event;
            String roomId = GzbJid.getJid(roomDelEvent.getChatRoom().getChatRoomId());
            String operatorJid = XmppStringUtils.parseBareJid(roomDelEvent.getOperator());
            //get chat room before delete room
            ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomId);
            
                // The deletions run in their own transaction. The event below is posted whether or
                // not the transaction succeeded.
                try {
                    DBHelper.beginTransaction();
                    Logger.d(TAG, "delete chat room " + roomId);
                    // delete the chat room from ChatRoom tables
                    ChatRoomHelper.delChatRoomByRoomId(mContext, roomId);
                    Logger.d(TAG, "delete chat room messages " + roomId);
                    // delete the chat room messages
                    BaseMessageHelper.deleteMessageByChatWith(roomId, GzbConversationType.CHATROOM);

                    Logger.d(TAG, "delete chat room get conversation " + roomId);
                    Conversation conversation = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(new GzbId(roomId));
                    Logger.d(TAG, "delete chat room delete conversation" + conversation);
                    // When no conversation is returned, the deletion call is skipped.
                    if (conversation != null) {
                        GzbIMClient.getInstance().conversationModule().deleteConversation(conversation);
                    }

                    DBHelper.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(TAG, "RoomDelEvent faield");
                } finally {
                    DBHelper.endTransaction();
                }
                
                // QUIT is posted only when the operator's bare JID is the current user and the
                // full operator string contains this client's resource, so only the device that
                // disbanded the room sees QUIT. Another device of the same user, or any other
                // operator, gives DISBAND.
                if (operatorJid.equals(
                        GzbIMClient.getInstance().getCurrentUserJid()) && roomDelEvent.getOperator().contains(XMPPConstant.XMPP_RESOURCE)) { // operator is current user, sponsor quit.
                    ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.QUIT);
                    chatRoomEvent.setChatRoom(chatRoom);
                    // trigger chat room exit event
                    triggerEvent(chatRoomEvent);
                } else {
                    // others delete
                    ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.DISBAND);

                    chatRoomEvent.setChatRoom(chatRoom);
                    // trigger chat room deleted event
                    triggerEvent(chatRoomEvent);
                }
                
            Logger.d(TAG, "end of RoomDelEvent " + roomId);
        } else if (event instanceof RoomExitTenementEvent) {
            // Not support yet
        } else if (event instanceof RoomRemoveEvent) {
            // Here the room JID is taken from getChatRoomJid as it is, with no GzbJid.getJid
            // conversion.
            RoomRemoveEvent sEvent = (RoomRemoveEvent) event;
            String roomId = sEvent.getChatRoomJid();
            // Step 1: delete chat room
            
            ChatRoomEvent chatRoomEvent = new ChatRoomEvent(ChatRoomEvent.EventType.RMV_MEMBER);
            // The event is created before the try so it can be posted after endTransaction. If an
            // exception is thrown before setChatRoom, RMV_MEMBER is posted with no room set.
            Logger.d(TAG, "RoomRemoveEvent begin" + roomId);
            try {
                DBHelper.beginTransaction();
                // The room is read before its row is deleted, so the event still carries its data.
                ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(roomId);
                // delete the chat room from ChatRoom tables
                ChatRoomHelper.delChatRoomByRoomId(mContext, roomId);
                // delete the chat room messages
                BaseMessageHelper.deleteMessageByChatWith(roomId, GzbConversationType.CHATROOM);
                Conversation conversation = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(new GzbId(roomId));
                GzbIMClient.getInstance().conversationModule().deleteConversation(conversation);
                chatRoomEvent.setChatRoom(chatRoom);
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "RoomRemoveEvent failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            Logger.d(TAG, "RoomRemoveEvent end" + roomId);
            // trigger chat room deleted event
            triggerEvent(chatRoomEvent);
        }
    }

    /**
     * Every branch posts through this one method onto the process-wide default EventBus.
     */
    void triggerEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Returns null, so callers of this conversion entry point get no message from this handler.
     */
    @Override
    public BaseMessage handlerMessage(Message message) {
        // not use
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        // not use
        return null;
    }

}
