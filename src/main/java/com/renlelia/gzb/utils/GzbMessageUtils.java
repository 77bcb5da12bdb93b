/*
 * Turns a chat message into short preview text: a content summary, a "name:" sender prefix, or
 * both joined for group conversations. getContentDescription switches on the message type. It uses
 * the body for text-like types, a localized placeholder for media, and bracketed names for
 * function, emoticon and red-packet messages. getSenderDescription picks the current user's name
 * for sent messages and the sender's nickname otherwise, and its private helper adds the colon.
 * Nothing is cached; every call reads resources and the IM client again.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.Article;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.uisdk.R;

public class GzbMessageUtils {
    private final static String TAG = "GzbMessageUtils";

     /**
      * 获得消息的正文描述
      * @param context
      * @param message
      * @return
      */
     public static String getContentDescription(Context context, BaseMessage message) {
            // The builder starts empty, so a type matched by no case yields "".
            StringBuilder builder = new StringBuilder("");
            Resources resources = context.getResources();
            switch (message.getType()) {
                case TEXT:
                    // Each cast relies on getType() matching the message's concrete class.
                    builder.append(((TextMessage) message).getTextBody());
                    break;
                case IMAGE:
                    builder.append(resources.getString(R.string.remind_image));
                    break;
                case VOICE:
                    builder.append(resources.getString(R.string.remind_voice));
                    break;
                case FILE:
                    builder.append(resources.getString(R.string.remind_file));
                    break;
                case VIDEO:
                    builder.append(resources.getString(R.string.remind_video));
                    break;
                case MULTI_CONTENT:
                    MultiContentMessage multiContentMessage = (MultiContentMessage) message;
                    // Only the first article summarizes the message, so the list is expected to
                    // hold at least one entry.
                    Article article = multiContentMessage.getArticles().get(0);
                    String title = article.getTitle();
                    // A null or empty title falls back to the generic multi-content placeholder.
                    if (TextUtils.isEmpty(title)) {
                        title = resources.getString(R.string.remind_multi_content);
                    }
                    builder.append(title);
                    break;
                case FUNCTION:
                    FunctionMessage functionMessage = (FunctionMessage) message;
                    builder.append('[');
                    // A null function name becomes "", giving "[]". A name "Vote" gives "[Vote]".
                    builder.append(functionMessage.getFuctionName() == null ? "" : functionMessage.getFuctionName());
                    builder.append(']');
                    break;
                case NOTIFY:
                    //只能显示通知信息的正文
                    builder.append(((NotifyMessage) message).getTextBody());
                    break;
                case CUSTOM:
                    builder.append(((CustomMessage) message).getContentDescription());
                    break;
                case EMOTICON:
                    EmoticonMessage emoticonMessage = (EmoticonMessage) message;

                    // For example, content "smile" gives "[smile]".
                    builder.append('[').append(emoticonMessage.getContent()).append(']');
                    break;
                case RED_PACKET:
                    RedPacketMessage redPacketMessage = (RedPacketMessage)message;
                    builder.append('[');
                    builder.append(context.getString(R.string.red_packet));
                    builder.append(']');
                    // The bracketed red-packet label always appears, and non-empty content follows
                    // it. Content "Happy" gives the label in brackets followed by "Happy".
                    if (redPacketMessage != null && !TextUtils.isEmpty(redPacketMessage.getContent())) {
                        builder.append(redPacketMessage.getContent());
                    }
                    break;
                case RICH_CONTENT:
                    RichContentMessage richContentMessage = (RichContentMessage)message;
                    builder.append(richContentMessage.getPlainText());
                    break;
                default:
                    break;
            }
            return builder.toString();
     }


    /**
     * 获得消息的发送者描述
     * @param message
     * @return
     */
    public static String getSenderDescription(Context context, BaseMessage message) {
        StringBuilder builder = new StringBuilder("");
        Resources resources = context.getResources();
        // Sent messages are always attributed to the logged-in user, whatever their type.
        if (message.getDirection().equals(BaseMessage.MessageDirection.SEND)) {
            builder.append(getSenderDescription(GzbIMClient.getInstance().getCurrentUserName()));
        } else {
            switch (message.getType()) {
                // Notify messages get no sender prefix.
                case NOTIFY:
                    break;
                case MULTI_CONTENT:
                    // A multi-content message whose sender is a chatroom is labelled as an
                    // announcement. Otherwise, with no break, control falls through to the default
                    // nickname lookup.
                    if (message.getSenderId() != null && message.getSenderId().getGzbIdType() == GzbIdType.CHATROOM) {
                        builder.append(getSenderDescription(resources.getString(R.string.remind_announcement)));
                        break;
                    }
                default:
                    // A null sender id leaves the prefix empty.
                    if (message.getSenderId() != null) {
                        builder.append(getSenderDescription(VcardHelper.getNickName(message.getSenderId().getId())));
                    }
            }
        }
        return builder.toString();
    }

    /**
     * Adds the colon only for a real name: "Alice" gives "Alice:", while null or "" gives "".
     */
    private static String getSenderDescription(String senderName) {
        StringBuilder builder = new StringBuilder("");
        if (!TextUtils.isEmpty(senderName)) {
            builder.append(senderName).append(':');
        }
        return builder.toString();
    }


    /**
     * 获得消息的描述，用于群组会话中
     * @param message
     * @return
     */
    public static String getGroupContentDescription(Context context, BaseMessage message) {
        // Sender prefix followed by content. For example, nickname "Alice" and text "hi" give
        // "Alice:hi", and a notify message gives just its body.
        return getSenderDescription(context, message) + getContentDescription(context, message);
    }
}
