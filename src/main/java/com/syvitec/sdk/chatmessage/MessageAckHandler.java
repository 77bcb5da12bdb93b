/*
 * Applies delivery receipts to outgoing messages. The receipt id is matched to a local message,
 * which is then marked SUCCESS and given an unread count and, for some types, the receipt time
 * before being written back. When no message matches, the ACK timeout listener for that id is
 * removed.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;

import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class MessageAckHandler implements IHandlerMessage<Message> {
    private static final String TAG = "MessageAckHandler";

    private Context mContext;

    public MessageAckHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onReceiveMessage(Message packet) {
        // The "received" element in the receipts namespace carries the stanza id of the message
        // being acknowledged.
        DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension("received", "urn:xmpp:receipts");
        String ackMessageId = receipt.getId();
        // A delay stamp means the receipt was held by the server, so its stamp is used; otherwise
        // the device's current time stands in.
        DelayInformation delay = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
        Date date;
        if (delay != null) {
            date = delay.getStamp();
        } else {
            date = new Date();
        }
        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageByStanzaId(ackMessageId);
        if (baseMessage != null) {
            baseMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
            // A value of -1 means the receipt has no count. A chat room then counts every member
            // except the sender, so 5 members give 4, and any other chat gives 1.
            if (receipt.getUnReadNum() != -1) {
                baseMessage.setUnReadNum(receipt.getUnReadNum());
            } else if (baseMessage.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM) {
                baseMessage.setUnReadNum(GzbIMClient.getInstance().chatRoomModule().getChatRoomMemberCount(baseMessage.getChatWithId().getId()) - 1);
            } else {
                baseMessage.setUnReadNum(1);
            }
            // File, image, voice and video messages keep their stored timestamp; every other type
            // takes the receipt time.
            if (baseMessage.getType() != BaseMessage.MessageType.FILE && baseMessage.getType() != BaseMessage.MessageType.IMAGE
                    && baseMessage.getType() != BaseMessage.MessageType.VOICE && baseMessage.getType() != BaseMessage.MessageType.VIDEO) {
                baseMessage.setTimestamp(date.getTime());
            }
            // The unread count and timestamp are written by stanza id with a null context, and
            // then the whole row is updated through mContext.
            BaseMessageHelper.updateUnreadNumByStanzaId(null, baseMessage.getStanzaId(), baseMessage.getUnReadNum(), baseMessage.getTimestamp(), GzbJid.getJid(baseMessage.getChatWithId()));
            BaseMessageHelper.updateBaseMessage(mContext, baseMessage);
        } else {
            Logger.e(TAG, "baseMessage is null ! ackMessageId : " + ackMessageId);
            // Without a local message there is nothing to update, so only the pending timeout
            // watch for this id is cleared.
            ACKTimeoutDetector.getInstance(mContext).removeACKListener(ackMessageId);
        }
    }

    @Override
    public BaseMessage handlerMessage(Message packet) {
        return null;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message packet) {
        return null;
    }
}
