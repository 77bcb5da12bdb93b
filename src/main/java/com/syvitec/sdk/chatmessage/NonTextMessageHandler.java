/*
 * Turns XMPP stanzas that carry non-text chat content, or public-account push events, into
 * BaseMessage entities. The two-argument onReceiveMessage sorts each embedded message by its
 * sender address: a group room, the current user's own account, or a peer. It then fills routing
 * and sync flags, stores the message through BaseMessageHelper, starts media downloads and rings.
 * handlerMessageList runs a similar classification but only collects the built messages into a
 * list, without storing, downloading or ringing. Both take the message time from the delay stamp
 * when one is present, and otherwise use the current time.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.NonTextMsgEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.ConsultRespEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicBaseEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PushMessageEventPublic;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppStringUtils;

public class NonTextMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "NonTextMessageHandler";

    private Context mContext;

    private static NonTextMessageHandler sInstance;

    /**
     * Lazily creates one shared handler with double-checked locking. The context given on the
     * first call is the one kept; contexts passed on later calls are ignored.
     */
    public static NonTextMessageHandler getInstance(Context context){
        if (sInstance == null){
            synchronized (NonTextMessageHandler.class){
                if (sInstance == null){
                    sInstance = new NonTextMessageHandler(context);
                }
            }
        }
        return sInstance;
    }

    public NonTextMessageHandler(Context context){
        this.mContext = context;
    }

    /**
     * Leaves mContext null; onReceiveMessage later passes mContext to
     * BaseMessageHelper.insertBaseMessage.
     */
    public NonTextMessageHandler(){

    }

    /**
     * Does nothing; stanzas are processed by the overload that also receives the already parsed
     * extension element.
     */
    @Override
    public void onReceiveMessage(Message message) {
    }

    /**
     * Handles one stanza together with its parsed extension. A NonTextMsgEvent is unpacked into
     * its list of messages, a PushMessageEventPublic becomes a single text message, and any other
     * element is ignored.
     */
    public void onReceiveMessage(Message message, ExtensionElement event) {
        DelayInformation delay = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        MsgStateEvent stateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        // Delayed-delivery stanzas carry the original send time, so stored timestamps reflect when
        // the message was sent rather than when it arrived.
        Date date = null;
        if (delay != null) {
            date = delay.getStamp();
        } else {
            date = new Date();
        }
        // Declared once, outside the loop. After one entry is marked as synced, notification is
        // also skipped for every later entry in the same stanza.
        boolean shouldNotify = true;

        if (event instanceof NonTextMsgEvent) {
            NonTextMsgEvent nonTextMsgEvent = (NonTextMsgEvent) event;
            if (nonTextMsgEvent != null && !CollectionUtils.isEmpty(nonTextMsgEvent.getBaseMessageList())) {
                for (BaseMessage singleMsg : nonTextMsgEvent.getBaseMessageList()) {
                    // Bare addresses drop the resource, so the same values are derived for every
                    // entry.
                    String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    String userName = GzbIMClient.getInstance().getCurrentUserJid();
                    singleMsg.setFrom(new GzbId(from));
                    singleMsg.setTo(new GzbId(to));
                    if (stateEvent != null) {
                        singleMsg.setRequestState(stateEvent.isRequest());
                        singleMsg.setIsShowInRecent(stateEvent.isShowInRecent());
                    }
                    // Group room traffic keeps the sending member in the resource part of the full
                    // from address, and that member becomes the sender id.
                    if (from.contains("jeconference")){
                        String sendJid = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (!TextUtils.isEmpty(sendJid)){
                            GzbId senderId = TextUtils.isEmpty(sendJid)?null:new GzbId(sendJid,GzbConversationType.PRIVATE);
                            singleMsg.setSenderId(senderId);
                            // An echo of the current user's own room message ends the whole
                            // method, so this entry and any remaining ones are neither stored nor
                            // rung for.
                            if(GzbIMClient.getInstance().getCurrentUserId().equals(sendJid)){
                                return;
                            }
                            //update the room
                            if(!ChatRoomHelper.isChatRoomExist(from)){
                                // Room details are fetched only when the room is not yet stored
                                // locally.
                                List<String> list = new ArrayList<>();
                                list.add(from);
                                GzbIMClient.getInstance().chatRoomModule().pullRoomInfoById(list);

                            }
                            //update the staffcard
                            GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getSenderId()));
                        }
                    }else if (from.equals(userName)) {
                        // The own account sent this from another session. The recipient's card is
                        // subscribed, and the copy is stored as a read, outgoing, synced message
                        // without ringing.
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getTo()));
                        //not sync your own mobile message
                        if (XmppStringUtils.parseResource(message.getFrom().toString()).equals(XMPPConstant.XMPP_RESOURCE)) {
                            // Ends the whole method, so no entry from this stanza is stored.
                            return;
                        }
                        singleMsg.setIsSync(true);
                        singleMsg.setUnread(false);
                        singleMsg.setDirection(BaseMessage.MessageDirection.SEND);
                        shouldNotify = false;
                    } else {
                        // Peer message: the sender's card is subscribed.
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getFrom()));
                    }
                    // Each branch stamps the time before calling createForRecv and then uses the
                    // stanza id as the local id, so all entries of one stanza share that id. An
                    // entry of any other type is not stored, although the ring below still runs
                    // when shouldNotify is true.
                    if (singleMsg instanceof TextMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        TextMessage entity = TextMessage.createForRecv(message, singleMsg);
                        entity.setId(message.getStanzaId());
                        BaseMessageHelper.insertBaseMessage(mContext, entity);
                    } else if (singleMsg instanceof ImageMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        ImageMessage entity = ImageMessage.createForRecv(message, singleMsg);
                        entity.setId(message.getStanzaId());
                        // The download starts only when the insert reports success, so a rejected
                        // row does not trigger a fetch.
                        if (BaseMessageHelper.insertBaseMessage(mContext, entity)) {
                            GzbIMClient.getInstance().chatMessageModule().downloadImage(entity);
                        }
                    } else if (singleMsg instanceof VoiceMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        VoiceMessage entity = VoiceMessage.createForRecv(message, singleMsg);
                        entity.setId(message.getStanzaId());
                        if (BaseMessageHelper.insertBaseMessage(mContext, entity)) {
                            GzbIMClient.getInstance().chatMessageModule().downloadVoice(entity);
                        }
                    } else if (singleMsg instanceof FileMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        FileMessage entity = FileMessage.createForRecv(message, singleMsg);
                        entity.setId(message.getStanzaId());
                        // File and video entries take the sender as uploader and recompute chat
                        // partner, direction and unread from isSync. Unsynced means incoming from
                        // the sender; synced means outgoing to the recipient.
                        entity.setUploaderId(entity.getFrom());
                        entity.setChatWithId(!entity.isSync()? new GzbId(from):new GzbId(to));
                        entity.setDirection(!entity.isSync()?BaseMessage.MessageDirection.RECEIVE:BaseMessage.MessageDirection.SEND);
                        entity.setUnread(!entity.isSync());
                        BaseMessageHelper.insertBaseMessage(mContext, entity);
                    } else if (singleMsg instanceof VideoMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        VideoMessage entity = VideoMessage.createForRecv(message, singleMsg);
                        entity.setId(message.getStanzaId());
                        entity.setUploaderId(entity.getFrom());
                        entity.setChatWithId(!entity.isSync() ? new GzbId(from) : new GzbId(to));
                        entity.setDirection(!entity.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        entity.setUnread(!entity.isSync());
                        BaseMessageHelper.insertBaseMessage(mContext, entity);
                    }
                    // Rings for the conversation of the original list entry.
                    if(shouldNotify){
                        GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(singleMsg.getChatWithId());
                    }

                }
            }
        }else if(event instanceof PushMessageEventPublic){
            PushMessageEventPublic pushMessageEventPublic = (PushMessageEventPublic)event;
            // Empty push content is dropped; otherwise the content is stored as an incoming text
            // message and rings.
            if(!TextUtils.isEmpty(pushMessageEventPublic.getContent())){
                String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                TextMessage entity = new TextMessage();
                entity.setTextBody(pushMessageEventPublic.getContent());
                entity.setFrom(new GzbId(from));
                entity.setTo(new GzbId(to));
                entity.setDirection(BaseMessage.MessageDirection.RECEIVE);
                entity.setTimestamp(date.getTime());
                entity.setId(message.getStanzaId());
                if (stateEvent != null) {
                    entity.setRequestState(stateEvent.isRequest());
                    entity.setIsShowInRecent(stateEvent.isShowInRecent());
                }

                TextMessage.createForRecv(message, entity);
                BaseMessageHelper.insertBaseMessage(mContext, entity);
                GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(entity.getChatWithId());
            }
        }
    }

    @Override
    public BaseMessage handlerMessage(Message message) {
        // not implement yet
        return null;
    }

    /**
     * Builds the messages of one stanza without storing, downloading or ringing, for callers that
     * persist them themselves. Unlike onReceiveMessage it never returns early. The user's own room
     * message is kept as a synced SEND message, and own-account copies are marked synced whatever
     * their resource.
     */
    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        DelayInformation delay = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        Date date = null;
        if (delay != null) {
            date = delay.getStamp();
        } else {
            date = new Date();
        }
        // Looks the non-text payload up directly on the stanza by element name and namespace,
        // instead of receiving it as a parameter.
        NonTextMsgEvent nonTextMsgEvent = (NonTextMsgEvent) message.getExtension("x", "non-textmessage-temp:x:non-textmessage");
        MsgStateEvent stateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        List<BaseMessage> messageList = new ArrayList<>();
        if (nonTextMsgEvent != null && !CollectionUtils.isEmpty(nonTextMsgEvent.getBaseMessageList())) {
            for (BaseMessage singleMsg : nonTextMsgEvent.getBaseMessageList()) {
                // Failures are caught and logged per entry, so one bad entry does not stop the
                // rest from being added.
                try {
                    String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();

                    String mMyId = GzbIMClient.getInstance().getCurrentUserJid();
                    singleMsg.setFrom(new GzbId(from));
                    singleMsg.setTo(new GzbId(to));
                    if (stateEvent != null) {
                        singleMsg.setRequestState(stateEvent.isRequest());
                        singleMsg.setIsShowInRecent(stateEvent.isShowInRecent());
                    }
                    // Only a room sender other than the current user triggers a card subscription
                    // here; the user's own room message is turned into a read outgoing copy
                    // instead.
                    if (from.contains("jeconference")) {
                        String sendJid = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (!TextUtils.isEmpty(sendJid)) {
                            GzbId senderId = TextUtils.isEmpty(sendJid) ? null : new GzbId(sendJid, GzbConversationType.PRIVATE);
                            singleMsg.setSenderId(senderId);
                            if (GzbIMClient.getInstance().getCurrentUserId().equals(sendJid)) {
                                singleMsg.setIsSync(true);
                                singleMsg.setUnread(false);
                                singleMsg.setDirection(BaseMessage.MessageDirection.SEND);
                            } else {
                                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getSenderId()));
                            }
                        }

                    } else if (from.contains("jepublic")) {
                        // public account messages need no sync handling or vcard subscription
                    } else if (from.equals(mMyId)) {
                        singleMsg.setIsSync(true);
                        //not need notification when send msg
                        singleMsg.setUnread(false);
                        singleMsg.setDirection(BaseMessage.MessageDirection.SEND);
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getTo()));
                    } else {
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(singleMsg.getFrom()));
                    }
                    // Text, image and voice entries are replaced by what createForRecv returns
                    // before being added.
                    if (singleMsg instanceof TextMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        singleMsg = TextMessage.createForRecv(message, singleMsg);
                        singleMsg.setId(message.getStanzaId());
                    } else if (singleMsg instanceof ImageMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        singleMsg = ImageMessage.createForRecv(message, singleMsg);
                        singleMsg.setId(message.getStanzaId());
                    } else if (singleMsg instanceof VoiceMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        singleMsg = VoiceMessage.createForRecv(message, singleMsg);
                        singleMsg.setId(message.getStanzaId());
                    } else if (singleMsg instanceof FileMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        FileMessage fileMessage = FileMessage.createForRecv(message, singleMsg);
                        fileMessage.setUploaderId(fileMessage.getFrom());
                        fileMessage.setChatWithId(!fileMessage.isSync() ? new GzbId(from) : new GzbId(to));
                        fileMessage.setDirection(!fileMessage.isSync()?BaseMessage.MessageDirection.RECEIVE:BaseMessage.MessageDirection.SEND);
                        fileMessage.setUnread(!fileMessage.isSync());
                        fileMessage.setId(message.getStanzaId());
                    } else if (singleMsg instanceof VideoMessage) {
                        singleMsg.setTimestamp(date.getTime());
                        VideoMessage videoMessage = VideoMessage.createForRecv(message, singleMsg);
                        videoMessage.setUploaderId(videoMessage.getFrom());
                        videoMessage.setChatWithId(!videoMessage.isSync() ? new GzbId(from) : new GzbId(to));
                        videoMessage.setDirection(!videoMessage.isSync() ? BaseMessage.MessageDirection.RECEIVE : BaseMessage.MessageDirection.SEND);
                        videoMessage.setUnread(!videoMessage.isSync());
                        videoMessage.setId(message.getStanzaId());
                    }
                    // Entries of any other type are still added, carrying only the addressing and
                    // state flags set above.
                    messageList.add(singleMsg);
                } catch (Exception e) {
                    Logger.e(TAG, "can not parse notText message:" + e);
                }
            }
        }
        // Public account events are looked up separately. Consult responses are ignored, and only
        // push events with content add one RECEIVE text message after the non-text entries.
        PublicBaseEvent eventElement = (PublicBaseEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        if(eventElement != null){
            if(!(eventElement instanceof ConsultRespEventPublic)){
                if(eventElement instanceof PushMessageEventPublic){
					PushMessageEventPublic publicEvent = (PushMessageEventPublic) eventElement;
					if(publicEvent != null && !TextUtils.isEmpty(publicEvent.getContent())){
						String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
						String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
						TextMessage entity = new TextMessage();
						entity.setFrom(new GzbId(from));
						entity.setTo(new GzbId(to));
						entity.setDirection(BaseMessage.MessageDirection.RECEIVE);
						entity.setTimestamp(date.getTime());
						entity.setId(message.getStanzaId());
						entity.setTextBody(publicEvent.getContent());
						if (stateEvent != null) {
							entity.setRequestState(stateEvent.isRequest());
							entity.setIsShowInRecent(stateEvent.isShowInRecent());
						}
						TextMessage.createForRecv(message, entity);
						messageList.add(entity);
					}
                }
            }
        }
        // Never null: an empty list means the stanza had neither usable entries nor push content.
        return messageList;
    }
}
