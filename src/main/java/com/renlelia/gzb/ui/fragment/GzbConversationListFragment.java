package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ConversationListAdapter;
import com.renlelia.gzb.presenter.ConversationListPresenter;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.FriendApplyActivity;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.IntentUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The "message" tab of the main screen: every conversation (and the friend-application entry),
 * loaded and kept up to date by {@link ConversationListPresenter}. A tap opens the chat, a long
 * press offers pin/unpin and delete. The total unread count goes to the host.
 */
public class GzbConversationListFragment extends GzbBaseMainFragment implements ConversationListAdapter.OnPortalClickListener {

    public static final String TAG = "GzbConversationListFragment";

    private IOnFragmentInteractionListener mListener;
    private ConversationListPresenter mPresenter;
    private ConversationListAdapter mAdapter;
    private RecyclerView mListView;
    private RelativeLayout mEmptyLayout;

    public GzbConversationListFragment() {
    }

    public static GzbConversationListFragment newInstance(FragmentConfig fragmentConfig) {
        GzbConversationListFragment fragment = new GzbConversationListFragment();
        fragment.mFragmentConfig = fragmentConfig;
        Bundle args = new Bundle();
        args.putParcelable(ARG_FRAGMENT_CONFIG, fragmentConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onDetachFragment(this);
            mListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the first load; the full list is posted sticky.
        EventBus.getDefault().register(this);
        mPresenter = ConversationListPresenter.create(getActivity().getApplicationContext());
        mPresenter.attachView(this);
        mPresenter.reload();
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.detachView(this);
            mPresenter = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void initViews() {
        View view = getView();
        mListView = getViewById(view, R.id.conversation_list);
        mEmptyLayout = getViewById(view, R.id.empty_layout);
        TextView emptyText = getViewById(view, R.id.empty_textView);
        emptyText.setText(getString(R.string.no_conversation));
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mListView.setItemAnimator(null);
        mAdapter = new ConversationListAdapter(getContext());
        mAdapter.setOnPortalClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onFragmentSelected() {
        if (mListener != null) {
            mListener.onShowSearchBar(true);
        }
    }

    /**
     * Scrolls to the next conversation with unread messages, e.g. when the tab is tapped again.
     */
    public void scrollToNextUnread() {
        if (mAdapter == null || mListView == null) {
            return;
        }
        List<IPortal> portals = mAdapter.getPortals();
        int first = ((LinearLayoutManager) mListView.getLayoutManager()).findFirstVisibleItemPosition();
        for (int i = 1; i <= portals.size(); i++) {
            int index = (Math.max(first, 0) + i) % portals.size();
            Object source = portals.get(index).getContent() != null ? portals.get(index).getContent().getSource() : null;
            long unread = source instanceof Conversation ? ((Conversation) source).getUnreadMessageCount()
                    : source instanceof FriendApplyMessage ? ((FriendApplyMessage) source).getUnreadMessageCount() : 0;
            if (unread > 0) {
                ((LinearLayoutManager) mListView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
                return;
            }
        }
    }

    private void onListChanged() {
        mEmptyLayout.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (mListener != null && mPresenter != null) {
            mListener.onUnreadCountChanged(mPresenter.countUnread(new ArrayList<>(mAdapter.getPortals()).iterator()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ConversationListPresenter.PortalListEvent event) {
        Logger.d(TAG, "portal list " + event.portals.size());
        mAdapter.setPortals(event.portals);
        onListChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationListPresenter.AddPortalEvent event) {
        mAdapter.updatePortal(event.portal);
        onListChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationListPresenter.UpdatePortalEvent event) {
        mAdapter.updatePortal(event.portal);
        onListChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationListPresenter.DeletePortalEvent event) {
        mAdapter.removePortal(event.portal);
        onListChanged();
    }

    @Override
    public void onPortalClick(IPortal portal) {
        Object source = portal.getContent() != null ? portal.getContent().getSource() : null;
        if (source instanceof Conversation) {
            startActivity(IntentUtils.openChat(getActivity(), ChatActivity.class, (Conversation) source));
        } else if (source instanceof FriendApplyMessage) {
            startActivity(new Intent(getActivity(), FriendApplyActivity.class));
        }
    }

    @Override
    public boolean onPortalLongClick(IPortal portal) {
        Object source = portal.getContent() != null ? portal.getContent().getSource() : null;
        if (!(source instanceof Conversation) || getActivity() == null) {
            return false;
        }
        final Conversation conversation = (Conversation) source;
        final GzbRecyclerBottomSheetDialog dialog = new GzbRecyclerBottomSheetDialog(getActivity());
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> items = new ArrayList<>();
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                conversation.isTop() ? R.string.cancel_top_conversation : R.string.set_top, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        setTop(conversation, !conversation.isTop());
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.delete_conversation, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        deleteConversation(conversation);
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.red_e00000,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                    }
                }));
        dialog.setAdapter(new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<>(getActivity(), items));
        dialog.show();
        return true;
    }

    /**
     * Stored off the main thread; the list follows through the portal change events.
     */
    private void setTop(final Conversation conversation, final boolean top) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                conversation.setTop(top);
                GzbIMClient.getInstance().conversationModule().updateConversation(conversation);
            }
        });
    }

    private void deleteConversation(final Conversation conversation) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                GzbIMClient.getInstance().conversationModule().deleteConversation(conversation);
            }
        });
    }

    /**
     * Implemented by the main screen.
     */
    public interface IOnFragmentInteractionListener extends GzbBaseMainFragment.IOnFragmentInteractionListener {
        /**
         * Total unread messages over all conversations and friend applications.
         */
        void onUnreadCountChanged(int count);
    }
}
