/*
 * Loads one conversation's messages on a worker thread and hands each result to subscribers as a
 * LoadMessageEvent on the default EventBus. The constructor watches the base, file and video
 * message tables, and also sets up a matcher that recognises only the base table's "unread_num"
 * sub-path. Attaching a fragment registers that observer and detaching unregisters it, so change
 * callbacks arrive only while a fragment is attached. onChange turns each changed URI into a LOAD,
 * SYNC, UPDATE or RECEIVED event and passes it to loadMessages, which queues a LoadMessageTask.
 * The task fills the event inside a database transaction and posts it even when loading fails.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.FileMessageTable;
import com.syvitec.sdk.dba.chatmessage.VideoMessageTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.event.LoadMessageEvent;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.ui.fragment.GzbChatFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver{
    private Context context;
    private LoadMessageTask loadTask;
    private ForceLoadContentObserver contentObserver;
    /**
     * Both ids are compared in onChange only after being normalised by GzbIdUtils.generateUserId.
     * The current user id is read once in the constructor and is not refreshed afterwards.
     */
    private String conversationId = "", currentUserId = "";
    private GzbConversationType conversationType;
    /**
     * Maps the "unread_num" sub-path to code 1. Every other observed URI falls to NO_MATCH and is
     * handled as a message change.
     */
    private UriMatcher uriMatcher;

    @Override
    public void attachView(Object view) {
        // Any view that is not a GzbChatFragment fails here with a ClassCastException.
        this.attachFragment((GzbChatFragment) view);
    }

    @Override
    public void detachView(Object view) {
        this.detachFragment((GzbChatFragment) view);
    }

    public ChatPresenter(Context context, String conversationId, GzbConversationType conversationType) {
        // The base class receives the application context, while the field keeps the context as
        // passed in, for the SharePreHelper resumed checks.
        super(context.getApplicationContext(), "GzbChatPresenter");
        this.context = context;
        this.conversationType = conversationType;
        this.conversationId = conversationId;
        this.currentUserId = GzbIMClient.getInstance().getCurrentUserId();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // getEncodedPath() starts with "/", which UriMatcher paths must omit, so it is stripped
        // first; for example "/x" becomes "x/unread_num".
        uriMatcher.addURI(
                BaseMessageTable.CONTENT_URI.getEncodedAuthority(),
                BaseMessageTable.CONTENT_URI.getEncodedPath().substring(1)+ "/unread_num",
                1);

        // Only three URIs are added to this list.
        List<Uri> list = new ArrayList<>(7);
        list.add(BaseMessageTable.CONTENT_URI);
        list.add(FileMessageTable.CONTENT_URI);
        list.add(VideoMessageTable.CONTENT_URI);
        contentObserver = new ForceLoadContentObserver(getContext(), this, list);
    }

    public void attachFragment(GzbChatFragment fragment) {
        super.attachView(fragment);
        contentObserver.registerObserver();
    }

    public void detachFragment(GzbChatFragment fragment) {
        super.detachView(fragment);
        contentObserver.unregisterObserver();
    }

    @MainThread @UiThread @WorkerThread
    public void loadMessages(LoadMessageEvent event){
        // The field holds only the newest task. Earlier tasks are not cancelled here, so several
        // loads can be in flight at once.
        loadTask = new LoadMessageTask(event);
        runOnWorkerThread(loadTask);
    }

    class LoadMessageTask extends TaskRunnable{
        private LoadMessageEvent event;

        public LoadMessageTask(LoadMessageEvent event){
            this.event = event;
        }

        @Override
        protected void doRun() {
            try {
                Logger.i("LoadMessageListTask", "begin load messages:type"+event.getType());
                // The transaction wraps every read and any read-mark write. It is committed only
                // when no exception occurs, and endTransaction in finally always closes it.
                DBHelper.beginTransaction();
                if(event.getType() == LoadMessageEvent.LoadType.LOAD){
                    // By default LOAD requests 20 messages bounded by a fixed rangeEnd value. With
                    // no target id, the first visible message becomes the anchor, if there is one.
                    int offset = 20;
                    long rangeEnd = 253400630399999L;
                    if(TextUtils.isEmpty(event.getMessageId())) {
                        if(getView() != null){
                            BaseMessage baseMessage = ((GzbChatFragment) getView()).getFirstVisibleMessage();
                            if(baseMessage != null)
                            {
                                rangeEnd = baseMessage.getTimestamp();
                                // An anchored load uses that message's timestamp as rangeEnd and
                                // asks for 21 messages instead of 20.
                                offset = 20+1;
                            }
                        }
                    }else{
                        // locate the message by its position rather than by its timestamp
                        offset = GzbChatMessageModule.getBaseMessageOffset(conversationId, event.getMessageId(), conversationType);
                        // The position is turned into a count; for example, position 34 becomes a
                        // request for 35 messages, so the list reaches the target.
                        offset+=1;
                    }

                    event.messages = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(conversationId, conversationType, offset, rangeEnd);
                }else if(event.getType() == LoadMessageEvent.LoadType.SYNC){
                    // With no target id, SYNC fetches the latest 20 messages from offset 0.
                    if(TextUtils.isEmpty(event.getMessageId()))
                        event.messages = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(conversationId, 20,0, conversationType);
                    else {
                        int num = 0;
                        if(getView() != null){
                            BaseMessage baseMessage = ((GzbChatFragment) getView()).getFirstVisibleMessage();
                            if(baseMessage!= null)
                                num = GzbChatMessageModule.getBaseMessageOffset(conversationId, baseMessage.getId(), conversationType);
                        }
                        // The count grows by the first visible message's position so the reloaded
                        // list still reaches what the user sees. For example, position 15 gives a
                        // count of 35; with no view or anchor, the count stays 20.
                        event.messages = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(conversationId, 20+num,0, conversationType);
                    }

                    // The conversation is marked read only while the chat activity is flagged as
                    // resumed.
                    if(SharePreHelper.getChatActivityIsResumed(context))
                        GzbIMClient.getInstance().chatMessageModule().readWith(conversationId, conversationType);
                }else if(event.getType() == LoadMessageEvent.LoadType.UPDATE){
                    if(TextUtils.isEmpty(event.getMessageId())){
                        int num = 20;
                        GzbChatFragment chatFragment = (GzbChatFragment) getView();
                        if(chatFragment != null)
                            num = Math.max(chatFragment.getMessageCount(), 20);
                        event.messages = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(conversationId, num, 0, conversationType);
                    }else {
                        int id =  GzbIMClient.getInstance().chatMessageModule().getBaseMessageOffset(conversationId, event.getMessageId(), conversationType);
                        // A single-message update reloads everything down to that message: its
                        // position plus one.
                        event.messages = GzbIMClient.getInstance().chatMessageModule().getBaseMessageList(conversationId, id+1,0, conversationType);
                    }
                }
                else{
                    // This branch handles RECEIVED and any other types, loading the single message
                    // by id. The message is marked read only when it is newly added, incoming and
                    // the chat is resumed.
                    event.message = GzbIMClient.getInstance().chatMessageModule().getBaseMessage(event.getMessageId());
                    if(SharePreHelper.getChatActivityIsResumed(context) && event.message != null && event.getType() == LoadMessageEvent.LoadType.RECEIVED && event.getMethod().equals(QueryParamConstant.MethodType.ADD.getName()) &&
                            event.message.getDirection() == BaseMessage.MessageDirection.RECEIVE)
                    {
                        GzbIMClient.getInstance().chatMessageModule().readMessage(event.message);
                    }
                }
                DBHelper.setTransactionSuccessful();
            }catch (Exception e){
                // Errors are only logged. The event still goes out with whatever fields were
                // filled before the failure.
                Logger.e("LoadMessageListTask", "can not load messages, type:" + event.getType() + ", error:" + e);
            }finally {
                DBHelper.endTransaction();
            }
            // Posting sits outside the try block, so every request gets a reply, possibly with
            // null message fields.
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        // Matching and parsing run on a worker thread, not on the observer's callback thread.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                switch (uriMatcher.match(uri))
                {
                    case UriMatcher.NO_MATCH: {
                        // These query parameters come from the notifying URI; a missing method
                        // would make the equals calls below throw.
                        String from = uri.getQueryParameter("from");
                        String to = uri.getQueryParameter("to");
                        String method = uri.getQueryParameter("method");
                        String messageId = uri.getQueryParameter("message_id");
                        boolean isBatch = uri.getBooleanQueryParameter("batch", false);
                        if (method.equals(QueryParamConstant.MethodType.ADD.getName())) {
                            // The check is by exact id equality, after the app key prefix and the
                            // domain are removed, so only this conversation's messages match.
                            String fromId = GzbIdUtils.generateUserId(from), toId = GzbIdUtils.generateUserId(to);
                            String userId = GzbIdUtils.generateUserId(currentUserId), chatId = GzbIdUtils.generateUserId(conversationId);
                            if ((fromId.equals(userId) && toId.equals(chatId)) || (fromId.equals(chatId) && toId.equals(userId)))//当前消息的from，to与当前会话的关系存在onChange
                            {
                                LoadMessageEvent event = new LoadMessageEvent();
                                // A batch insert is answered with a windowed SYNC reload, and a
                                // single insert with a RECEIVED single-message load.
                                event.setType(isBatch ? LoadMessageEvent.LoadType.SYNC : LoadMessageEvent.LoadType.RECEIVED);
                                event.setMessageId(messageId);
                                event.setMethod(method);
                                loadMessages(event);
                            }
                        }else if(method.equals(QueryParamConstant.MethodType.DELETE.getName())){
                            // A delete is not read from the database; the event is posted directly
                            // so subscribers can drop the message by its id.
                            LoadMessageEvent event = new LoadMessageEvent();
                            event.setType(LoadMessageEvent.LoadType.RECEIVED);
                            event.setMessageId(messageId);
                            event.setMethod(method);
                            org.greenrobot.eventbus.EventBus.getDefault().post(event);
                        }else{
                            // Any other method reloads that one message as RECEIVED, with no check
                            // of from or to.
                            LoadMessageEvent event = new LoadMessageEvent();
                            event.setType(LoadMessageEvent.LoadType.RECEIVED);
                            event.setMessageId(messageId);
                            event.setMethod(method);
                            loadMessages(event);
                        }
                        break;
                    }
                    case 1:{
                        String method = uri.getQueryParameter("method");
                        boolean batch = uri.getBooleanQueryParameter("batch", false);
                        // On the unread_num path only UPDATE is acted on; other methods are
                        // ignored.
                        if(method.equals(QueryParamConstant.MethodType.UPDATE.getName())) {
                            if (batch) {//全部更新某一个或多个会话
                                LoadMessageEvent event = new LoadMessageEvent();
                                // No message id is set, so the task takes its batch branch and
                                // reloads the visible window.
                                event.setType(LoadMessageEvent.LoadType.UPDATE);
                                event.setMethod(method);
                                loadMessages(event);
                            } else {
                                String messageId = uri.getQueryParameter("message_id");
                                LoadMessageEvent event = new LoadMessageEvent();
                                event.setType(LoadMessageEvent.LoadType.UPDATE);
                                event.setMessageId(messageId);
                                event.setMethod(method);
                                loadMessages(event);
                            }
                        }
                        break;
                    }
                }

            }
        });
    }
}
