/*
 * Shows one conversation's messages in a RecyclerView and keeps them in step with LoadMessageEvent
 * and SyncMessageEvent posts received on the main thread through EventBus. The flow runs from
 * newInstance arguments to onActivityCreated, then initViews and setListeners; initViews builds
 * the adapter and ChatPresenter and asks for the first load. onLoadMessageListFinish applies each
 * result to GzbChatAdapter and decides where to scroll. Scroll state is shared between the scroll
 * listener and the event handler through isBottomPos and firstItemIndex. The host activity must
 * implement ChatUIListener, and the listener setters only take effect if they are called before
 * onActivityCreated.
 */
package com.renlelia.gzb.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.constant.QueryParamConstant.MethodType;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.adapter.GzbChatAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.event.LoadMessageEvent;
import com.renlelia.gzb.event.LoadMessageEvent.LoadType;
import com.renlelia.gzb.presenter.ChatFetchPresenter;
import com.renlelia.gzb.presenter.ChatPresenter;
import com.renlelia.gzb.utils.linkify.JeLinkify;
import com.renlelia.gzb.view.GzbSwipeRefreshLayout;
import com.ralnebex.redpacketui.utils.RPRedPacketUtil;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbChatFragment extends BaseFragment {
    private static final String TAG = GzbChatFragment.class.getSimpleName();

    private View mView;
    private RecyclerView mMessageListView;
    private GzbChatAdapter mMessageListAdapter;
    private GzbSwipeRefreshLayout mSwipeRefreshLayout;
    private GzbConversationType mConversationType;
    private String mChatWithId;
    private String mMessageId;
    private ContentLoadingProgressBar mLoadingView;
    private LinearLayoutManager mLinearLayoutManager;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    /**
     * Refreshed only when scrolling comes to rest; firstItemIndex is later read by
     * getFirstVisibleMessage.
     */
    private int visibleItemCount, totalItemCount, firstItemIndex;
    /**
     * Starts true, so messages that arrive before the user has ever scrolled still pull the list
     * to the bottom.
     */
    private boolean isBottomPos = true;
    private GzbChatAdapter.MessageItemClickListener mItemClickListener;
    private GzbChatAdapter.MessageOperationListener mMessageOperationListener;
    private GzbChatAdapter.EachVoicePlayStateListener mEachVoicePlayStateListener;
    private ChatPresenter mPresenter;
    private TextView mRemindMsgText;
    /**
     * Set in onAttach from the host context, which must implement ChatUIListener.
     */
    private ChatUIListener mActionObject = null;
    private ChatFetchPresenter mSyncMessagePresenter;
    private ChatRoom mChatRoom;
    /**
     * Stops a second chat room fetch from starting while one is running; onSyncMessageEvent clears
     * it for this room whether or not the sync succeeded.
     */
    private boolean isSyncingMessage;

    /**
     * Creating a new chat Fragment
     *
     * @param chatWithId       Id of the contact/chatroom you are chat with
     * @param conversationType Conversation type, user or chatroom
     * @param messageId        messageId for skip action
     * @return New chat Fragment
     */
    public static GzbChatFragment newInstance(String chatWithId, GzbConversationType conversationType,
                                              String messageId) {
        // These bundle keys must match the ones read back in onActivityCreated.
        GzbChatFragment mFragment = new GzbChatFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("gzb_conversation_type", conversationType);
        mBundle.putString("chat_with_id", chatWithId);
        mBundle.putString("message_id", messageId);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because initViews looks up every child through it; the progress
        // bar is shown at once and hidden at the end of onLoadMessageListFinish.
        mView = mInflater.inflate(R.layout.gzb_fragment_chat, container, false);
        setupProgressLoading(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // newInstance always sets arguments, and initViews relies on mConversationType being
        // filled here, since it calls getValue on it.
        if (getArguments() != null) {
            mConversationType = (GzbConversationType) getArguments().getSerializable("gzb_conversation_type");
            mChatWithId = getArguments().getString("chat_with_id");
            mMessageId = getArguments().getString("message_id");
        }
        // initViews must run first because setListeners attaches to the swipe layout and the list
        // that initViews looks up.
        initViews();
        setListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Initializes Views
     */
    @Override
    protected void initViews() {
        mMessageListView = (RecyclerView) getViewById(mView, R.id.chat_messages_list);
        mSwipeRefreshLayout = (GzbSwipeRefreshLayout) getViewById(mView, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(1);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        mEmptyLayout = (RelativeLayout) getViewById(mView, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(mView, R.id.empty_textView);
        mEmptyTextView.setText(R.string.empty_list);
        mRemindMsgText = (TextView) getViewById(mView, R.id.remind_msg_text);

        // The adapter is built before the presenter exists, so it starts empty and any stored
        // remind banner shows before the first load result arrives.
        setupMsgList();
        refreshRemindView();

        mSyncMessagePresenter = new ChatFetchPresenter(getActivity(), mChatWithId, mConversationType.getValue());
        mSyncMessagePresenter.onActivityAttached(getActivity());

        mPresenter = new ChatPresenter(getActivity(), mChatWithId, mConversationType);
        mPresenter.attachFragment(this);
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The first request is a LOAD with method ADD; in onLoadMessageListFinish, ADD with no
        // message id scrolls to the bottom, and ADD with an id jumps to that message.
        LoadMessageEvent event = new LoadMessageEvent();
        event.setType(LoadType.LOAD);
        event.setMessageId(mMessageId);
        event.setMethod(MethodType.ADD.getName());
        mPresenter.loadMessages(event);

    }

    /**
     * The three listener fields are copied into the adapter here, so setting them on the fragment
     * later leaves this adapter unchanged.
     */
    private void setupMsgList() {
        mMessageListAdapter = new GzbChatAdapter(getActivity(), mChatWithId, mConversationType);
        mMessageListAdapter.setItemClickListener(mItemClickListener);
        mMessageListAdapter.setOperationListener(mMessageOperationListener);
        mMessageListAdapter.setVoicePlayStateListener(mEachVoicePlayStateListener);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mMessageListView.setLayoutManager(mLinearLayoutManager);
        mMessageListView.setHasFixedSize(true);
        // A null animator means item changes apply without animation.
        mMessageListView.setItemAnimator(null);
        // The list starts empty; results are merged or appended into it later.
        mMessageListAdapter.resetMessages(Collections.<BaseMessage>emptyList());
        mMessageListView.setAdapter(mMessageListAdapter);
        startListenLayoutChangeFor(mMessageListView);
    }

    /**
     * Starts listening to layout change of a view.
     */
    private void startListenLayoutChangeFor(final View view) {
        if (view == null) {
            return;
        }

        // The listener is stored in a view tag, so a second call finds it and adds nothing;
        // stopListenLayoutChangeFor reads the same tag to remove it.
        ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) view.getTag(R.id.global_layout_listener_id);

        if (listener == null) {
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private int mLastWidth = 0;
                private int mLastHeight = 0;

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    // The listener acts only on a real size change, such as the height dropping
                    // from 800 to 500 when an input panel opens. It then scrolls after a delay,
                    // except in multi-select mode or when the host's isJustFromMultiSelect(false)
                    // returns true.
                    if (mLastWidth != view.getWidth() || mLastHeight != view.getHeight()) {
                        mLastWidth = view.getWidth();
                        mLastHeight = view.getHeight();

                        if (getChatAdapter() != null && !getChatAdapter().isMultiSelectMode()) {
                            if (mActionObject != null && !mActionObject.isJustFromMultiSelect(false)) {
                                scrollToBottomItemWithDelay();
                            }
                        }
                    }
                }
            };

            // Keep the listener on the view so that it can be removed later
            if (view.getTag(R.id.global_layout_listener_id) == null) {
                view.setTag(R.id.global_layout_listener_id, listener);
            }

            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * The tag is left on the view; only the observer registration is removed.
     */
    private void stopListenLayoutChangeFor(View view) {
        if (view != null) {
            ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) view.getTag(R.id.global_layout_listener_id);

            if (listener != null) {
                // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
                // removeGlobalOnLayoutListener name.
                if (SdkVersion.isAtLeastApi16()) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                }
            }
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mSwipeRefreshLayout.setOnRefreshListener(new GzbSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh sends a LOAD with no method, so the handler merges older
                // messages instead of appending, and it does not scroll. With an empty list there
                // is nothing to page from, so the spinner is simply stopped.
                if (mMessageListAdapter.getItemCount() > 0) {
                    LoadMessageEvent event = new LoadMessageEvent();
                    event.setType(LoadType.LOAD);
                    mPresenter.loadMessages(event);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        });
        mMessageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list lets the host adjust its input menu; returning false keeps
                // the touch flowing to the list so scrolling still works.
                if (mActionObject != null) {
                    mActionObject.changeChatInputMenu();
                }
                return false;
            }
        });
        mMessageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // isBottomPos is true only when the last item is fully visible. For
                        // example, with 50 items a last completely visible position of 49 gives
                        // true and 48 gives false. With an empty list both sides are -1, so it is
                        // also true.
                        visibleItemCount = mLinearLayoutManager.getChildCount();
                        totalItemCount = mLinearLayoutManager.getItemCount();
                        firstItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        //Check if the last view is visible
                        isBottomPos = (lastVisibleItemPosition == totalItemCount - 1);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Setting up Views
     */
    private void setupProgressLoading(View view) {
        // Stays visible until the first LOAD, SYNC or other result reaches
        // onLoadMessageListFinish.
        mLoadingView = (ContentLoadingProgressBar) getViewById(view, R.id.progress_loading);
        mLoadingView.show();
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
    }

    @Override
    public void onAttach(Context context) {
        // The cast is checked before super.onAttach, so a host without ChatUIListener fails at
        // attach time rather than on first touch or layout.
        if (!(context instanceof ChatUIListener)) {
            throw new ClassCastException();
        } else {
            mActionObject = (ChatUIListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stored remind id is cleared only when the activity is finishing, so pausing for
        // another screen keeps the banner for later.
        if (getActivity().isFinishing()) {
            //退出界面时清空提醒消息id
            GzbIMClient.getInstance().chatMessageModule().saveRemindMessageId(mChatWithId, "");
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop receiving events, detach the presenter, then empty the adapter and
        // release its voice player before unhooking it from the list.
        super.onDestroy();
        RPRedPacketUtil.getInstance().detachView();
        EventBus.getDefault().unregister(this);
        if (null != mPresenter) {
            mPresenter.detachFragment(this);
            mPresenter = null;
        }

        if (null != mMessageListAdapter) {
            mMessageListAdapter.clearMessages();
            mMessageListAdapter.releaseVoicePlayer();
            mMessageListAdapter = null;
        }

        if (null != mMessageListView) {
            mMessageListView.setAdapter(null);
        }

        // JeLinkify keeps its listener statically, so it is cleared here to avoid holding this
        // screen.
        JeLinkify.setListener(null);
        JeLinkify.removeLongClickCallback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout listener is removed with the view hierarchy; otherwise it could keep
        // scrolling a detached list.
        stopListenLayoutChangeFor(mMessageListView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSyncMessageEvent(SyncMessageEvent event) {
        // Only events for this fragment's room count. mChatRoom is set only in the LOAD path for
        // chat rooms, so events before that are ignored. Because the subscription is sticky, an
        // event posted before registration is still delivered.
        if (mChatRoom != null && mChatRoom.getChatRoomId().equals(event.getGzbId())) {
            if (event.getStatus() == SyncMessageEvent.Status.SUCCESS) {
                mChatRoom.setMessageSynced(true);
                GzbIMClient.getInstance().chatRoomModule().setChatRoomSyncedMessage(mChatWithId, true);
            }
            isSyncingMessage = false;
        }
    }

    /**
     * Called on the main thread when a {@link LoadMessageEvent} is posted.
     *
     * @param event the posted LoadMessageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMessageListFinish(LoadMessageEvent event) {
        Logger.d(TAG, "\nonLoadMessageListFinish : " + event);
        // Every result ends the refresh spinner, and the loading bar is hidden after any branch.
        mSwipeRefreshLayout.setRefreshing(false);
        if (event.getType() == LoadType.LOAD) {
            List<BaseMessage> messages = event.messages;
            // An empty method marks a paging or refresh load, which is merged, and the merge count
            // drives the sync check. A set method, such as ADD from the first load or scrollToMsg,
            // appends the list instead.
            if (TextUtils.isEmpty(event.getMethod())) {
                int count = mMessageListAdapter.mergeMessages(messages, false);
                // If a chat room merge adds nothing, the room is looked up once and its history is
                // fetched from the server, but only when it is not yet synced and no fetch is
                // running.
                if (count == 0 && mConversationType == GzbConversationType.CHATROOM) { // 群聊未同步
                    if (mChatRoom == null) {
                        mChatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(new GzbId(mChatWithId, mConversationType));
                    }
                    if (mChatRoom != null && !mChatRoom.isMessageSynced() && !isSyncingMessage) {
                        isSyncingMessage = true;
                        mSyncMessagePresenter.startFetch();
                    }
                }
            } else {
                mMessageListAdapter.appendMessages(messages);
            }

            String messageId = event.getMessageId();
            // For ADD loads: with no target id, scroll to the bottom. With more than 1000
            // messages, scroll to the bottom and show the locate-failed toast. Otherwise, show the
            // deleted toast if the target id is absent and scroll to index 0.
            if (MethodType.ADD.getName().equals(event.getMethod())) {
                BaseMessage tmpMessage = BaseMessage.obtainTmpMessage();
                tmpMessage.setId(messageId);

                if (TextUtils.isEmpty(messageId)) {
                    scrollToBottomItemWithoutDelay(mMessageListAdapter.getItemCount());
                } else {
                    if (messages.size() > 1000) {
                        scrollToBottomItemWithoutDelay(mMessageListAdapter.getItemCount());
                        ToastUtils.showToast(getContext(), R.string.msg_loacate_fail, Toast.LENGTH_SHORT);
                    } else {
                        // contains uses BaseMessage.equals against a temporary message that
                        // carries only the target id.
                        if (!messages.contains(tmpMessage)) {
                            ToastUtils.showToast(getContext(), R.string.gzb_viewchat_delete, Toast.LENGTH_SHORT);
                        }
                        scrollToBottomItemWithoutDelay(0);
                    }
                }
            }
        } else if (event.getType() == LoadType.SYNC) {
            // SYNC merges new messages, refreshes the remind banner, and follows the new messages
            // only if the user was already at the bottom.
            List<BaseMessage> messages = event.messages;
            mMessageListAdapter.mergeMessages(messages, true);
            refreshRemindView();
            if (isBottomPos) {
                scrollToBottomItemWithDelay();
            }
        } else if (event.getType() == LoadType.UPDATE) {
            List<BaseMessage> messages = event.messages;
            mMessageListAdapter.updateMessages(messages);
        } else {
            // Any other type carries one message, and its method chooses between update, delete by
            // id, and add.
            BaseMessage message = event.message;
            if (event.getMethod().equals(MethodType.UPDATE.getName())) {
                mMessageListAdapter.updateMessage(message);
            } else if (event.getMethod().equals(MethodType.DELETE.getName())) {
                mMessageListAdapter.removeMessagesById(event.getMessageId());
            } else {
                mMessageListAdapter.addMessage(message);
                // A new message moves the list to the bottom if the user was there, or if the
                // message was sent from this side.
                if (isBottomPos
                        || message.getDirection() == BaseMessage.MessageDirection.SEND) {
                    scrollToBottomItemWithoutDelay(mMessageListAdapter.getItemCount());
                }

                // Only received chat room messages can set the remind banner; the overload checks
                // isRemindMe itself.
                if (message.getChatWithId().getGzbIdType() == GzbIdType.CHATROOM
                        && message.getDirection() == BaseMessage.MessageDirection.RECEIVE) {
                    refreshRemindView(message);
                }
            }
        }
        mLoadingView.hide();
    }

    private void refreshRemindView() {
        // The remind id is stored per conversation. It is shown only if the message still exists
        // and is unread, and setRemindMe(true) lets the overload accept it.
        String messageId = GzbIMClient.getInstance().chatMessageModule().getRemindMessageId(mChatWithId);
        if (!TextUtils.isEmpty(messageId)) {
            BaseMessage message = GzbIMClient.getInstance().chatMessageModule().getBaseMessage(messageId);
            if (message != null && message.isUnread()) {
                message.setRemindMe(true);
                refreshRemindView(message);
            }
        }
    }

    private void refreshRemindView(final BaseMessage message) {
        // Text messages show the sender's name and body, and notify messages show a fixed prefix.
        // Other types make the banner visible but leave its text as it was.
        if (message != null && message.isRemindMe()) {
            mRemindMsgText.setVisibility(View.VISIBLE);
            if (message instanceof TextMessage) {
                String senderName = GzbIMClient.getInstance().contactModule()
                        .getUserName(message.getSenderId().getId());
                mRemindMsgText.setText(senderName + ": " + ((TextMessage) message).getTextBody());
            } else if (message instanceof NotifyMessage) {
                mRemindMsgText.setText(getResources().getString(R.string.remind_notify) + ": "
                        + ((NotifyMessage) message).getTextBody());
            }

            // Tapping hides the banner and jumps to the message if it is already loaded; otherwise
            // a SYNC load is requested with that message id.
            mRemindMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemindMsgText.setVisibility(View.GONE);
                    int index = mMessageListAdapter.indexOfMessage(message);
                    if (index != -1) {
                        mMessageListView.scrollToPosition(index);
                    } else {
                        LoadMessageEvent event = new LoadMessageEvent();
                        event.setType(LoadType.SYNC);
                        event.setMessageId(message.getId());
                        mPresenter.loadMessages(event);
                    }
                }
            });
            //将已阅读的提醒消息id清空
            GzbIMClient.getInstance().chatMessageModule().saveRemindMessageId(mChatWithId, "");
        }
    }

    /**
     * Scrolls to bottom of the list with delay.
     */
    public void scrollToBottomItemWithDelay() {
        // The scroll waits 500 ms so the list can lay out first. When the fragment was opened on a
        // specific message (mMessageId set), it goes to the top instead of the bottom.
        if (mMessageListView == null || mMessageListAdapter == null) {
            return;
        }

        mMessageListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMessageListView != null && mMessageListView.getAdapter() != null) {
                    if (mMessageListView.getAdapter().getItemCount() > 0) {
                        if (TextUtils.isEmpty(mMessageId)) {
                            mMessageListView.scrollToPosition(mMessageListView.getAdapter().getItemCount() - 1);
                        } else {
                            mMessageListView.scrollToPosition(0);
                        }
                    } else {
                        mMessageListView.scrollToPosition(0);
                    }
                }
            }
        }, 500);
    }

    public void scrollToBottomItemWithoutDelay(int count) {
        if (mMessageListView != null) {
            // A count is turned into the last index, for example 10 gives 9; 0 or a negative count
            // gives 0.
            int index = count > 0 ? count - 1 : 0;
            mMessageListView.scrollToPosition(index);
        }
    }

    /**
     * 滑动到某条消息
     */
    public void scrollToMsg(BaseMessage message) {
        // If the message is already in the adapter, this only scrolls. Otherwise its id becomes
        // mMessageId, which also makes later delayed scrolls go to the top, and an ADD load is
        // requested so the handler can place it.
        if (mMessageListAdapter == null || message == null) {
            return;
        }
        int index = mMessageListAdapter.indexOfMessage(message);
        if (index != -1) {
            mMessageListView.scrollToPosition(index);
        } else {
            mMessageId = message.getId();
            LoadMessageEvent event = new LoadMessageEvent();
            event.setType(LoadType.LOAD);
            event.setMessageId(mMessageId);
            event.setMethod(MethodType.ADD.getName());
            mPresenter.loadMessages(event);
        }
    }

    /**
     * 返回消息总条数
     */
    public int getMessageCount() {
        // Returns 0 after onDestroy, when the adapter has been released.
        return mMessageListAdapter == null ? 0 : mMessageListAdapter.getItemCount();
    }

    /**
     * 返回列表最顶部可见的一条消息
     */
    public BaseMessage getFirstVisibleMessage() {
        // Uses the index saved at the last scroll stop. If that index is out of range, such as -1,
        // it falls back to the first message; with an empty or released adapter it returns null.
        BaseMessage message = null;
        if (mMessageListAdapter != null && mMessageListAdapter.getItemCount() > 0) {
            int size = mMessageListAdapter.getItemCount();
            if (firstItemIndex >= 0 && firstItemIndex < size) {
                message = mMessageListAdapter.getMessageAt(firstItemIndex);
            } else {
                message = mMessageListAdapter.getMessageAt(0);
            }
        }
        return message;
    }

    public GzbChatAdapter getChatAdapter() {
        return mMessageListAdapter;
    }

    /**
     * The listener setters only affect the adapter if they are called before setupMsgList runs in
     * onActivityCreated.
     */
    public void setMessageItemClickListener(GzbChatAdapter.MessageItemClickListener messageItemClickListener) {
        mItemClickListener = messageItemClickListener;
    }

    public void setMessageOperationListener(GzbChatAdapter.MessageOperationListener operationListener) {
        mMessageOperationListener = operationListener;
    }

    public void setEachVoicePlayStateListener(GzbChatAdapter.EachVoicePlayStateListener voicePlayStateListener) {
        mEachVoicePlayStateListener = voicePlayStateListener;
    }


    /**
     * The host activity must implement this interface. It receives a call on every list touch and
     * is asked about multi-select state when the list changes size.
     */
    public interface ChatUIListener {
        void changeChatInputMenu();

        boolean isJustFromMultiSelect(boolean justFromMultiSelect);
    }

}
