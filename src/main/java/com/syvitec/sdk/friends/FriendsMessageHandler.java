/*
 * Turns one incoming friend-event message into local database changes and EventBus notifications.
 * onReceiveMessage reads the jeEvent extension, takes the event time from the delay stamp when one
 * is present and from the current time otherwise, then branches on the event's concrete class. A
 * received application is stored as an APPLYING record and triggers a ring. An accept from either
 * side stores the cached vcard as a friend, requests friend vcards from the server and marks the
 * application ACCEPT. A delete removes the friend, and a check event marks the listed
 * applications. Each matched branch ends by posting a FriendMsgEvent whose type names the event.
 */
package com.syvitec.sdk.friends;

import android.content.Context;

import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardMeta;
import com.syvitec.sdk.dba.friends.FriendApplyMessageHelper;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.event.FriendMsgEvent;
import com.syvitec.sdk.event.RingAndVibrateEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.friends.packet.CheckFriendApply;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoAcceptEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoCancelEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoDeleteEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendDoRefuseEvent;
import com.syvitec.sdk.smack.ext.friends.packet.FriendEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedAcceptApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedCancelApplyEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedDeleteEvent;
import com.syvitec.sdk.smack.ext.friends.packet.ReceivedRefuseApplyEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class FriendsMessageHandler implements IHandlerMessage<Message> {
    private final static String TAG = FriendsMessageHandler.class.getSimpleName();
    /**
     * Used by the database helpers to reach storage and to notify observers.
     */
    private Context mContext;

    public FriendsMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onReceiveMessage(Message message) {
        // Null when the extension is missing, and then no instanceof branch matches, so nothing is
        // stored or posted.
        FriendEvent friendEvent = (FriendEvent) message.getExtension("jeEvent", "je:eim:friend");

        DelayInformation delayInfo = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        // The delay stamp keeps the original send time for messages delivered late; only the
        // received-application branch uses this time.
        Date time = null != delayInfo ? delayInfo.getStamp() : new Date();
        // Filled and stored only in the received-application branch; the other branches leave it
        // unused.
        FriendApplyMessage friend = new FriendApplyMessage();


        // The local user's own application needs no storage, only a notification.
        if (friendEvent instanceof FriendDoApplyEvent) {
            FriendDoApplyEvent event = (FriendDoApplyEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_DOAPPLY_MSG);
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof ReceivedApplyEvent) {
            Logger.d(TAG,"ReceivedApplyEvent      " + message.getStanzaId());
            // 收到申请请求
            ReceivedApplyEvent event = (ReceivedApplyEvent) friendEvent;
            String userId = event.getUserJid();
            // When the applicant's vcard is not cached, an asynchronous server fetch starts with a
            // null callback; the application is stored without waiting for it.
            boolean isExist = VcardHelper.isVcardExist(userId);
            if(!isExist) {
                GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(userId, null);
            }
            // The applicant's JID serves as both the record key and the operator id, and the
            // record starts unchecked.
            friend.setApplyId(userId);
            friend.setApplyStatus(FriendApplyMessage.ApplyStatus.APPLYING);
            friend.setOperatorId(new GzbId(userId));
            friend.setTimeStamp(time.getTime());
            friend.setChecked(false);
            // the applicant's text from the event
            friend.setApplyDesc(event.getApplyDesc());
            // The record is written before the notification, so subscribers that query the
            // database see the new application.
            FriendApplyMessageHelper.insertFriendApplyMessage(mContext, friend);

            ReceivedApplyEvent facebookMsgEvent = (ReceivedApplyEvent) friendEvent;
            // Posts the notification, then a ring-and-vibrate event keyed on the client's domain
            // rather than on the applicant.
            triggerEvent(new FriendMsgEvent(FriendMsgEvent.EventType.RECEIVED_APPLY_MSG));
            //播放铃声
            EventBus.getDefault().post(new RingAndVibrateEvent(new GzbId(GzbIMClient.getInstance().getDomain())));
        } else if (friendEvent instanceof FriendDoCancelEvent) {
            FriendDoCancelEvent event = (FriendDoCancelEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_DOCANCEL_MSG);
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof ReceivedCancelApplyEvent) {
            ReceivedCancelApplyEvent event = (ReceivedCancelApplyEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.RECEIVED_CANCELAPPLYMSG);
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof FriendDoAcceptEvent) {
            FriendDoAcceptEvent event = (FriendDoAcceptEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_DOACCEPT_MSG);
            facebookMsgEvent.setUserId(event.getUserJid());
            String jid = event.getUserJid();
            String version = "0";
            List<VcardMeta> vcardMetaList = new ArrayList<>();
            if(VcardHelper.isVcardExist(jid)) {
                Vcard vcard = VcardHelper.getVcardByUserId(jid);
                FriendHelper.insert(mContext, vcard);
                version = vcard.getVersion();
            }
            VcardMeta vcardMeta = new VcardMeta(jid, version);
            vcardMetaList.add(vcardMeta);
            // Requests vcards for a one-element list with a null callback, so the result is not
            // handled here.
            GzbIMClient.getInstance().contactModule().getFriendsVcards(vcardMetaList, null);
            // Marks the stored application with this JID as ACCEPT, value 3, before subscribers
            // hear of the change.
            FriendApplyMessageHelper.updateApplyStatus(mContext, event.getUserJid(), FriendApplyMessage.ApplyStatus.ACCEPT.getValue());
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof ReceivedAcceptApplyEvent) {
            ReceivedAcceptApplyEvent event = (ReceivedAcceptApplyEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.RECEIVED_ACCEPTAPPLY_MSG);
            facebookMsgEvent.setUserId(event.getUserJid());
            String jid = event.getUserJid();

            String version = "0";
            List<VcardMeta> vcardMetaList = new ArrayList<>();
            if(VcardHelper.isVcardExist(jid)) {
                Vcard vcard = VcardHelper.getVcardByUserId(jid);
                FriendHelper.insert(mContext, vcard);
                version = vcard.getVersion();
            }
            VcardMeta vcardMeta = new VcardMeta(jid, version);
            vcardMetaList.add(vcardMeta);
            GzbIMClient.getInstance().contactModule().getFriendsVcards(vcardMetaList, null);
            FriendApplyMessageHelper.updateApplyStatus(mContext, event.getUserJid(), FriendApplyMessage.ApplyStatus.ACCEPT.getValue());
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof FriendDoRefuseEvent) {
            FriendDoRefuseEvent event = (FriendDoRefuseEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_DOREFUSE_MSG);
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof ReceivedRefuseApplyEvent) {
            ReceivedRefuseApplyEvent event = (ReceivedRefuseApplyEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.RECEIVED_REFUSEAPPLY_MSG);
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof FriendDoDeleteEvent) {
            FriendDoDeleteEvent event = (FriendDoDeleteEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_DODELETE_MSG);
            facebookMsgEvent.setUserId(event.getUserJid());
            FriendHelper.delFriend(mContext, event.getUserJid());
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof ReceivedDeleteEvent) {
            ReceivedDeleteEvent event = (ReceivedDeleteEvent) friendEvent;
            FriendMsgEvent facebookMsgEvent = new FriendMsgEvent(FriendMsgEvent.EventType.RECEIVED_DELETE_MSG);
            facebookMsgEvent.setUserId(event.getUserJid());
            FriendHelper.delFriend(mContext, event.getUserJid());
            triggerEvent(facebookMsgEvent);
        } else if (friendEvent instanceof CheckFriendApply) {
            CheckFriendApply event = (CheckFriendApply) friendEvent;
            if (!CollectionUtils.isEmpty(event.getFriendApplyList())) {
                for (FriendApplyMessage id : event.getFriendApplyList()) {
                    FriendApplyMessageHelper.updateApplyStatus(id.getFrom(), true);
                }
                //通知数据变更
                FriendApplyMessageHelper.notifyChange(mContext, QueryParamConstant.MethodType.UPDATE, false);
            }
            triggerEvent(new FriendMsgEvent(FriendMsgEvent.EventType.FRIEND_CHECKAPPLY_MSG));
        }

    }


    /**
     * Posts to the default EventBus, which delivers the event to subscribers according to their
     * thread modes.
     */
    void triggerEvent(Object event) {
        EventBus.getDefault().post(event);
    }


    /**
     * This handler turns friend events into storage changes and notifications, not chat messages,
     * so both conversions return null.
     */
    @Override
    public BaseMessage handlerMessage(Message packet) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message packet) {
        return null;
    }
}
