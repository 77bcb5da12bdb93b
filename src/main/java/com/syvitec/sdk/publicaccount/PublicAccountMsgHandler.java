/*
 * Receives public-account event stanzas and sends each one to the handler for its event kind.
 * accept lets through only normal or chat messages that carry the jeEvent extension in the public
 * namespace. onReceive fetches that same extension and dispatches on its concrete class to one of
 * the onReceiveMessage overloads. Create, update and delete events change local account data
 * through the host module. A competence change makes the client pull every account again, and
 * pushed messages are passed to a new RichMessageHandler.
 */
package com.syvitec.sdk.publicaccount;

import android.content.Context;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.chatmessage.RichMessageHandler;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.publicaccount.packet.ConsultRespEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountCompetenceEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountCreateOrUpdateEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountDeleteEventPublic;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PushMessageEventPublic;
import com.syvitec.sdk.utils.log.Logger;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 接收公众账号的消息
 */

class PublicAccountMsgHandler implements IPacketFilter, IPacketListener {
    private static final String TAG = "PublicAccountMsgHandler";
    /**
     * The module that owns this handler, and the target of account adds, updates and deletes.
     */
    private final GzbPublicAccountModule mHostModule;

    /**
     * Passed to each RichMessageHandler created for a pushed message.
     */
    private Context mContext;

    public PublicAccountMsgHandler(GzbPublicAccountModule hostModule, Context context) {
        mHostModule = hostModule;
        mContext = context;
    }

    @Override
    public final boolean accept(Stanza packet) {
        final Message msg;
        // msg is assigned inside the expression, only after the instanceof check passes. Because
        // of short-circuiting, the type checks never run on a stanza that is not a Message.
        return (packet instanceof Message) && ((msg = (Message) packet).getType() == Message.Type.normal || msg.getType() == Message.Type.chat) && packet.getExtension("jeEvent", "http://ejiahe.com/eim/public") != null;
    }

    @Override
    public final void onReceive(Stanza stanza) {
        final Message message = (Message) stanza;
        final ExtensionElement element = stanza.getExtension("jeEvent", "http://ejiahe.com/eim/public");

        // Returns quietly when the extension is missing, even though accept already requires it.
        if (element == null) {
            return;
        }

        // An extension of any class not listed below is ignored without logging.
        if (element instanceof PublicAccountCreateOrUpdateEventPublic) {
            //创建，更新公众号信息
            onReceiveMessage(message, (PublicAccountCreateOrUpdateEventPublic) element);
        } else if (element instanceof PublicAccountCompetenceEventPublic) {
            //权限更改
            onReceiveMessage(message, (PublicAccountCompetenceEventPublic) element);
        } else if (element instanceof PublicAccountDeleteEventPublic) {
            //删除公众号
            onReceiveMessage(message, (PublicAccountDeleteEventPublic) element);
        } else if (element instanceof PushMessageEventPublic) {
            //接收到公众号推送的消息
            onReceiveMessage(message, (PushMessageEventPublic) element);
        } else if (element instanceof ConsultRespEventPublic) {
            //更新客服态
            onReceiveMessage(message, (ConsultRespEventPublic) element);
        }
    }

    /**
     * 创建、更新公众号消息（类型 2 为更新，1 为创建）
     */
    private void onReceiveMessage(Message message, PublicAccountCreateOrUpdateEventPublic createPublicAccountPublic) {
        GzbPublicAccountModule module = mHostModule;
        List<PublicAccount> publicAccounts = createPublicAccountPublic.getAccounts();
        // Type 2 updates existing accounts and type 1 adds new ones. Any other type value leaves
        // the received accounts unused.
        if (2 == createPublicAccountPublic.getType()) {
            for (PublicAccount publicAccount : publicAccounts) {
                // A failed update is logged and the loop goes on with the remaining accounts, so
                // one bad entry does not stop the rest.
                if (!module.updatePublicAccount(publicAccount)) {
                    Logger.e(TAG, "#onReceive update PublicAccount fail : " + publicAccount);
                }
            }
        } else if (1 ==  createPublicAccountPublic.getType()) {
            for (PublicAccount publicAccount : publicAccounts) {
                // Same as the update branch: each failed add is logged on its own, and processing
                // continues.
                if (!module.addPublicAccount(publicAccount)) {
                    Logger.e(TAG, "#onReceive create PublicAccount fail : " + publicAccount);
                }
            }
        }
    }

    /**
     * 重新拉所有公众号
     */
    private void onReceiveMessage(Message message, PublicAccountCompetenceEventPublic packet) {
        // Goes through the client singleton rather than mHostModule, and reloads the full account
        // list instead of applying a change from the packet.
        GzbIMClient.getInstance().publicAccountModule().pullAllPublicAccounts();
    }

    /**
     * 删除本地公众号数据
     */
    private void onReceiveMessage(Message message, PublicAccountDeleteEventPublic packet) {
        // Only the jid is filled in, taken from the delete event. The module receives an account
        // with every other field at its default.
        mHostModule.deletePublicAccount(new PublicAccount(new GzbId(packet.getJid())));
    }

    private void onReceiveMessage(Message message, PushMessageEventPublic packet) {
        //接收到公众号推送的消息
        RichMessageHandler richMessageHandler = new RichMessageHandler(mContext);
        richMessageHandler.onReceiveMessage(message, packet);

    }

    /**
     * 公众号客服态更新信息
     */
    private void onReceiveMessage(Message message, ConsultRespEventPublic consultRespEventPublic) {
        //TODO 公众号客服态更新信息
    }
}
