package com.renlelia.gzb.utils.operation;

import android.content.Context;
import android.content.Intent;

import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.IntentUtils;

public class StartActivityUtils {
    private static String TAG = "StartActivityUtils";

    public static void startChatActivity(final GzbId chatWith, final Context context) {
        startChatActivity(chatWith, context, false);
    }

    /**
     * The conversation is looked up or created on a background executor. The activity is checked
     * again afterwards, because the context may have been destroyed while the lookup ran.
     */
    public static void startChatActivity(final GzbId chatWith, final Context context, final boolean newChat) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = GzbIMClient.getInstance().conversationModule()
                        .getOrCreateConversationBy(chatWith, chatWith.getGzbConversationType());
                if (!ContextUtils.isActivityDestroyed(context)) {
                    try {
                        Intent intent = IntentUtils.openChat(context, ChatActivity.class, conversation);
                        if (newChat) {
                            // The "new_chat" extra is added only when newChat is true. Without it,
                            // the extra is left unset rather than set to false.
                            intent.putExtra("new_chat", true);
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(TAG, "can not start activity: " + e);
                    }
                }
            }
        });
    }

    /**
     * Same flow as startChatActivity, with message passed to IntentUtils.openChat for the opened
     * chat.
     */
    public static void startChatActivityWithMessage(final GzbId chatWith, final String message, final Context context, final boolean newChat) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = GzbIMClient.getInstance().conversationModule()
                        .getOrCreateConversationBy(chatWith, chatWith.getGzbConversationType());
                if (!ContextUtils.isActivityDestroyed(context)) {
                    try {
                        Intent intent = IntentUtils.openChat(context, ChatActivity.class,
                                message, conversation);
                        if (newChat) {
                            intent.putExtra("new_chat", true);
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(TAG, "can not start activity with message: " + e);
                    }
                }
            }
        });
    }
}
