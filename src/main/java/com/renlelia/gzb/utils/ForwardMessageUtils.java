/*
 * Confirms and forwards chat messages to a picked contact, chat room, public account or visitor
 * account. forwardMessage walks the SDK's current picked list and shows one image confirm dialog
 * per entity, forwarding a single message by id when OK is pressed. forwardMessages handles one
 * entity by subtype. Chat rooms and visitors go straight to buildForwardConfirmDialog. Private
 * contacts (a name lookup) and public accounts (an interactivity check) first run work through
 * ExecutorHelper, then post the dialog back to the main looper once the activity is confirmed
 * alive. On confirm, each message id is reloaded and forwarded in list order, with some message
 * kinds replaced by a text description first.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;

import java.util.List;

public class ForwardMessageUtils {

    /**
     * Contacts carry only a user id, so their name comes from the contact module; the other three
     * subtypes carry their own name. An empty user id or an unrecognised subtype leaves the name
     * as "", which is still formatted into R.string.forward_title.
     */
    public static String buildDialogTitle(Context context, BasePickEntity pickEntity) {
        String name = "";
        if (pickEntity instanceof PickContact) {
            String userId = ((PickContact) pickEntity).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                name = GzbIMClient.getInstance().contactModule().getUserName(userId);
            }
        } else if (pickEntity instanceof PickChatRoom) {
            name = ((PickChatRoom) pickEntity).getName();
        } else if (pickEntity instanceof PickPublicAccount) {
            name = ((PickPublicAccount) pickEntity).getName();
        } else if (pickEntity instanceof PickVisitorAccount) {
            name = ((PickVisitorAccount) pickEntity).getName();
        }
        return String.format(context.getString(R.string.forward_title), name);
    }

    public static void forwardMessage(Context context, String messageId, String url, GzbChatMessageModule.ISendMessageCallback callback) {
        // A separate confirm dialog is shown for each picked entity, so three picks produce three
        // stacked dialogs, each forwarding independently.
        for (BasePickEntity pickEntity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
            final String userId = pickEntity.getId();
            // The type stays null if the entity's type matches none of the four checked values.
            GzbConversationType type = null;

            if (pickEntity.getType() == BasePickEntity.Type.user) {
                type = GzbConversationType.PRIVATE;
            } else if (pickEntity.getType() == BasePickEntity.Type.chatroom) {

                type = GzbConversationType.CHATROOM;
            } else if (pickEntity.getType() == BasePickEntity.Type.publicAccount) {
                type = GzbConversationType.PUBLIC;
            } else if (pickEntity.getType() == BasePickEntity.Type.visitor) {
                type = GzbConversationType.VISITOR;
            }

            // type is reassigned above, so it is copied into a final local that the anonymous
            // listener can capture.
            final GzbConversationType finalType = type;
            DialogUtils.showImageConfirmDialog(context, buildDialogTitle(context, pickEntity), url, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same callback is passed for every picked target, so it can be invoked
                    // once per confirmed recipient. The negative listener is null, so Cancel only
                    // closes the dialog.
                    GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageId, userId, finalType, callback);
                }
            }, null);
        }
    }

    /**
     * This dialog is shown directly rather than through DialogUtils.showDialog: its title is not
     * truncated, it has no destroyed-activity check, and it keeps the builder's default
     * cancelability. The background paths therefore run their own destroyed check before calling
     * it.
     */
    private static void buildForwardConfirmDialog(final Context context, final List<String> messageIdList, final CharSequence content, final String chatWith, final GzbConversationType type, String name) {
        new MaterialDialog.Builder(context).theme(Theme.LIGHT).title(String.format(context.getString(R.string.forward_title), name))
                .content(content)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        // The dialog is closed first, and the loop that reads each message through
                        // BaseMessageHelper and sends it is handed to ExecutorHelper rather than
                        // run inside the click callback. The success toast below is shown as soon
                        // as that work is queued, not when the sends finish.
                        dialog.dismiss();
                        ExecutorHelper.executeParallel(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               // Messages are forwarded in list order, each with a
                                                               // null callback, so no per-message result is
                                                               // reported back.
                                                               for (String messageId : messageIdList) {
                                                                   BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(messageId);
                                                                   // These four kinds are not forwarded as they are.
                                                                   // Each is turned into a TextMessage addressed to the
                                                                   // original's recipient id and conversation type,
                                                                   // with a body from GzbMessageUtils:
                                                                   // getGroupContentDescription for chat room
                                                                   // originals, getContentDescription otherwise. That
                                                                   // text message is then forwarded to chatWith.
                                                                   if (baseMessage instanceof RedPacketMessage
                                                                           || baseMessage instanceof VoiceMessage
                                                                           || baseMessage instanceof FunctionMessage
                                                                           || baseMessage instanceof MultiContentMessage) {
                                                                       if (baseMessage.getConversationType() == GzbConversationType.CHATROOM) {
                                                                           TextMessage textMessage = ChatMessageFactory.generateSendText(baseMessage.getTo().getId(), GzbMessageUtils.getGroupContentDescription(context,baseMessage), baseMessage.getConversationType());
                                                                           GzbIMClient.getInstance().chatMessageModule().forwardMessage(textMessage, chatWith, type, null);
                                                                       } else {
                                                                           TextMessage textMessage = ChatMessageFactory.generateSendText(baseMessage.getTo().getId(),GzbMessageUtils.getContentDescription(context,baseMessage), baseMessage.getConversationType());
                                                                           GzbIMClient.getInstance().chatMessageModule().forwardMessage(textMessage, chatWith, type, null);
                                                                       }
                                                                   } else {
                                                                       // All other kinds are forwarded as stored. A null
                                                                       // lookup result fails every instanceof test, so it
                                                                       // also takes this branch.
                                                                       GzbIMClient.getInstance().chatMessageModule().forwardMessage(baseMessage, chatWith, type, null);
                                                                   }
                                                               }
                                                           }
                                                       }
                        );

                        //then toast
                        ToastUtils.showToast(context, R.string.forward_success, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The user name lookup runs through ExecutorHelper, and the dialog is then built on the main
     * looper, because dialogs must be created on the UI thread.
     */
    private static void forwardToPrivate(final Context context, final CharSequence content, final List<String> messageIdList, PickContact pickContact) {
        final String userId = pickContact.getUserId();
        ExecutorHelper.executeParallel(new Runnable() {
                                           @Override
                                           public void run() {
                                               final String name = GzbIMClient.getInstance().contactModule().getUserName(userId);
                                               Handler mainHandler = new Handler(Looper.getMainLooper());
                                               mainHandler.post(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // The activity may have closed while the name was
                                                       // being looked up, so no dialog is built for a
                                                       // destroyed context.
                                                       if (ContextUtils.isActivityDestroyed(context)) {
                                                           return;
                                                       }
                                                       buildForwardConfirmDialog(context, messageIdList, content, userId, GzbConversationType.PRIVATE, name);
                                                   }
                                               });
                                           }
                                       }
        );
    }

    private static void forwardToPublic(final Context context, final CharSequence content, final List<String> messageIdList, final PickPublicAccount publicAccount) {
        final String chatWith = publicAccount.getAccountId();
        ExecutorHelper.executeParallel(new Runnable() {
                                           @Override
                                           public void run() {
                                               // The forward is refused with a toast only when all
                                               // three conditions hold: the id does not contain the
                                               // custom service id, it does contain "jepublic", and
                                               // the module reports the account as non-interactive.
                                               // An id containing the custom service id therefore
                                               // always reaches the confirm dialog.
                                               if (!chatWith.contains(GzbPublicAccountModule.getCustomServiceId().getId())
                                                       && chatWith.contains("jepublic")
                                                       && !GzbIMClient.getInstance().publicAccountModule().isPublicAccountInteractive(chatWith)) {
                                                   //not support forward to non-interactive normal public account
                                                   ToastUtils.showToast(context, R.string.not_support_forward_public, Toast.LENGTH_SHORT);
                                               } else {
                                                   Handler mainHandler = new Handler(Looper.getMainLooper());
                                                   mainHandler.post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (ContextUtils.isActivityDestroyed(context)) {
                                                               return;
                                                           }
                                                           // Unlike the private path, the display name comes
                                                           // straight from the picked account, with no lookup.
                                                           buildForwardConfirmDialog(context, messageIdList, content, chatWith, GzbConversationType.PUBLIC, publicAccount.getName());
                                                       }
                                                   });
                                               }
                                           }
                                       }
        );
    }

    /**
     * Asks for confirmation and forwards the given messages to the picked entity.
     */
    public static void forwardMessages(BasePickEntity pickEntity, final Context context, final CharSequence content, final List<String> messageIdList) {
        // Each subtype requires a non-empty id. An empty id or an unrecognised subtype does
        // nothing and gives the user no feedback. Chat room and visitor targets build their dialog
        // on the calling thread, so this method is expected to be called from the main thread.
        if (pickEntity instanceof PickContact) {
            String userId = ((PickContact) pickEntity).getUserId();
            if (!TextUtils.isEmpty(userId)) {
                forwardToPrivate(context, content, messageIdList, (PickContact) pickEntity);
            }
        } else if (pickEntity instanceof PickChatRoom) {
            String chatRoomId = ((PickChatRoom) pickEntity).getChatRoomId();
            if (!TextUtils.isEmpty(chatRoomId)) {
                // Chat room targets are addressed by getChatRoomId(), while PickChatRoom's
                // getName() supplies only the dialog title.
                buildForwardConfirmDialog(context, messageIdList, content, chatRoomId, GzbConversationType.CHATROOM, ((PickChatRoom) pickEntity).getName());
            }
        } else if (pickEntity instanceof PickPublicAccount) {
            String accountId = ((PickPublicAccount) pickEntity).getAccountId();
            if (!TextUtils.isEmpty(accountId)) {
                forwardToPublic(context, content, messageIdList, (PickPublicAccount) pickEntity);
            }
        } else if (pickEntity instanceof PickVisitorAccount) {
            String accountId = ((PickVisitorAccount) pickEntity).getAccountId();
            if (!TextUtils.isEmpty(accountId)) {
                // Visitor targets are forwarded with the VISITOR conversation type, addressed by
                // their account id.
                buildForwardConfirmDialog(context, messageIdList, content, accountId, GzbConversationType.VISITOR, ((PickVisitorAccount) pickEntity).getName());
            }
        }
    }
}
