/*
 * Dispatches each received message stanza by its type and extensions. Most cases end in the chat
 * message module's onReceiveChatMessage. A namespace string tells the module which kind arrived,
 * or "none" when no known extension is present. Chat messages with rich, non-text or HTML
 * extensions go instead to singleton handlers built from the SDK context. For a system
 * notification that carries rich content, the body is first replaced by the text for the device
 * language, which getDefaultLang picks.
 */
package com.syvitec.sdk.chatmessage;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.HtmlMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.NonTextMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.SystemNotifyEvent;
import com.syvitec.sdk.utils.LanguageUtils;

import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ChatMessageListenerImpl implements IPacketListener {

    private static final String TAG = "ChatMessageListenerImpl";

    @Override
    public void onReceive(Stanza packet) {
        // The cast assumes a Message; ChatMessageFilterImpl in this package lets only Message
        // stanzas through.
        Message msg = (Message) packet;
        // Within a normal message, only the first matching extension in the else-if chain below is
        // forwarded, in the order written.
        if (msg.getType().equals(Message.Type.normal)) {
            if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("http://ejiahe.com/eim/jemessage/state", msg);
            } else if (packet.getExtension("received", "urn:xmpp:receipts") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("urn:xmpp:receipts", msg);
            } else if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("http://ejiahe.com/eim/filesystem", msg);
            } else if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/chatRoom") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("http://ejiahe.com/eim/chatRoom", msg);
            } else if (packet.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("http://ejiahe.com/eim/jemessage", msg);
            }
            //自定义消息
            if (packet.getExtension("x", "je:x:customMsg") != null) {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("je:x:customMsg", msg);
            }
        } else if (msg.getType().equals(Message.Type.chat)) {
            // All five extensions are read first, and the chain below picks one path: rich
            // content, then custom, non-text, HTML, and finally "none". For example, a chat
            // message with both custom and non-text extensions takes only the custom path.
            final RichMsgEvent richMsgEvent = (RichMsgEvent) msg.getExtension("x", "je:x:richMsg");
            final CustomMsgEvent customMsgEvent = (CustomMsgEvent) msg.getExtension("x", "je:x:customMsg");
            final SystemNotifyEvent systemNotifyEvent = (SystemNotifyEvent) msg.getExtension("systemNotify", "je:eim:im");
            NonTextMsgEvent nonTextMsgEvent = (NonTextMsgEvent)msg.getExtension("x", "non-textmessage-temp:x:non-textmessage");
            HtmlMsgEvent htmlMsgEvent = (HtmlMsgEvent)msg.getExtension("jeEvent","http://ejiahe.com/eim/jeim");

            // A rich body inside a system notification is shown as plain text in the preferred
            // language; if that language is missing the body falls back to zh-CN, as in the
            // headline branch.
            if (richMsgEvent != null && systemNotifyEvent != null) {

                String defaultLang = getDefaultLang();
                String body = richMsgEvent.getContentMap().get(defaultLang);
                if (TextUtils.isEmpty(body)) {
                    body = richMsgEvent.getContentMap().get(Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry());
                }
                // The original body is overwritten, so the module sees only the localized text,
                // which may be null or empty if neither language key has content.
                msg.setBody(body);
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("je:eim:im", msg);
            } else {
                if (richMsgEvent != null) {
                    RichMessageHandler.getInstance(GzbSdk.getInstance().getContext()).onReceiveMessage(msg, richMsgEvent);
                } else if (customMsgEvent != null) {
                    GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("je:x:customMsg", msg);
                }else if(nonTextMsgEvent != null){
                    NonTextMessageHandler.getInstance(GzbSdk.getInstance().getContext()).onReceiveMessage(msg,nonTextMsgEvent);
                }else if(htmlMsgEvent != null){
                    HtmlMessageHandler.getInstance(GzbSdk.getInstance().getContext()).onReceiveMessage(msg,htmlMsgEvent);
                } else {
                    GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("none", msg);
                }
            }
        } else if (msg.getType().equals(Message.Type.headline)) {
            final RichMsgEvent richMsgEvent = (RichMsgEvent) msg.getExtension("x", "je:x:richMsg");
            final SystemNotifyEvent systemNotifyEvent = (SystemNotifyEvent) msg.getExtension("systemNotify", "je:eim:im");
            // Without a system notification, a headline is forwarded as "none" even when it has
            // rich content.
            if (systemNotifyEvent != null) {
                if (richMsgEvent != null) {
                    String defaultLang = getDefaultLang();
                    String body = richMsgEvent.getContentMap().get(defaultLang);
                    if (TextUtils.isEmpty(body)) {
                        body = richMsgEvent.getContentMap().get(Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry());
                    }
                    // A system notification without rich content keeps its original body.
                    msg.setBody(body);
                }
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("je:eim:im", msg);
            } else {
                GzbIMClient.getInstance().chatMessageModule().onReceiveChatMessage("none", msg);
            }
        }
    }

    @NonNull
    private String getDefaultLang() {
        Locale locale = LanguageUtils.getSuitableLocale(GzbSdk.getInstance().getContext());
        String defaultLang = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
        if(locale != null && !TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getCountry())) {
            defaultLang = locale.getLanguage() + "-" + locale.getCountry();
        }
        return defaultLang;
    }
}
