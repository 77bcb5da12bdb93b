/*
 * Shows the files the user has sent, loading them from the local message database 50 rows at a
 * time and keeping the list in step with database changes. onCreate builds a private presenter,
 * and the first time the fragment is shown that presenter registers the fragment on EventBus,
 * registers a content observer and queues the first page load on a serial executor. Background
 * tasks query FileMessageHelper and post events. The fragment's main-thread subscribers merge
 * those events into the adapter, toggle the empty view and report list or selection changes to the
 * host. onDetach tears the presenter down, undoing both registrations and shutting the executor
 * down.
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

/**
 * <h1>文件管理器我的发送界面</h1>
 */
public class FileSendManagerFragment extends BaseFragment implements IFileManagerInteractionListener {

    public static final String TAG = "FileSendManagerFragment";

    /**
     * Page size for each database query; also added to the adapter count to set the endless
     * scroller's next threshold.
     */
    private static final int LOAD_MORE_FILE_LIMIT_ROWS = 50;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the event handlers check it for null
     * before calling back.
     */
    private IFileManagerListener mListener;

    private FileMessageAdapter mFileListAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Created in onCreate but only started in onFirstUserVisible, so no query runs before the
     * fragment is first shown.
     */
    private FileListPresenter mPresenter;
    private Endless mEndless;

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    /**
     * User's id
     */
    private GzbId mMyId;

