/*
 * Receives pin and unpin events pushed by the server and applies them to the local top-contact
 * store and preference flags. accept picks out normal-type messages that carry the jeEvent
 * extension in the topContact namespace. onReceive pulls that extension out, and onReceiveMessage
 * adds or deletes each listed id according to the event type.
 */
package com.syvitec.sdk.topcontact;

import android.content.Context;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.dba.topcontact.TopContact;
import com.syvitec.sdk.dba.topcontact.TopContactHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactAddOrDelEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 置顶消息的监听器
 *
 */
class TopContactMsgHandler implements IPacketFilter, IPacketListener {

    private static final String TAG = "TopContactMsgHandler";
    private final GzbTopContactModule mHostModule;
    private Context mContext;

    public TopContactMsgHandler(GzbTopContactModule host, Context context) {
        mHostModule = host;
        mContext = context;
    }

    /**
     * 过滤数据包
     *
     * @param packet 数据包
     * @return 是否合法
     */
    @Override
    public final boolean accept(Stanza packet) {
        // Only normal-type messages qualify, and the extension lookup must use the same element
        // name and namespace as onReceive.
        return packet instanceof Message
                && ((Message) packet).getType() == Message.Type.normal
                && packet.getExtension("jeEvent", "http://ejiahe.com/eim/topContact") != null;
    }

    /**
     * 接收置顶联系人的数据包触发(onReceiveMessage)方法回调
     *
     * @param packet 数据包
     */
    @Override
    public final void onReceive(Stanza packet) {
        // The cast holds because accept only passes Message stanzas.
        Message message = (Message) packet;

        ExtensionElement extensionElement = packet.getExtension("jeEvent", "http://ejiahe.com/eim/topContact");
        // The extension must have been parsed as TopContactAddOrDelEvent; otherwise the packet is
        // ignored.
        if (extensionElement != null && extensionElement instanceof TopContactAddOrDelEvent) {
            onReceiveMessage((TopContactAddOrDelEvent) extensionElement);
        }
    }

    /**
     * 处理置顶联系人该消息
     *
     * @param addRequest 置顶联系人添加或删除事件
     */
    private void onReceiveMessage(TopContactAddOrDelEvent addRequest) {

        //添加置顶联系人
        if (addRequest.getType() == 0) {
            // Overwriting the version with the current time in milliseconds makes the next
            // queryTopContact see a mismatch and refetch the full list, unless the server reports
            // exactly that string.
            UserPreHelper.saveTopContactVersionToPreference(mContext, String.valueOf(System.currentTimeMillis()));
            for (String id : addRequest.getJids()) {
                GzbId gzbId = new GzbId(id);
                TopContactHelper.getInstance().addTopContact(mContext, new TopContact(gzbId));
                UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), true);
            }
        } else if (1 == addRequest.getType()) { //删除置顶联系人
            UserPreHelper.saveTopContactVersionToPreference(mContext, String.valueOf(System.currentTimeMillis()));
            for (String id : addRequest.getJids()) {
                GzbId gzbId = new GzbId(id);
                TopContactHelper.getInstance().deleteTopContact(mContext, new TopContact(gzbId));
                UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), false);
            }
        }
    }
}
