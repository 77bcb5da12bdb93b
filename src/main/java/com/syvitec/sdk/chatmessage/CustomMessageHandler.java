/*
 * Turns incoming XMPP stanzas that carry the custom-message extension into CustomMessage objects,
 * and sends outgoing ones; an app-supplied delegate decides which concrete class each payload
 * becomes. On receipt the payload is decompressed and turned into an instance by the delegate, or
 * by a built-in fallback for notifications. That instance is then given sender, recipient, time
 * and state flags, and is either stored, posted on EventBus and possibly alerted
 * (onReceiveMessage) or only returned (handlerMessage). On send the message is encoded,
 * compressed, stored and sent, and its stored status is updated from the send callback. The shared
 * singleton needs install to have supplied a context, and a delegate to have been set, before any
 * message flows.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.IHandlerMessage;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.event.CustomMessageEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.BytesUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

public class CustomMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "CustomMessageHandler";
    /**
     * Application context set by install and used for every database write; it stays null until
     * install runs.
     */
    private static Context sAppContext;
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CustomMessageHandler sInstance;

    /**
     * Factory for concrete message classes and type names; every receive path and the public
     * forwarding methods dereference it, so it must be set before use.
     */
    private ICustomMessageHandlerDelegate mDelegate;

    private CustomMessageHandler() {

    }

    /**
     * Keeps the application context rather than the passed one, so the static reference does not
     * hold on to an activity.
     */
    public static void install(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static CustomMessageHandler getInstance() {
        if (sInstance == null) {
            synchronized (CustomMessageHandler.class) {
                if (sInstance == null) {
                    sInstance = new CustomMessageHandler();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onReceiveMessage(Message message) {
        // Passes notice as true, so whether an alert fires is decided only by the message itself.
        onReceiveMessage(message, true);
    }

    /**
     * notice lets a caller suppress the ring and vibrate alert while still storing and posting the
     * message; stanzas without the custom extension are skipped entirely.
     */
    public void onReceiveMessage(Message message, boolean notice) {
        CustomMsgEvent customMsgEvent = (CustomMsgEvent) message.getExtension("x", "je:x:customMsg");
        CustomMessage customMessage = null;
        if (customMsgEvent != null) {
            byte[] data;
            if (customMsgEvent.data == null) {
                // A missing payload becomes an empty byte array, so decompression still gets a
                // non-null input.
                data = "".getBytes();
            } else {
                data = customMsgEvent.data.getBytes();
            }
            try {
                // If decompression throws, the error is only logged and the raw bytes are passed
                // on unchanged.
                data = BytesUtils.decompress(data);
            } catch (IOException e) {
                Logger.e(TAG, "#onReceiveMessage : ", e);
            }
            // 此消息本身是否需要响铃震动
            boolean ringAndVibrate = true;
            // normal-type stanzas are notifications: the delegate may supply a class, otherwise
            // the generic CustomNotification.obtain instance is used, and they start with no
            // alert.
            if (Message.Type.normal.equals(message.getType())) {
                Logger.d(TAG, "#onReceiveMessage : 自定义通知类消息 " + customMsgEvent.toXML());
                CustomMessage customNotification = mDelegate
                        .onNewCustomNotification(data);
                if (customNotification == null) {
                    customMessage = CustomNotification.obtain(data);
                } else {
                    customMessage = customNotification;
                }
                ringAndVibrate = false;
            } else if (Message.Type.chat.equals(message.getType())) {
                Logger.d(TAG, "#onReceiveMessage : 自定义内容类消息 " + customMsgEvent.toXML());
                customMessage = mDelegate.onNewCustomContentMsg(customMsgEvent.type, data);
                // type 没有匹配时, 用 null type 再取一次默认实例
                if (customMessage == null) {
                    customMessage = mDelegate.onNewCustomContentMsg(null, data);
                }
            }
            if (customMessage == null) {
                Logger.e(TAG, "New custom message instance fail, check your config!");
                return;
            }

            // The XEP-0203 delay stamp keeps the original send time for delayed or stored
            // messages; a live message uses the local receipt time.
            DelayInformation delayInformation = message.getExtension(
                    "delay", "urn:xmpp:delay");
            Date timestamp;
            if (delayInformation != null) {
                timestamp = delayInformation.getStamp();
            } else {
                timestamp = new Date();
            }

            // When the state extension is present it sets the request and recent-list flags, and
            // the alert follows isRequest. Without it, a notification is forced to non-request,
            // hidden and silent, while a chat message keeps its defaults. Example: a chat stanza
            // from another user with no state extension leaves ringAndVibrate true.
            MsgStateEvent msgStateEvent = message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
            // Both addresses are reduced to bare JIDs, dropping the resource; the full from
            // address is parsed again below wherever the resource matters.
            String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
            String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
            String userId = GzbIMClient.getInstance().getCurrentUserJid();
            customMessage.setFrom(new GzbId(from));
            customMessage.setTo(new GzbId(to));
            if (msgStateEvent != null) {
                customMessage.setRequestState(msgStateEvent.isRequest());
                customMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                ringAndVibrate = msgStateEvent.isRequest();
            } else if (Message.Type.normal.equals(message.getType())) {
                customMessage.setRequestState(false);
                customMessage.setIsShowInRecent(false);
                ringAndVibrate = false;

            }
            // A bare sender containing jeconference is handled as a group room: the resource of
            // the full from address is taken as the real sender's id, and that member's vCard is
            // subscribed instead of the room's.
            if (from.contains("jeconference")) {
                String senderId = XmppStringUtils.parseResource(message.getFrom().toString());
                customMessage.setSenderId(TextUtils.isEmpty(senderId) ? null : new GzbId(senderId, GzbConversationType.PRIVATE));
                if (GzbIMClient.getInstance().getCurrentUserId().equals(senderId)) {
                    // 自己发送的群消息, 不处理
                    return;
                }
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getSenderId()));
            } else if (from.equals(userId)) {
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getTo()));
                String resource = XmppStringUtils.parseResource(message.getFrom().toString());
                if (resource.equals(XMPPConstant.XMPP_RESOURCE)) {
                    // 本端发送的消息, 不进行同步
                    return;
                } else {
                    //其他端所发的自定义消息
                    customMessage.setIsSync(true);
                    // Marked as read, outgoing and silent, so it shows in the conversation as if
                    // it had been sent from this device.
                    customMessage.setUnread(false);
                    customMessage.setDirection(BaseMessage.MessageDirection.SEND);
                    ringAndVibrate = false;
                }
            } else {
                // Ordinary incoming message: subscribes to the sender's vCard.
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getFrom()));
            }
            customMessage.setTimestamp(timestamp.getTime());
            // The fully prepared instance goes to createForRecv, and the row id is then set to the
            // stanza id.
            CustomMessage recvMessage = CustomMessage.createForRecv(message, customMessage);
            recvMessage.setId(message.getStanzaId());
            // The message is stored first, then posted on EventBus; the alert is requested last,
            // keyed by the conversation id.
            BaseMessageHelper.insertBaseMessage(sAppContext, recvMessage);

            CustomMessageEvent event = new CustomMessageEvent();
            event.setCustomMessage(recvMessage);
            EventBus.getDefault().post(event);
            if (notice && ringAndVibrate) {
                //需要响铃震动
                GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(recvMessage.getChatWithId());
            }

        }
    }

    @Override
    public BaseMessage handlerMessage(Message message) {
        CustomMessage newMessage = null;
        CustomMsgEvent customMsgEvent = (CustomMsgEvent) message.getExtension("x", "je:x:customMsg");
        if (customMsgEvent != null) {
            byte[] data;
            if (customMsgEvent.data == null) {
                data = "".getBytes();
            } else {
                data = customMsgEvent.data.getBytes();
            }
            try {
                data = BytesUtils.decompress(data);
            } catch (IOException e) {
                Logger.e(TAG, "#handlerMessage : ", e);
            }
            CustomMessage customMessage = null;
            if (Message.Type.normal.equals(message.getType())) {
                Logger.d(TAG, "#handlerMessage : 自定义通知类消息 " + customMsgEvent.toXML());
                customMessage = mDelegate.onNewCustomNotification(data);
                if (customMessage == null) {
                    customMessage = CustomNotification.obtain(data);
                }
            } else if (Message.Type.chat.equals(message.getType())) {
                Logger.d(TAG, "#handlerMessage : 自定义内容类消息 " + customMsgEvent.toXML());
                customMessage = mDelegate.onNewCustomContentMsg(customMsgEvent.type, data);
                // type 没有匹配时, 用 null type 再取一次默认实例
                if (customMessage == null) {
                    customMessage = mDelegate.onNewCustomContentMsg(null, data);
                }
            }
            if (customMessage == null) {
                Logger.e(TAG, "New custom message instance fail, check your config!");
                return null;
            }

            DelayInformation delayInformation = message.getExtension(
                    "delay", "urn:xmpp:delay");
            Date timestamp;
            if (delayInformation != null) {
                timestamp = delayInformation.getStamp();
            } else {
                timestamp = new Date();
            }

            MsgStateEvent msgStateEvent = message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
            String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
            String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
            String userId = GzbIMClient.getInstance().getCurrentUserJid();
            customMessage.setFrom(new GzbId(from));
            customMessage.setTo(new GzbId(to));
            if (msgStateEvent != null) {
                customMessage.setRequestState(msgStateEvent.isRequest());
                customMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
            } else if (Message.Type.normal.equals(message.getType())) {
                customMessage.setRequestState(false);
                customMessage.setIsShowInRecent(false);
            }
            if (from.contains("jeconference")) {
                String senderId = XmppStringUtils.parseResource(message.getFrom().toString());
                customMessage.setSenderId(TextUtils.isEmpty(senderId) ? null : new GzbId(senderId, GzbConversationType.PRIVATE));
                if (GzbIMClient.getInstance().getCurrentUserId().equals(senderId)) {
                    // 自己发送的群消息, 不处理
                    return null;
                }
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getSenderId()));
            } else if (from.equals(userId)) {
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getTo()));
                String resource = XmppStringUtils.parseResource(message.getFrom().toString());
                if (resource.equals(XMPPConstant.XMPP_RESOURCE)) {
                    // 本端发送的消息, 不进行同步
                    return null;
                } else {
                    //其他端所发的自定义消息
                    customMessage.setIsSync(true);
                    customMessage.setUnread(false);
                    customMessage.setDirection(BaseMessage.MessageDirection.SEND);
                }
            } else {
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(customMessage.getFrom()));
            }
            customMessage.setTimestamp(timestamp.getTime());
            newMessage = CustomMessage.createForRecv(message, customMessage);
            newMessage.setId(message.getStanzaId());
        }
        return newMessage;
    }

    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        // Custom stanzas are handled one at a time through handlerMessage; this list form returns
        // null rather than an empty list.
        return null;
    }

    /**
     * Only CustomNotification and CustomContentMessage instances are sent; any other CustomMessage
     * passes through with no effect. Both paths store the message before the send completes, then
     * set its status to SUCCESS or FAIL from the sendStanza callback and update the stored row.
     */
    public void handlerSendMessage(CustomMessage customMessage) {
        if (customMessage instanceof CustomNotification) {
            Logger.d(TAG, "#handlerSendMessage : 自定义通知类消息 " + customMessage);
            com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent ext = new com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent();
            // The payload is the subclass's encode output, compressed, mirroring the decompression
            // on receipt; notifications carry no type name.
            ext.data = BytesUtils.compress(customMessage.encode());
            Message message = new Message();
            message.setStanzaId(customMessage.getStanzaId());
            try {
                message.setTo(JidCreate.from(GzbJid.getJid(customMessage.getTo())));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            // The normal type is what the receive path treats as a notification; an XEP-0184
            // delivery receipt is requested as well.
            message.setType(Message.Type.normal);
            message.addExtension(ext);
            DeliveryReceiptRequest req = new DeliveryReceiptRequest();
            message.addExtension(req);
            // Notification flags are fixed to non-request and hidden before storing, which matches
            // what the receiver assumes, because no state extension is attached on this path.
            customMessage.setRequestState(false);
            customMessage.setIsShowInRecent(false);
            BaseMessageHelper.insertBaseMessage(sAppContext, customMessage);
            GzbIMClient.getInstance().sendStanza(message, new IRequestListener<Stanza>() {
                @Override
                public void onSuccess(Stanza response) {
                    customMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                    BaseMessageHelper.updateBaseMessage(sAppContext, customMessage);
                }

                @Override
                public void onFailure(PacketException exception) {
                    Logger.e(TAG, "handlerSendCustomMessage happend:" + exception.getMessage());
                    customMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                    BaseMessageHelper.updateBaseMessage(sAppContext, customMessage);
                }
            });
        } else if (customMessage instanceof CustomContentMessage) {
            Logger.d(TAG, "#handlerSendMessage : 自定义内容类消息 " + customMessage);
            com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent ext = new com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent();
            ext.data = BytesUtils.compress(customMessage.encode());
            // The delegate maps the concrete class to the type string that the receiving delegate
            // turns back into a class.
            ext.type = CustomMessageHandler.getInstance().getCustomType(((CustomContentMessage) customMessage).getClass());
            BaseMessageHelper.insertBaseMessage(sAppContext, customMessage);
            Message message = new Message();
            message.setStanzaId(customMessage.getStanzaId());
            try {
                message.setTo(JidCreate.from(GzbJid.getJid(customMessage.getTo())));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            // The chat type marks a content message on the receiving side.
            message.setType(Message.Type.chat);
            message.addExtension(ext);
            DeliveryReceiptRequest req = new DeliveryReceiptRequest();
            message.addExtension(req);

            // Carries the sender's request and recent-list flags; the receiver copies them and
            // uses isRequest to decide on alerting.
            MsgStateEvent msgStateEvent = new MsgStateEvent();
            msgStateEvent.setRequest(customMessage.isRequestState);
            msgStateEvent.setShowInRecent(customMessage.isShowInRecent);
            message.addExtension(msgStateEvent);

            GzbIMClient.getInstance().sendStanza(message, new IRequestListener<Stanza>() {
                @Override
                public void onSuccess(Stanza response) {
                    customMessage.setStatus(BaseMessage.MessageStatus.SUCCESS);
                    BaseMessageHelper.updateBaseMessage(sAppContext, customMessage);
                }

                @Override
                public void onFailure(PacketException exception) {
                    Logger.e(TAG, "handlerSendCustomMessage happend:" + exception.getMessage());
                    customMessage.setStatus(BaseMessage.MessageStatus.FAIL);
                    BaseMessageHelper.updateBaseMessage(sAppContext, customMessage);
                }
            });
        }
    }

    /**
     * Supplied by the app: it builds concrete messages from decompressed payloads, returns null
     * when it cannot, and names the type for each content class.
     */
    public interface ICustomMessageHandlerDelegate {
        CustomMessage onNewCustomNotification(byte[] data);

        CustomMessage onNewCustomContentMsg(String type, byte[] data);

        String getCustomType(Class<? extends CustomMessage> clazz);
    }

    /***********************************************************************************************
     *  入口暴露
     **********************************************************************************************/
    /**
     * 定制消息代理，APP开发者需要根据自定义消息的types进行相关的委托
     */
    public void setCustomMessageHandlerDelegate(ICustomMessageHandlerDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 根据 type 和数据创建自定义内容消息, 交由代理实现。
     */
    public CustomMessage onNewCustomContentMsg(String type, byte[] data) {
        // Forwards unchanged to the delegate, which must already be set.
        return mDelegate.onNewCustomContentMsg(type, data);
    }

    public CustomMessage onNewCustomNotification(byte[] data) {
        return mDelegate.onNewCustomNotification(data);
    }

    /**
     * APP开发者，需要根据不同的自定义消息的类，给出对应的type值。
     */
    public String getCustomType(Class<? extends CustomMessage> clazz) {
        // handlerSendMessage calls this to fill the type attribute of outgoing content messages.
        return mDelegate.getCustomType(clazz);
    }
}