    public FileSendManagerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FileSendManagerFragment.
     */
    public static FileSendManagerFragment newInstance(GzbId myGzbId) {
        // Passes the id through the arguments so it survives fragment recreation; onCreate reads
        // it back under the same "my_id" key.
        FileSendManagerFragment fragment = new FileSendManagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("my_id", myGzbId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IFileManagerListener; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof IFileManagerListener) {
            mListener = (IFileManagerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMyId stays null; it is read later, when an ADD change is filtered by
        // sender.
        if (getArguments() != null) {
            mMyId = getArguments().getParcelable("my_id");
        }
        // The presenter keeps only this activity's application context, plus the fragment as its
        // EventBus subscriber.
        mPresenter = new FileListPresenter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gzb_fragment_filem_anager, container, false);

        mEmptyLayout = (RelativeLayout) getViewById(view, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(R.string.file_empty_tips);

        mRecyclerView = (RecyclerView) getViewById(view, R.id.list_file_manager);

        // Set the adapter
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        //close the default animator
        mRecyclerView.setItemAnimator(null);
        mFileListAdapter = new FileMessageAdapter(mListener);
        // Gives the adapter an empty list before any page arrives; each later page is appended
        // with addMessages.
        mFileListAdapter.clearMessages(new LinkedList<>());
        mRecyclerView.setAdapter(mFileListAdapter);

        View inflate = View.inflate(getContext(), R.layout.layout_load_more, null);
        mEndless = Endless.getInstance(mRecyclerView, inflate);
        mEndless.setLoadMoreListener(new Endless.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // The page number passed in is not used; the offset is the current item count.
                // With 50 items shown, the threshold moves to 100 and the query asks for 50 rows
                // starting at offset 50.
                mEndless.setPreviousTotal(mFileListAdapter.getItemCount()
                        + LOAD_MORE_FILE_LIMIT_ROWS);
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
        // Clearing the listener lets the event handlers skip host callbacks once the host is gone.
        mListener = null;
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    @Override
    protected void initViews() {
        //nothing to do
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // Starts the presenter only on first visibility, so a fragment that is created but never
        // shown does no database work.
        mPresenter.onCreate();
    }

    @Override
    public void onChooseChanged() {
        // RecyclerView rejects data-set notifications while it is computing a layout, so a choose
        // change that arrives during layout skips the refresh.
        if (!mRecyclerView.isComputingLayout()) {
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread for each finished page. It ends the scroller's loading state,
     * appends the page, shows the empty view while the whole list is still empty and hands the
     * full list to the host.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageListFinish(FileSendManagerFragment.LoadMessageListFinishEvent event) {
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
    public void onLoadMessageFinish(FileSendManagerFragment.LoadMessageFinishEvent event) {
        // UPDATE and ADD carry a message that was loaded by id in the background. DELETE carries
        // only the id, and the host is told that id is no longer chosen so its selection stays in
        // step with the list.
        if (event.method == QueryParamConstant.MethodType.UPDATE) {
            mFileListAdapter.updateMessage(event.message);
        } else if (event.method == QueryParamConstant.MethodType.ADD) {
            mFileListAdapter.addMessage(event.message);
        } else if (event.method == QueryParamConstant.MethodType.DELETE) {
            mFileListAdapter.removeMessageById(event.msgId);
            if (mListener != null){
                mListener.onChooseChanged(false, event.msgId);
            }
        }
        refreshFileEmptyLayout(CollectionUtils.isEmpty(mFileListAdapter.getMessages()));
    }

    /**
     * Owns the background work. An executor runs the page loads and the single-message loads, and
     * a content observer turns database change notifications into single-message events.
     */
    private class FileListPresenter implements ForceLoadContentObserver.IObserver {

        private static final String TAG = "FileListPresenter";

        private Fragment mFragment;
        private Context mAppContext;
        private SerialExecutor mExecutor;

        private ForceLoadContentObserver mFileListObserver;

        private LoadMessageListTask mLoadMessageListTask;

        public FileListPresenter(Context context, Fragment fragment) {
            mAppContext = context.getApplicationContext();
            mFragment = fragment;
            mExecutor = SerialExecutor.newInstance("For " + TAG);
            // Watches the file-type rows of the base message table and the file message table; a
            // change to either reaches onChange.
            List<Uri> notifyUris = new ArrayList<>(7);
            notifyUris.add(BaseMessageTable.CONTENT_URI
                    .buildUpon()
                    .appendPath(BaseMessage.MessageType.FILE.getName())
                    .build());
            notifyUris.add(FileMessageTable.CONTENT_URI);

            mFileListObserver = new ForceLoadContentObserver(mAppContext, this, notifyUris);
        }

        protected void onCreate() {
            // Registration must come before the first load so that the posted page event finds its
            // subscriber.
            EventBus.getDefault().register(mFragment);
            mFileListObserver.registerObserver();

            /**
             * 初始化进入
             */
            getFileMessagesList(0, LOAD_MORE_FILE_LIMIT_ROWS);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The change URI carries its details as query parameters: method, message_id,
            // message_direction and from.
            QueryParamConstant.MethodType method = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
            String msgId = uri.getQueryParameter("message_id");
            String msgDir = uri.getQueryParameter("message_direction");
            String fromJid =  uri.getQueryParameter("from");

            switch (method) {
                case UPDATE: {
                    LoadMessageFinishEvent event = new LoadMessageFinishEvent();
                    event.method = method;
                    event.msgId = msgId;
                    getMessageByMsgId(event);
                    break;
                }
                case ADD:
                    // Only rows sent by this user are added. The sender JID must match the JID
                    // built from mMyId and the direction must equal SEND, which matches the SEND
                    // filter of the list query.
                    if(fromJid.equals(GzbJid.obtain(mMyId).getJid()) &&
                            Integer.valueOf(msgDir) == BaseMessage.MessageDirection.SEND.getValue()) {
                        LoadMessageFinishEvent event = new LoadMessageFinishEvent();
                        event.method = method;
                        event.msgId = msgId;
                        getMessageByMsgId(event);
                    }
                    break;
                // The event is posted directly with only its id; no message is loaded for a
                // delete.
                case DELETE:{
                    LoadMessageFinishEvent event = new LoadMessageFinishEvent();
                    event.method = method;
                    event.msgId = msgId;

                    EventBus.getDefault().post(event);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Undoes both registrations made in onCreate and shuts the executor down.
         */
        protected void onDestroy() {
            EventBus.getDefault().unregister(mFragment);
            mFileListObserver.unregisterObserver();
            mExecutor.shutdownNow();
        }

        /**
         * 获取文件的接口
         *
         * @param limitOffset int
         * @param limitCount  int
         */
        @MainThread
        @UiThread
        @WorkerThread
        void getFileMessagesList(int limitOffset, int limitCount) {
            // Cancels any page task still held, so at most one page request is tracked at a time.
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
                FileSendManagerFragment.LoadMessageListFinishEvent event = new FileSendManagerFragment.LoadMessageListFinishEvent();
                // Queries one page of SEND-direction file messages. A null result becomes an empty
                // list, so subscribers can always append it.
                event.result = FileMessageHelper.getFileMessagesByDirection(BaseMessage.MessageDirection.SEND.getValue(), mLimitOffset, mLimitCount);
                if (event.result == null) {
                    event.result = new LinkedList<>();
                }
                EventBus.getDefault().post(event);
            }
        }

        private void getMessageByMsgId(FileSendManagerFragment.LoadMessageFinishEvent event) {
            mExecutor.execute(new LoadFileMessageTask(event));
        }

        /**
         * 根据msgId获取当前消息
         */
        private class LoadFileMessageTask extends TaskRunnable {

            private FileSendManagerFragment.LoadMessageFinishEvent mEvent;

            public LoadFileMessageTask(FileSendManagerFragment.LoadMessageFinishEvent event) {
                mEvent = event;
            }

            @Override
            protected void doRun() {
                // Fills the message into the event that onChange built, then posts that same
                // event, so the method and id set there travel with it.
                mEvent.message = FileMessageHelper.getFileMessage(mEvent.msgId);
                EventBus.getDefault().post(mEvent);
            }
        }
    }

    /**
     * File message list loaded event.
     */
    private class LoadMessageListFinishEvent {
        /**
         * Posted once per page load; result is never null because doRun replaces null with an
         * empty list.
         */
        @NonNull
        List<FileMessage> result;
    }

    /**
     * Built in onChange. message stays unset for DELETE events, which carry only method and msgId.
     */
    private class LoadMessageFinishEvent {
        @NonNull
        FileMessage message;
        @NonNull
        QueryParamConstant.MethodType method;
        @NonNull
        String msgId;
        BaseMessage.MessageDirection messageDirection;
    }

    /**
     * The parameter means show the empty view. The null check covers events that arrive before
     * onCreateView has run.
     */
    private void refreshFileEmptyLayout(boolean visibility) {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }
}
