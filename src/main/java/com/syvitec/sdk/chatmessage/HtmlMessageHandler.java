/*
 * Turns incoming XMPP stanzas that carry an HTML message extension or a public-account push event
 * into chat message objects. onReceiveMessage stores each text or image item through
 * BaseMessageHelper, asks for room info and contact cards, and rings for new messages.
 * handlerMessageList does the same classification but only returns the items in a list, without
 * storing them or ringing. Both paths stamp each item from the stanza's delay time or the current
 * time, fill in bare-JID sender and receiver, and copy the request and recent-list flags from the
 * state extension. Both mark items the current user sent as synced outgoing messages, except that
 * onReceiveMessage drops ones sent from this client's own resource or posted by the user in a
 * group.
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
import com.syvitec.sdk.smack.ext.chatmessage.packet.HtmlMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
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

public class HtmlMessageHandler implements IHandlerMessage<Message> {
    private static final String TAG = "HtmlMessageHandler";
    /**
     * Passed to every BaseMessageHelper insert; it stays null when the no-argument constructor is
     * used.
     */
    private Context mContext;

    private static HtmlMessageHandler sInstance;

    public HtmlMessageHandler() {
    }

    public HtmlMessageHandler(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates one shared handler; only the context of the first call is kept, and contexts
     * passed on later calls are ignored.
     */
    public static HtmlMessageHandler getInstance(Context context) {
        if (null == sInstance) {
            synchronized (HtmlMessageHandler.class) {
                if (null == sInstance) {
                    sInstance = new HtmlMessageHandler(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Does nothing; stanza handling goes through the overload that also takes the parsed
     * extension.
     */
    @Override
    public void onReceiveMessage(Message message) {

    }

    /**
     * 处理接收到Html 消息
     */
    public void onReceiveMessage(Message message, ExtensionElement extension) {
        // 处理消息时间
        DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        Date timestamp = null;

        // A delayed-delivery stamp, when present, takes precedence over the local clock.
        if (delay != null) {
            timestamp = delay.getStamp();
        } else {
            timestamp = new Date();
        }

        // Read once per stanza and copied onto every item below.
        MsgStateEvent msgStateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");

        if (extension instanceof HtmlMsgEvent) {
            HtmlMsgEvent msgEvent = (HtmlMsgEvent) extension;
            // Once one item is marked as a sync message this stays false, so no later item in the
            // same stanza rings either.
            boolean isNewMessage = true;

            // delta starts at -1 and extId at 0 so the first item gets offset 0 and suffix _1.
            // Three text items at time T get T, T+1 and T+2 and ids stanzaId_1 to stanzaId_3, so
            // they keep their order when sorted by time.
            int delta = -1;
            int extId = 0;

            if (null != msgEvent && !CollectionUtils.isEmpty(msgEvent.getBaseMessageList())) {
                for (BaseMessage baseMessage : msgEvent.getBaseMessageList()) {
                    // Bare JIDs drop the resource, so for a group message from is the room address
                    // and the sender has to be taken from the full JID's resource below.
                    String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    String mjid = GzbIMClient.getInstance().getCurrentUserJid();

                    baseMessage.setFrom(new GzbId(from));
                    baseMessage.setTo(new GzbId(to));

                    // 复制消息状态属性
                    if (msgStateEvent != null) {
                        baseMessage.setRequestState(msgStateEvent.isRequest());
                        baseMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }

                    // Group rooms are recognised by the jeconference substring in the bare from
                    // JID.
                    if (from.contains("jeconference")) {
                        // 群聊，resource 为发送者 id
                        String senderId = XmppStringUtils.parseResource(message.getFrom().toString());
                        // An empty resource leaves the sender unset and skips both the room lookup
                        // and the contact lookup.
                        if (!TextUtils.isEmpty(senderId)) {
                            baseMessage.setSenderId(new GzbId(senderId, GzbConversationType.PRIVATE));
                            // 自己在群里发出的消息不处理
                            if (GzbIMClient.getInstance().getCurrentUserId().equals(senderId)) {
                                // This return leaves the whole method, so no item of this stanza
                                // is stored from here on, including items after this one.
                                return;
                            }

                            // 本地没有该群时才获取群信息
                            if (!ChatRoomHelper.isChatRoomExist(from)) {
                                // 获取最新的群信息
                                List<String> chatRoomIds = new ArrayList<>();
                                chatRoomIds.add(from);
                                GzbIMClient.getInstance().chatRoomModule().pullRoomInfoById(chatRoomIds);
                            }

                            // 获取联系人信息
                            GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
                        }
                    } else if (from.equals(mjid)) {
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));
                        // 自己发送出去的消息：本客户端资源发出的忽略，其他资源发出的作为同步消息
                        if (XmppStringUtils.parseResource(message.getFrom().toString()).equals(XMPPConstant.XMPP_RESOURCE)) {
                            return;
                        } else {
                            baseMessage.setIsSync(true);
                            baseMessage.setUnread(false);
                            baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                            isNewMessage = false;
                        }
                    } else {
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
                    }

                    delta = delta + 1;
                    extId++;
                    if (baseMessage instanceof TextMessage) {
                        baseMessage.setTimestamp(timestamp.getTime() + delta);
                        TextMessage tmp = TextMessage.createForRecv(message, baseMessage);
                        // Suffixing the stanza id with the item counter gives each text item of
                        // one stanza its own id.
                        tmp.setId(message.getStanzaId() + "_" + extId);
                        BaseMessageHelper.insertBaseMessage(mContext, tmp);
                    } else if (baseMessage instanceof ImageMessage) {
                        baseMessage.setTimestamp(timestamp.getTime() + delta);
                        ImageMessage tmp = ImageMessage.createForRecv(message, baseMessage);
                        // The image download starts only if the insert reports success.
                        if (BaseMessageHelper.insertBaseMessage(mContext, tmp)) {
                            GzbIMClient.getInstance().chatMessageModule().downloadImage(tmp);
                        }
                    }

                    if (isNewMessage)  {
                        // Rings once per processed item, keyed by that item's chat partner.
                        GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(baseMessage.getChatWithId());
                    }
                }
            }
        } else if (extension instanceof PushMessageEventPublic) {
            PushMessageEventPublic pushMessageEventPublic = (PushMessageEventPublic) extension;
            if (!TextUtils.isEmpty(pushMessageEventPublic.getContent())) {
                String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                TextMessage tmp = new TextMessage();
                tmp.setTextBody(pushMessageEventPublic.getContent());
                tmp.setFrom(new GzbId(from));
                tmp.setTo(new GzbId(to));
                tmp.setDirection(BaseMessage.MessageDirection.RECEIVE);
                // One millisecond before the stanza time, with the plain stanza id because a push
                // carries a single text.
                tmp.setTimestamp(timestamp.getTime() + -1);
                tmp.setId(message.getStanzaId());

                if (msgStateEvent != null) {
                    tmp.setRequestState(msgStateEvent.isRequest());
                    tmp.setIsShowInRecent(msgStateEvent.isShowInRecent());
                }

                // Its return value is not used, so this call matters only through what it sets on
                // tmp.
                TextMessage.createForRecv(message, tmp);
                // 保存数据
                BaseMessageHelper.insertBaseMessage(mContext, tmp);
                // 响铃震动提醒
                GzbIMClient.getInstance().chatMessageModule().notifyRingAndVibrate(tmp.getChatWithId());
            }
        }
    }

    @Override
    public BaseMessage handlerMessage(Message message) {
        return null;
    }

    /**
     * Classifies items like onReceiveMessage but only builds messages: nothing is stored, no ring
     * is played and no room info is pulled, although contact cards are still subscribed. Items
     * come back in extension order, followed by at most one text item built from a public-account
     * push event.
     */
    @Override
    public List<BaseMessage> handlerMessageList(Message message) {
        // 处理消息时间
        DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        Date timestamp = null;

        if (delay != null) {
            timestamp = delay.getStamp();
        } else {
            timestamp = new Date();
        }

        // Here the HTML event is looked up on the stanza by element name and namespace instead of
        // being passed in.
        HtmlMsgEvent msgEvent = (HtmlMsgEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jeim");
        MsgStateEvent msgStateEvent = (MsgStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");

        List<BaseMessage> list = new ArrayList<>();
        int delta = -1;
        int extId = 0;

        if (null != msgEvent && !CollectionUtils.isEmpty(msgEvent.getBaseMessageList())) {
            for (BaseMessage baseMessage : msgEvent.getBaseMessageList()) {
                // Each item has its own try, so an item that throws is logged and left out while
                // the rest are still returned. delta and extId advance only for items that get
                // past classification.
                try {
                    String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    String mjid = GzbIMClient.getInstance().getCurrentUserJid();

                    baseMessage.setFrom(new GzbId(from));
                    baseMessage.setTo(new GzbId(to));

                    // 复制消息状态属性
                    if (msgStateEvent != null) {
                        baseMessage.setRequestState(msgStateEvent.isRequest());
                        baseMessage.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }

                    if (from.contains("jeconference")) {
                        // 群聊，resource 为发送者 id
                        String senderId = XmppStringUtils.parseResource(message.getFrom().toString());
                        if (!TextUtils.isEmpty(senderId)) {
                            baseMessage.setSenderId(new GzbId(senderId, GzbConversationType.PRIVATE));
                            // Here the user's own group messages are kept as synced outgoing items
                            // instead of being dropped.
                            if (GzbIMClient.getInstance().getCurrentUserId().equals(senderId)) {
                                baseMessage.setIsSync(true);
                                baseMessage.setUnread(false);
                                baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                            } else {
                                // 获取联系人信息
                                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getSenderId()));
                            }
                        }

                    } else if (from.contains("jepublic")) {
                        // 公众号消息无需额外处理

                    } else if (from.equals(mjid)) {
                        // Every message from the user's own JID counts as sync here, with no check
                        // of which resource sent it.
                        baseMessage.setIsSync(true);
                        baseMessage.setUnread(false);
                        baseMessage.setDirection(BaseMessage.MessageDirection.SEND);
                        // 获取联系人信息
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getTo()));

                    } else {
                        // 获取联系人信息
                        GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(baseMessage.getFrom()));
                    }

                    delta = delta + 1;
                    extId++;
                    if (baseMessage instanceof TextMessage) {
                        baseMessage.setTimestamp(timestamp.getTime() + delta);
                        baseMessage = TextMessage.createForRecv(message, baseMessage);
                        baseMessage.setId(message.getStanzaId() + "_" + extId);
                    } else if (baseMessage instanceof ImageMessage) {
                        baseMessage.setTimestamp(timestamp.getTime() + delta);
                        baseMessage = ImageMessage.createForRecv(message, baseMessage);
                    }
                    list.add(baseMessage);
                } catch (Exception e) {
                    Logger.e(TAG, "can not parse html message:" + e);
                }
            }
        }

        // 公众号推送事件解析成文本消息
        PublicBaseEvent object = (PublicBaseEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        // Consult responses are not turned into messages.
        if (object != null && !(object instanceof ConsultRespEventPublic)) {
            if (object instanceof PushMessageEventPublic) {
                PushMessageEventPublic pushMessageEventPublic = (PushMessageEventPublic) object;
                if (null != pushMessageEventPublic && !TextUtils.isEmpty(pushMessageEventPublic.getContent())) {
                    String from = message.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
                    String to = message.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
                    TextMessage tmp = new TextMessage();
                    tmp.setFrom(new GzbId(from));
                    tmp.setTo(new GzbId(to));
                    tmp.setDirection(BaseMessage.MessageDirection.RECEIVE);
                    // Follows the html items when there are any. With no html items this gives
                    // timestamp-1 and id stanzaId_0. After two items it gives timestamp+2 and
                    // stanzaId_3.
                    int next = extId > 0 ? 1 : 0;
                    tmp.setTimestamp(timestamp.getTime() + delta + next);
                    tmp.setId(message.getStanzaId() + "_" + (extId + next));
                    tmp.setTextBody(pushMessageEventPublic.getContent());

                    if (msgStateEvent != null) {
                        tmp.setRequestState(msgStateEvent.isRequest());
                        tmp.setIsShowInRecent(msgStateEvent.isShowInRecent());
                    }

                    // As in onReceiveMessage, the return value is discarded and only what the call
                    // sets on tmp counts.
                    TextMessage.createForRecv(message, tmp);
                    list.add(tmp);
                }
            }
        }

        // Returns an empty list, not null, when the stanza has no usable HTML items and no push
        // content.
        return list;
    }

}
