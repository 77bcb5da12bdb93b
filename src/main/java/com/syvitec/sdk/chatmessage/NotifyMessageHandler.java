/*
 * Turns notification stanzas into NotifyMessage entities. onReceiveMessage builds and stores the
 * entity itself, while handlerMessage builds the same kind of entity and returns it unsaved. Both
 * take the time from the delay stamp when present and let the state extension's request flag
 * override the unread state. Both also flag room notifications that mention the current user, and
 * refresh the sender's card for visitor addresses.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.utils.message.MessageUtils;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class NotifyMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "NotifyMessageHandler";

    private Context mContext;

    public NotifyMessageHandler(Context context){
        this.mContext = context;
    }

    /**
     * Leaves mContext null; onReceiveMessage passes mContext to the preference and storage
     * helpers.
     */
    public NotifyMessageHandler(){

    }

    @Override
    public void onReceiveMessage(Message message) {
        MsgStateEvent stateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        Date date = null;
        DelayInformation delay = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delay != null) {
            date = delay.getStamp();
        } else {
            date = new Date();
        }
        // Without a state extension, the message shows in the recent list by default.
        NotifyMessage entity = NotifyMessage.createForRecv(message, stateEvent != null ? stateEvent.isShowInRecent() : true);
        if (stateEvent != null) {
            // Overrides the unread flag that createForRecv set to true; for example, a state
            // extension with request false stores the notification as read.
            entity.setUnread(stateEvent.isRequest());
        }
        entity.setTimestamp(date.getTime());
        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String myId = GzbIMClient.getInstance().getCurrentUserName();

        if(from.contains("jeconference") && entity.getDirection() == BaseMessage.MessageDirection.RECEIVE && !TextUtils.isEmpty(entity.getTextBody())){
            String[] remindMeTarget = GzbSdk.getInstance().getRemindMeTarget();
            // A room notification whose text mentions the current user, as judged by
            // MessageUtils.isRemindMe with the SDK's configured targets, records its message id
            // against the room id in user preferences and is flagged as remind-me.
            if(MessageUtils.isRemindMe(entity.getTextBody(),myId, remindMeTarget)){
                UserPreHelper.saveRemindMeIdToPreference(mContext,entity.getChatWithId().getId(),entity.getId());
                entity.setRemindMe(true);
            }
        }else if(from.contains("jevisitor")){
	        // Visitor senders get their card fetched from the server asynchronously, with no
	        // callback.
	        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(GzbJid.getJid(entity.getFrom()), null);
        }
        BaseMessageHelper.insertBaseMessage(mContext, entity);
    }


    /**
     * Same processing as onReceiveMessage, but the entity is returned unsaved. It always shows in
     * the recent list regardless of the state extension, and the SDK-wide context is used for
     * preferences.
     */
    @Override
    public BaseMessage handlerMessage(Message message) {
        String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String myId = GzbIMClient.getInstance().getCurrentUserName();
        Date date = null;
        DelayInformation delay = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delay != null) {
            date = delay.getStamp();
        } else {
            date = new Date();
        }
        NotifyMessage entity = NotifyMessage.createForRecv(message, true);
        entity.setTimestamp(date.getTime());
        MsgStateEvent stateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        if (stateEvent != null) {
            entity.setUnread(stateEvent.isRequest());
        }
        if(from.contains("jeconference") && entity.getDirection() == BaseMessage.MessageDirection.RECEIVE && !TextUtils.isEmpty(entity.getTextBody())){
            String[] remindMeTarget = GzbSdk.getInstance().getRemindMeTarget();
            if(MessageUtils.isRemindMe(entity.getTextBody(),myId, remindMeTarget)){
                UserPreHelper.saveRemindMeIdToPreference(GzbSdk.getInstance().getContext(),entity.getChatWithId().getId(),entity.getId());
                entity.setRemindMe(true);
            }
        }else if(from.contains("jevisitor")){
	        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(GzbJid.getJid(entity.getFrom()), null);

        }
        return entity;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        // No list form exists for notifications, so callers get null.
        return null;
    }
}
