/*
 * Shows the file messages of one conversation in a list and keeps that list in step with the
 * message database. A presenter, started when the fragment is first shown to the user, registers
 * the fragment on EventBus, watches the file message content URIs and queues a full-list load on
 * its executor. Worker tasks read file messages, wrap each in a FileListItem with a "to" or "from"
 * label and post result events. The fragment's main-thread subscribers then replace or patch the
 * adapter items, toggle the empty view and report changes to the host's listener, and onDetach
 * tears the presenter down.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.FileManagerAdapter;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IFileManagerInteractionListener;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The hosting context must implement IFileManagerListener, or onAttach throws; the fragment
 * receives selection callbacks from the adapter through IFileManagerInteractionListener.
 */
public class GzbFileManagerFragment extends BaseFragment implements IFileManagerInteractionListener {
    public static final String TAG = "GzbFileManagerFragment";
    /**
     * Conversation whose files are listed; it drives the database query, the label wording and the
     * ADD filter in the presenter.
     */
    private GzbId mChatWithId;
    /**
     * Current user's jid, compared with the "from" and "to" URI parameters to accept only ADD
     * changes that belong to this conversation.
     */
    private String mMyId = "";
    /**
     * Created in onCreate but only started in onFirstUserVisible, so nothing is loaded until the
     * user first sees the page.
     */
    private FileListPresenter mPresenter;
    private RecyclerView mRecyclerView;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private FileManagerAdapter mFileListAdapter;
    /**
     * Set in onAttach and cleared in onDetach, which is why both event subscribers check it for
     * null before calling it.
     */
    private IFileManagerListener mListener;

    public GzbFileManagerFragment() {
    }

    /**
     * Stores the conversation id under "chat_with_id", the same key onCreate reads back.
     */
    public static GzbFileManagerFragment newInstance(GzbId chatWith) {
        GzbFileManagerFragment fragment = new GzbFileManagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("chat_with_id", chatWith);
        fragment.setArguments(args);
        return fragment;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFileManagerListener) {
            this.mListener = (IFileManagerListener)context;
        } else {
            // Failing fast here keeps later listener calls from acting on a host that cannot
            // receive them.
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.mChatWithId = this.getArguments().getParcelable("chat_with_id");
        }

