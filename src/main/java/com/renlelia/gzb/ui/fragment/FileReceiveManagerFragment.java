/*
 * Shows received file messages in a list that grows in pages of 50 as the user scrolls. Database
 * reads run one at a time on a serial executor owned by the inner presenter. Each finished read is
 * posted through EventBus to subscriber methods that run on the main thread and update the
 * adapter. A content observer on the file message tables turns add, update and delete
 * notifications into single-message events. The presenter is built in onCreate and started on
 * first user visibility, which registers it, registers the observer and loads the first page; it
 * is stopped in onDetach.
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

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.FileMessageAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IFileManagerInteractionListener;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.view.recyclerview.Endless;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileReceiveManagerFragment extends BaseFragment implements IFileManagerInteractionListener{
    public static final String TAG = "FileReceiveManagerFragment";

    /**
     * Page size: each load asks for up to 50 rows, starting at the adapter's current item count.
     */
    private static final int LOAD_MORE_FILE_LIMIT_ROWS = 50;

    /**
     * Own id taken from the arguments; onChange compares each added message's recipient against
     * it.
     */
    private GzbId mMyId;

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private RecyclerView mRecyclerView;
    private Endless mEndless;

    private IFileManagerListener mListener;
    private FileMessageAdapter mFileListAdapter;
    private FileListPresenter mPresenter;

    public FileReceiveManagerFragment() {
    }

    /**
     * The id is stored under "my_id", which onCreate reads back, so it survives the fragment being
     * re-created from its arguments.
     */
    public static FileReceiveManagerFragment newInstance(GzbId myId) {
        FileReceiveManagerFragment fragment = new FileReceiveManagerFragment();

        Bundle args = new Bundle();
        args.putParcelable("my_id", myId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IFileManagerListener; the adapter and the load callbacks report
        // to it.
        if (!(context instanceof IFileManagerListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mListener = (IFileManagerListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMyId = getArguments().getParcelable("my_id");
        }
        // The presenter only builds its executor and observer here; nothing is registered or
        // loaded until onFirstUserVisible.
        mPresenter = new FileListPresenter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gzb_fragment_filem_anager, container, false);

        mEmptyLayout = getViewById(view, R.id.empty_layout);
        mEmptyTextView = getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(R.string.file_empty_tips);
        //初始化RecyclerView
        mRecyclerView = getViewById(view, R.id.list_file_manager);
        // 设置Layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // 设置Adapter
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(null);
        mFileListAdapter = new FileMessageAdapter(mListener);

        // Starts the adapter with an empty list until the first page arrives.
        mFileListAdapter.clearMessages(new LinkedList<FileMessage>());

        mRecyclerView.setAdapter(mFileListAdapter);

        // 上拉加载更多
        View loadMoreView = View.inflate(getContext(), R.layout.layout_load_more, null);
        mEndless = Endless.getInstance(mRecyclerView, loadMoreView);
        mEndless.setLoadMoreListener(new Endless.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                //这里多线程也要手动控制好
                mEndless.setPreviousTotal(LOAD_MORE_FILE_LIMIT_ROWS + mFileListAdapter.getItemCount());
                if (mPresenter != null) {
                    mPresenter.getFileMessagesList(mFileListAdapter.getItemCount(), LOAD_MORE_FILE_LIMIT_ROWS);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stopping the presenter unregisters the fragment from EventBus, unregisters the observer
        // and shuts down the executor, so later posts no longer reach this fragment's subscribers.
        if (null != mPresenter) {
            mPresenter.onDestroy();
        }
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // First visibility triggers registration and loads the first page at offset 0.
        mPresenter.onCreate();
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onChooseChanged() {
        // RecyclerView throws if its adapter is notified while it is computing a layout, so a
        // selection change arriving then is skipped rather than deferred.
        if (!mRecyclerView.isComputingLayout()) {
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageListFinish(LoadMessageListFinishEvent event) {
        if (mEndless != null) {
            mEndless.finishLoading();
        }

        mFileListAdapter.addMessages(event.result);

        refreshFileEmptyLayout(CollectionUtils.isEmpty(mFileListAdapter.getMessages()));

        if (mListener != null) {
            mListener.onFileMessageListChanged(mFileListAdapter.getMessages());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageFinish(LoadMessageFinishEvent event) {
        // UPDATE and ADD carry a message loaded by LoadFileMessageTask. DELETE carries only the id
        // and also tells the host the item is no longer chosen.
        if (event.method == QueryParamConstant.MethodType.UPDATE) {
            mFileListAdapter.updateMessage(event.message);
        } else if (event.method == QueryParamConstant.MethodType.ADD) {
            mFileListAdapter.addMessage(event.message);
        } else if (event.method == QueryParamConstant.MethodType.DELETE) {
            mFileListAdapter.removeMessageById(event.msgId);
            if (mListener != null) {
                mListener.onChooseChanged(false, event.msgId);
            }
        }

        // Rechecked after every change, so deleting the last message shows the empty view.
        refreshFileEmptyLayout(CollectionUtils.isEmpty(mFileListAdapter.getMessages()));
    }

    private void refreshFileEmptyLayout(boolean isVisible) {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private class FileListPresenter implements ForceLoadContentObserver.IObserver {

        private static final String TAG = "FileListPresenter";

        private ForceLoadContentObserver mFileListObserver;
        private Context mAppContext;
        private Fragment mFragment;
        private SerialExecutor mExecutor;

        private LoadMessageListTask mLoadMessageListTask;

        public FileListPresenter(Context context, Fragment fragment) {
            mAppContext = context.getApplicationContext();
            mFragment = fragment;
            mExecutor = SerialExecutor.newInstance("For FileListPresenter");
            List<Uri> observedUri = new ArrayList<>(7);

            // Watches the base message URI narrowed by the FILE type path segment, plus the file
            // message table; watching only starts when onCreate registers the observer.
            observedUri.add(BaseMessageTable.CONTENT_URI.buildUpon()
                    .appendPath(BaseMessage.MessageType.FILE.getName())
                    .build());
            observedUri.add(FileMessageTable.CONTENT_URI);
            mFileListObserver = new ForceLoadContentObserver(mAppContext, this, observedUri);
        }

        protected void onCreate() {
            EventBus.getDefault().register(mFragment);
            mFileListObserver.registerObserver();
            getFileMessagesList(0, LOAD_MORE_FILE_LIMIT_ROWS);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each notification is decoded from its query parameters: method, message_id,
            // message_direction and the recipient in "to".
            QueryParamConstant.MethodType method =
                    QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
            String messageId = uri.getQueryParameter("message_id");
            String direction = uri.getQueryParameter("message_direction");
            String chatJid = uri.getQueryParameter("to");
            switch (method) {
                case ADD:
                    // Only ADDs addressed to this user's jid with the RECEIVE direction are
                    // loaded, so sent files never enter the list. Such URIs must carry "to" and a
                    // numeric message_direction.
                    if (chatJid.equals(GzbJid.obtain(mMyId).getJid())
                            && Integer.valueOf(direction) == BaseMessage.MessageDirection.RECEIVE.getValue()) {
                        LoadMessageFinishEvent event = new LoadMessageFinishEvent();
                        event.method = method;
                        event.msgId = messageId;
                        getMessageByMsgId(event);
                    }
                    break;
                case UPDATE:
                    // Updates are not filtered by direction or recipient; the reloaded message
                    // goes to the adapter's updateMessage.
                    LoadMessageFinishEvent event = new LoadMessageFinishEvent();
                    event.method = method;
                    event.msgId = messageId;
                    getMessageByMsgId(event);
                    break;
                case DELETE:
                    // A deleted row is not read back; the event is posted straight from this
                    // callback with only the method and the id.
                    LoadMessageFinishEvent deleteEvent = new LoadMessageFinishEvent();
                    deleteEvent.method = method;
                    deleteEvent.msgId = messageId;
                    EventBus.getDefault().post(deleteEvent);
                    break;
                default:
                    break;
            }
        }

        protected void onDestroy() {
            EventBus.getDefault().unregister(mFragment);
            mFileListObserver.unregisterObserver();
            // shutdownNow drops any queued loads; the presenter is not restarted afterwards.
            mExecutor.shutdownNow();
        }

        @MainThread
        @UiThread
        @WorkerThread
        void getFileMessagesList(int limitOffset, int limitCount) {
            // Cancels the tracked list task before queuing a new one, so only the latest list
            // request is tracked; the serial executor runs requests in the order they were
            // submitted.
            stopGetFileMessagesList();
            mLoadMessageListTask = new LoadMessageListTask(limitOffset, limitCount);
            mExecutor.execute(mLoadMessageListTask);
        }

        void stopGetFileMessagesList() {
            if (mLoadMessageListTask != null) {
                mLoadMessageListTask.cancel();
                mLoadMessageListTask = null;
            }
        }

        private void getMessageByMsgId(LoadMessageFinishEvent event) {
            // Single-message loads are neither tracked nor cancelled. They share the serial
            // executor, so they run after any list load queued earlier.
            mExecutor.execute(new LoadFileMessageTask(event));
        }
    }

    private class LoadFileMessageTask extends TaskRunnable {

        private LoadMessageFinishEvent mEvent;

        public LoadFileMessageTask(LoadMessageFinishEvent event) {
            mEvent = event;
        }

        @Override
        protected void doRun() {
            // Runs on the executor, reads the message by id and posts the same event object, now
            // filled in.
            mEvent.message = FileMessageHelper.getFileMessage(mEvent.msgId);
            EventBus.getDefault().post(mEvent);
        }
    }

    private class LoadMessageListTask extends TaskRunnable {

        private static final String TAG = "LoadMessageListTask";

        private int mLimitOffset;
        private int mLimitCount;

        public LoadMessageListTask(int limitOffset, int limitCount) {
            mLimitOffset = limitOffset;
            mLimitCount = limitCount;
        }

        @Override
        protected void doRun() {
            LoadMessageListFinishEvent event = new LoadMessageListFinishEvent();
            // Queries received file messages only; e.g. offset 50 with count 50 returns the second
            // page.
            event.result = FileMessageHelper.getFileMessagesByDirection(
                    BaseMessage.MessageDirection.RECEIVE.getValue(), mLimitOffset, mLimitCount);
            // A null result becomes an empty list, so the main-thread subscriber always gets a
            // list to append and check.
            if (event.result == null) {
                event.result = new LinkedList<>();
            }
            EventBus.getDefault().post(event);
        }
    }

    /**
     * One change event: method and msgId come from the observer notification, and message is
     * filled in by LoadFileMessageTask for ADD and UPDATE.
     */
    private class LoadMessageFinishEvent {
        @NonNull
        FileMessage message;

        BaseMessage.MessageDirection messageDirection;

        @NonNull
        QueryParamConstant.MethodType method;

        @NonNull
        String msgId;
    }

    /**
     * One page of received file messages, produced by LoadMessageListTask.
     */
    private class LoadMessageListFinishEvent {
        @NonNull
        List<FileMessage> result;
    }
}
