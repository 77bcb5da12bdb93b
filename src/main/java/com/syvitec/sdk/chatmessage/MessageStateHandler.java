/*
 * Applies read-state events to stored messages. "processed" refreshes unread state either for a
 * whole conversation or for each message listed as read, resolving file ids when no stanza
 * matches. "markRead" lowers stored unread counts on a background thread.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class MessageStateHandler {
    private static final String TAG = "MessageStateHandler";
    private Context mContext;

    public MessageStateHandler(Context context) {
        mContext = context;
    }


    public void onReceiveMessage(Message packet) {
        MsgStateEvent event = (MsgStateEvent) packet.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
        // A missing extension or empty content leaves the store unchanged.
        if (event == null || TextUtils.isEmpty(event.getContent())) {
            return;
        }
        if (event.getContent().equals("processed")) {
            if (!TextUtils.isEmpty(event.getWith())) {
                // view最后更新未读消息
                BaseMessage lastMessage = BaseMessageHelper.getLastMessageByChatWith(event.getWith());
                BaseMessageHelper.updateUnreadMessageByChatWith(mContext, event.getWith(), lastMessage);
            } else {
                // one to one 和 chatRoom共用
                if (!CollectionUtils.isEmpty(event.getMarkReadMsgs())) {
                    // Each id is tried first as a stanza id and then as a file id; an id that
                    // matches neither is logged together with the whole list.
                    for (MsgStateEvent.MarkReadMsg read : event.getMarkReadMsgs()) {
                        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageByStanzaId(read.getId());
                        if (baseMessage != null) {
                            BaseMessageHelper.updateUnreadMessageByChatWith(mContext, GzbJid.obtain(baseMessage.getChatWithId()).getJid(), baseMessage);
                        } else {
                            FileMessage fileMessage = FileMessageHelper.getFileMessageByFileId(read.getId());
                            if (fileMessage != null) {
                                BaseMessageHelper.updateUnreadMessageByChatWith(mContext, GzbJid.obtain(fileMessage.getChatWithId()).getJid(), fileMessage);
                            } else {
                                Logger.e(TAG, "[UNKNOWN] markReadMsgs: " + event.getMarkReadMsgs().toString());
                            }
                        }
                    }
                }
            }
        } else if (event.getContent().equals("markRead")) {
            // Runs through ExecutorHelper.executeParallel instead of on the calling thread; the
            // event is captured by the anonymous task.
            ExecutorHelper.executeParallel(new TaskRunnable() {
                @Override
                protected void doRun() {
                    List<MsgStateEvent.MarkReadMsg> list = new ArrayList<>();
                    for (MsgStateEvent.MarkReadMsg markReadMsg : event.getMarkReadMsgs()) {
                        // Shared and offline file entries carry a file id, which is mapped to a
                        // message id and then to a stanza id, and the result overwrites the
                        // entry's id in place.
                        if (markReadMsg.getType().equals("chatRoomSharedFile") || markReadMsg.getType().equals("offlineFile")) {
                            String stanzaId = FileMessageHelper.getMessageIdByFileId(markReadMsg.getId());
                            markReadMsg.setId(BaseMessageHelper.getStanzaId(stanzaId));
                        } else if (!markReadMsg.getType().equals("message")) {
                            Logger.e(TAG, "markRead Msg Type error, type: " + markReadMsg.getType());
                            continue;
                        }
                        int unReadNum = BaseMessageHelper.getUnReadNumByStanzaId(markReadMsg.getId());
                        // Only decreases are kept. With a stored count of 3, an event count of 1
                        // is kept, while 3 or 4 is dropped, so a late event cannot raise the count
                        // again.
                        if (markReadMsg.getUnReadNum() < unReadNum) {
                            list.add(markReadMsg);
                        }
                    }
                    // The batch update runs only when at least one count went down.
                    if (!list.isEmpty()) {
                        BaseMessageHelper.updateUnreadNums(mContext, list);
                    }
                }
            });
        }

    }

}