        this.mMyId = GzbIMClient.getInstance().getCurrentUserJid();
        // Built after mChatWithId is read, because the presenter keeps its own copy of the
        // conversation id from this call.
        this.mPresenter = new FileListPresenter(this.getActivity(), this, this.mChatWithId);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gzb_fragment_filem_anager, container, false);
        this.mEmptyLayout = (RelativeLayout)this.getViewById(view, R.id.empty_layout);
        this.mEmptyTextView = (TextView)this.getViewById(view, R.id.empty_textView);
        this.mEmptyTextView.setText(R.string.empty_file);
        this.mRecyclerView = (RecyclerView)this.getViewById(view, R.id.list_file_manager);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.mRecyclerView.setHasFixedSize(true);
        // With no item animator, the single-item updates and removals from change events redraw at
        // once instead of running change animations.
        this.mRecyclerView.setItemAnimator((RecyclerView.ItemAnimator)null);
        this.mFileListAdapter = new FileManagerAdapter(this.mListener);
        // Starts the adapter on an empty list so it holds a list before the first load event
        // replaces it.
        this.mFileListAdapter.replaceItems(new LinkedList());
        this.mRecyclerView.setAdapter(this.mFileListAdapter);
        return view;
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
        if (this.mPresenter != null) {
            // Unregisters the fragment from EventBus, stops observing the content URIs and shuts
            // the worker executor down, so no further result events reach a detached fragment.
            this.mPresenter.onDestroy();
        }

    }

    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // Registers for events, starts observing and queues the full-list load, in that order, so
        // the list result cannot be posted before the fragment is subscribed.
        this.mPresenter.onCreate();
    }

    protected void initViews() {
    }

    public void onChooseChanged() {
        // RecyclerView raises an exception when notified during a layout pass, so a selection
        // change arriving then is skipped rather than refreshed.
        if (!this.mRecyclerView.isComputingLayout()) {
            this.mFileListAdapter.notifyDataSetChanged();
        }

    }

    public void notifyDataSetChanged() {
        if (this.mFileListAdapter != null) {
            this.mFileListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the participant label on a worker thread; it returns an empty string when the
     * fragment has no context or the message is null. Outgoing non-sync messages and all sync
     * messages get "to" plus the conversation's name, resolved as a public account, chat room or
     * user name by conversation type. Received non-sync messages get "from" plus the uploader's
     * name. For example, a sent, non-sync message in a CHATROOM conversation yields the to_who
     * string filled with the chat room's name.
     */
    private String getFileMessageContent(FileMessage message) {
        Context context = this.getContext();
        String content = "";
        if (context != null && message != null) {
            String uploaderId = "";
            if (message.getUploaderId() != null) {
                uploaderId = message.getUploaderId().getId();
            }

            // Only sent messages that are not sync copies take this branch; received and sync
            // messages fall to the per-type branches below.
            if (!message.getDirection().equals(BaseMessage.MessageDirection.RECEIVE) && !message.isSync()) {
                if (this.mChatWithId.getGzbConversationType() == GzbConversationType.PUBLIC) {
                    content = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(message.getChatWithId().getId()));
                } else if (this.mChatWithId.getGzbConversationType() == GzbConversationType.CHATROOM) {
                    content = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(message.getChatWithId()));
                } else {
                    content = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().contactModule().getUserName(message.getChatWithId().getId()));
                }
            } else if (this.mChatWithId.getGzbConversationType() == GzbConversationType.PUBLIC) {
                // In a public-account conversation a sync copy is still labelled with the
                // recipient account, while a received message names the uploader as a public
                // account.
                if (message.isSync()) {
                    content = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(message.getChatWithId().getId()));
                } else {
                    content = String.format(this.getResources().getString(R.string.from_who),
                            GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(uploaderId));
                }
            } else if (this.mChatWithId.getGzbConversationType() == GzbConversationType.CHATROOM) {
                if (message.isSync()) {
                    content = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(message.getChatWithId()));
                } else {
                    content = String.format(context.getResources().getString(R.string.from_who),
                            GzbIMClient.getInstance().contactModule().getUserName(uploaderId));
                }
            } else if (message.isSync()) {
                // For single chats a sync copy names the peer; a received message names the
                // uploader, or uses an empty id when the message carries no uploader.
                content = String.format(context.getResources().getString(R.string.to_who),
                        GzbIMClient.getInstance().contactModule().getUserName(message.getChatWithId().getId()));
            } else {
                content = String.format(context.getResources().getString(R.string.from_who),
                        GzbIMClient.getInstance().contactModule().getUserName(uploaderId));
            }
        }

        return content;
    }

    /**
     * Delivered on the main thread, so the adapter and views can be touched directly after the
     * background full-list load finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageListFinish(GzbFileManagerFragment.LoadMessageListFinishEvent event) {
        this.mFileListAdapter.replaceItems(event.result);
        this.refreshFileEmptyLayout(CollectionUtils.isEmpty(this.mFileListAdapter.getFileItems()));
        if (this.mListener != null) {
            // Reads the items back from the adapter after replacing them, so the listener gets the
            // messages in the same order as the visible list.
            List<FileListItem> items = this.mFileListAdapter.getFileItems();
            List<FileMessage> listItems = new ArrayList();
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                FileListItem fileItem = (FileListItem) iterator.next();
                listItems.add(fileItem.getMessage());
            }

            this.mListener.onFileMessageListChanged(listItems);
        }

    }

    /**
     * Applies one change: UPDATE and ADD carry a freshly loaded item, while DELETE carries only
     * the message id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageFinish(GzbFileManagerFragment.LoadMessageFinishEvent event) {
        if (event.method == QueryParamConstant.MethodType.UPDATE) {
            this.mFileListAdapter.updateItem(event.message);
        } else if (event.method == QueryParamConstant.MethodType.ADD) {
            this.mFileListAdapter.addItem(event.message);
        } else if (event.method == QueryParamConstant.MethodType.DELETE) {
            this.mFileListAdapter.removeItem(event.msgId);
            if (this.mListener != null) {
                // A deleted message is also reported as unchosen, so the host's selection does not
                // keep an id that is no longer listed.
                this.mListener.onChooseChanged(false, event.msgId);
            }
        }

        // Runs after every method, so adding the first file hides the empty view and deleting the
        // last one shows it.
        this.refreshFileEmptyLayout(CollectionUtils.isEmpty(this.mFileListAdapter.getFileItems()));
    }

    /**
     * Does nothing before onCreateView has bound the empty layout.
     */
    private void refreshFileEmptyLayout(boolean isEmpty) {
        if (this.mEmptyLayout != null) {
            this.mEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Carries one message change from the content observer to the main thread; message is filled
     * only by LoadFileMessageTask and stays unset for DELETE.
     */
    private class LoadMessageFinishEvent {
        @NonNull
        String msgId;
        @NonNull
        QueryParamConstant.MethodType method;
        @NonNull
        FileListItem message;

        private LoadMessageFinishEvent() {
        }
    }

    /**
     * Carries the complete, labelled file list of one conversation from the worker thread to the
     * main thread.
     */
    private class LoadMessageListFinishEvent {
        @NonNull
        List<FileListItem> result;
        @NonNull
        String participant;

        private LoadMessageListFinishEvent() {
        }
    }

    /**
     * Loads one file message by id for an ADD or UPDATE change, attaches it to the pending event
     * and posts it.
     */
    private class LoadFileMessageTask extends TaskRunnable {
        private GzbFileManagerFragment.LoadMessageFinishEvent mEvent;

        public LoadFileMessageTask(GzbFileManagerFragment.LoadMessageFinishEvent event) {
            this.mEvent = event;
        }

        protected void doRun() {
            FileMessage message = FileMessageHelper.getFileMessage(this.mEvent.msgId);
            this.mEvent.message = new FileListItem();
            this.mEvent.message.setMessage(message);
            // A message that cannot be loaded still yields an item, with an empty label from
            // getFileMessageContent.
            this.mEvent.message.setParticipantName(GzbFileManagerFragment.this.getFileMessageContent(message));
            EventBus.getDefault().post(this.mEvent);
        }
    }

    /**
     * Bridges database change notifications to worker tasks and owns the executor, the observer
     * and the current list task. Its lifecycle runs onCreate, then any number of onChange calls,
     * then onDestroy.
     */
    private class FileListPresenter implements ForceLoadContentObserver.IObserver {
        private static final String TAG = "FileListPresenter";
        private GzbFileManagerFragment.LoadFileMessageListTask mLoadMessageListTask;
        private Context mAppContext;
        private Fragment mFragment;
        private SerialExecutor mExecutor;
        private ForceLoadContentObserver mFileListObserver;
        private GzbId mChatWithId;

        public FileListPresenter(Context context, Fragment fragment, GzbId chatWithId) {
            this.mAppContext = context.getApplicationContext();
            this.mFragment = fragment;
            this.mChatWithId = chatWithId;
            this.mExecutor = SerialExecutor.newInstance("For FileListPresenter");
            // Two URIs are observed: the base message URI narrowed by the FILE type path segment,
            // and the file message table URI.
            List<Uri> observeUris = new ArrayList(7);
            Uri baseUri = BaseMessageTable.CONTENT_URI;
            Uri fileTypeUri = baseUri.buildUpon().appendPath(BaseMessage.MessageType.FILE.getName()).build();
            observeUris.add(fileTypeUri);
            observeUris.add(FileMessageTable.CONTENT_URI);
            // The observer is given the application context, and this presenter as the IObserver
            // whose onChange receives each notification.
            this.mFileListObserver = new ForceLoadContentObserver(this.mAppContext, this, observeUris);
        }

        protected void onCreate() {
            EventBus.getDefault().register(this.mFragment);
            this.mFileListObserver.registerObserver();
            // Any list task left running from a previous start is cancelled before a new one is
            // queued.
            this.getFileMessagesByParticipant();
        }

        public void onChange(boolean selfChange, Uri uri) {
            // Every notification must carry a "method" query parameter; "message_id", "from" and
            // "to" identify the changed message and its two ends.
            QueryParamConstant.MethodType method = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
            String msgId = uri.getQueryParameter("message_id");
            String from = uri.getQueryParameter("from");
            String to = uri.getQueryParameter("to");
            switch (method) {
                case ADD:
                    // only messages exchanged between the current user and this conversation
                    String chatwithJid = GzbJid.getJid(this.mChatWithId);
                    // An ADD is taken only when the sender and receiver pair match this
                    // conversation in either direction: me to the conversation, or the
                    // conversation to me. Both checks compare whole jids, so a missing "from" or
                    // "to" parameter is not guarded here.
                    if (from.equals(GzbFileManagerFragment.this.mMyId) && to.equals(chatwithJid) || from.equals(chatwithJid) && to.equals(GzbFileManagerFragment.this.mMyId)) {
                        // Only ids that pass the conversation check are loaded on the executor, so
                        // files from other chats never reach the adapter.
                        GzbFileManagerFragment.LoadMessageFinishEvent event = new GzbFileManagerFragment.LoadMessageFinishEvent();
                        event.method = method;
                        event.msgId = msgId;
                        this.getMessageByMsgId(event);
                    }
                    break;
                // Updates are not filtered by conversation; a message that is not in the adapter
                // is left to updateItem to handle.
                case UPDATE:
                    GzbFileManagerFragment.LoadMessageFinishEvent event = new GzbFileManagerFragment.LoadMessageFinishEvent();
                    event.method = method;
                    event.msgId = msgId;
                    this.getMessageByMsgId(event);
                    break;
                case DELETE:
                    event = new GzbFileManagerFragment.LoadMessageFinishEvent();
                    event.method = method;
                    event.msgId = msgId;
                    // A deletion needs no database read, since only the id is used, so the event
                    // is posted straight from the observer callback.
                    EventBus.getDefault().post(event);
            }

        }

        protected void onDestroy() {
            EventBus.getDefault().unregister(this.mFragment);
            this.mFileListObserver.unregisterObserver();
            // shutdownNow also interrupts or drops queued load tasks, so no further events are
            // posted after teardown.
            this.mExecutor.shutdownNow();
        }

        /**
         * Cancels the previous list load, if any, then queues a fresh one; only the newest task is
         * kept for later cancellation.
         */
        @MainThread
        @UiThread
        @WorkerThread
        void getFileMessagesByParticipant() {
            this.stopGetAllMessages();
            this.mLoadMessageListTask = GzbFileManagerFragment.this.new LoadFileMessageListTask(this.mChatWithId);
            this.mExecutor.execute(this.mLoadMessageListTask);
        }

        void stopGetAllMessages() {
            if (this.mLoadMessageListTask != null) {
                this.mLoadMessageListTask.cancel();
            }

        }

        /**
         * Runs the single-message load on the same executor as the full-list load.
         */
        private void getMessageByMsgId(GzbFileManagerFragment.LoadMessageFinishEvent event) {
            this.mExecutor.execute(GzbFileManagerFragment.this.new LoadFileMessageTask(event));
        }
    }

    /**
     * Reads every file message exchanged with one participant, labels each one and posts the whole
     * list in a single event.
     */
    private class LoadFileMessageListTask extends TaskRunnable {
        private static final String TAG = "LoadMessageListTask";
        private GzbId mChatWitId;

        public LoadFileMessageListTask(GzbId chatWithId) {
            this.mChatWitId = chatWithId;
        }

        protected void doRun() {
            GzbFileManagerFragment.LoadMessageListFinishEvent event = new GzbFileManagerFragment.LoadMessageListFinishEvent();
            // The participant field records the bare id of the conversation that the list belongs
            // to.
            event.participant = this.mChatWitId.getId();
            GzbId gzbId = this.mChatWitId;
            List<FileMessage> tmpList = FileMessageHelper.getFileMessagesByParticipant(gzbId.getId(),
                    gzbId.getGzbConversationType());
            // A null query result is treated as an empty list, so the fragment receives an empty
            // result and shows the empty layout.
            if (tmpList == null) {
                tmpList = new ArrayList();
            }

            event.result = new LinkedList();
            Iterator iterator = ((List)tmpList).iterator();

            while (iterator.hasNext()) {
                FileMessage fileMessage = (FileMessage) iterator.next();
                FileListItem fileItem = new FileListItem();
                fileItem.setMessage(fileMessage);
                // The label is worked out here on the worker thread, so name lookups for every
                // item stay off the main thread.
                fileItem.setParticipantName(GzbFileManagerFragment.this.getFileMessageContent(fileMessage));
                event.result.add(fileItem);
            }

            // Posted once after the whole list is built; the fragment's subscriber replaces all
            // adapter items with it on the main thread.
            EventBus.getDefault().post(event);
        }
    }
}
