/*
 * Turns plain body messages into TextMessage records. There are three sender cases: a conference
 * room, another client of the current user, and another user. onReceiveMessage stores the message
 * and rings for messages from other users. handlerMessage builds the same message and returns it
 * without storing it or ringing, and returns null when the body is empty.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppStringUtils;

/**
 * 带原文消息处理
 */
public class MessageWithBodyHandler implements IHandlerMessage<Message> {

    private static final String TAG = "MessageAckHandler";

    private Context mContext;

    public MessageWithBodyHandler() {
    }

    public MessageWithBodyHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onReceiveMessage(Message packet) {
        // A packet with an empty body produces no message.
        if (!TextUtils.isEmpty(packet.getBody())) {
            DelayInformation delay = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
            Date date;
            if (delay != null) {
                date = delay.getStamp();
            } else {
                date = new Date();
            }
            // Both addresses are cut to bare jids; the sender's resource is parsed from the full
            // from address further down.
            String fromJid = packet.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
            String toJid = packet.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
            String selfJid = GzbIMClient.getInstance().getCurrentUserJid();
            boolean isSubscribeVCard = false;
            TextMessage baseMessage = new TextMessage();
            baseMessage.setFrom(new GzbId(fromJid));
            baseMessage.setTo(new GzbId(toJid));
            // In a room the resource of the from address is the sender's user id. A message whose
            // resource equals the current user's id is the user's own message sent back by the
            // room, and it is dropped before anything is stored.
            if (fromJid.contains("jeconference")) {
                String resource = XmppStringUtils.parseResource(packet.getFrom().toString());
                baseMessage.setSenderId(TextUtils.isEmpty(resource) ? null : new GzbId(resource, GzbConversationType.PRIVATE));
                if (GzbIMClient.getInstance().getCurrentUserId().equals(resource)) {
                    return;
                } else {
                    isSubscribeVCard = true;
                }
                // The sender's vcard is subscribed so that their name can be shown.
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
            } else if (fromJid.equals(selfJid)) {
                // 自己其他终端发送的文本消息
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));
                // Copies of the user's own messages whose resource equals
                // XMPPConstant.XMPP_RESOURCE are dropped. Copies from other resources are stored
                // as sent, synced and already read.
                String r = XmppStringUtils.parseResource(packet.getFrom().toString());
                if (r.equals(XMPPConstant.XMPP_RESOURCE)) {
                    return;
                }
                baseMessage.setIsSync(true);
                baseMessage.setUnread(false);
                baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
            } else {
                // The flag is set for room messages and messages from other users but not for own
                // synced copies; it decides the ring and vibrate at the end.
                isSubscribeVCard = true;
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
            }

            // Held messages use the delay stamp, so the stored time is the server time rather than
            // the time of arrival.
            baseMessage.setTimestamp(date.getTime());

            // createForRecv builds from the packet and the prepared message; the id is then set to
            // the packet's stanza id and the text body to the packet's body.
            TextMessage message = TextMessage.createForRecv(packet, baseMessage);
            message.setId(packet.getStanzaId());
            message.setTextBody(packet.getBody());
            BaseMessageHelper.insertBaseMessage(mContext, message);
            if (isSubscribeVCard) {
                // Rings and vibrates only for messages that came from someone else.
                GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(baseMessage.getChatWithId());
            }
        }
    }

    /**
     * Follows the same steps as onReceiveMessage except that nothing is dropped. Own room echoes
     * and copies from XMPPConstant.XMPP_RESOURCE are still returned, and no insert or ring
     * happens.
     */
    @Override
    public BaseMessage handlerMessage(Message packet) {
        TextMessage message = null;
        if (!TextUtils.isEmpty(packet.getBody())) {
            DelayInformation delay = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
            Date date;
            if (delay != null) {
                date = delay.getStamp();
            } else {
                date = new Date();
            }
            String fromJid = packet.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
            String toJid = packet.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
            String selfJid = GzbIMClient.getInstance().getCurrentUserJid();
            TextMessage baseMessage = new TextMessage();
            baseMessage.setFrom(new GzbId(fromJid));
            baseMessage.setTo(new GzbId(toJid));
            if (fromJid.contains("jeconference")) {
                String resource = XmppStringUtils.parseResource(packet.getFrom().toString());
                baseMessage.setSenderId(TextUtils.isEmpty(resource) ? null : new GzbId(resource, GzbConversationType.PRIVATE));
                // The vcard subscription is skipped when the resource is empty or is the current
                // user's own id.
                if (TextUtils.isEmpty(resource) || GzbIMClient.getInstance().getCurrentUserId().equals(resource)) {
                } else {
                    GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
                }

            } else if (fromJid.equals(selfJid)) {
                // 自己其他终端发送的文本消息
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));
                baseMessage.setIsSync(true);
                baseMessage.setUnread(false);
                baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
            } else {
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
            }

            baseMessage.setTimestamp(date.getTime());

            message = TextMessage.createForRecv(packet, baseMessage);
            message.setId(packet.getStanzaId());
            message.setTextBody(packet.getBody());
        }
        return message;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message packet) {
        return null;
    }
}
