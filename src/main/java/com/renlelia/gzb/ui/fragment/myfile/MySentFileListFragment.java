/*
 * Shows the files the user has sent in a lazily loaded tab, with the same structure as the
 * received-file fragment but querying with the SEND direction. onCreateView prepares the list,
 * spinner and empty message, then builds a private EventBus and a MyFileListPresenter that uses
 * it. The first visible moment loads 50 files, each pull loads 50 more from the current count,
 * pages are handled as FileMessagePage, and a FileEvent reloads the whole range, which
 * FileListLoaded applies as a replacement. Every change to the list or selection is reported as a
 * TopRightSignChangedEvent on the outer bus given to newInstance, to which the fragment subscribes
 * between onAttach and onDetach.
 */
package com.renlelia.gzb.ui.fragment.myfile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.utils.ThemeUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.adapter.myfile.MySendRecvFileListAdapter;
import com.renlelia.gzb.base.LazyLoadFragment;
import com.renlelia.gzb.presenter.file.MyFileListPresenter;
import com.renlelia.gzb.ui.activity.MySwipeRefreshFileActivity;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives row selection callbacks from MySendRecvFileListAdapter through IOnFileListChanged.
 */
public class MySentFileListFragment extends LazyLoadFragment implements MySendRecvFileListAdapter.IOnFileListChanged {
    public static final String TAG = "MySentFileListFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Assigned only in newInstance, never restored from arguments; when it is null, the checks
     * below skip outer registration and every selection post.
     */
    private EventBus mOutterScopeEventBus; //eventbus that out scope
    /**
     * Rebuilt in each onCreateView and given to the presenter, then unregistered in onDestroyView.
     */
    private EventBus mInnerScopeEventBus; //eventbus that inner scope
    private String mParam1;
    private String mParam2;

    private RecyclerView mFileListView;
    private MySendRecvFileListAdapter mFileListAdapter;
    private MyFileListPresenter mFileListPresenter;
    private ContentLoadingProgressBar mLoadingView;
    private RelativeLayout mEmptyLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public MySentFileListFragment() {

    }

    /**
     * The outer bus goes straight into a field; the two strings go into the arguments Bundle for
     * onCreate to read.
     */
    public static MySentFileListFragment newInstance(EventBus eventBus,
                                                     String param1, String param2) {
        MySentFileListFragment fragment = new MySentFileListFragment();
        fragment.mOutterScopeEventBus = eventBus;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without newInstance there are no arguments, and both strings stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_sent_file_list, container, false);
        // Views and adapter exist before registration, so handlers fired on the new bus have
        // something to update.
        setupProgressLoading(view);
        setupFileList(view);
        mInnerScopeEventBus = EventBus.builder().build();
        // Registering on both buses lets each @Subscribe handler below be called from either one.
        mInnerScopeEventBus.register(this);
        mFileListPresenter = MyFileListPresenter.create(view.getContext(), mInnerScopeEventBus);
        mFileListPresenter.attachView(this);
        return view;
    }

    private void setupProgressLoading(View view) {
        mLoadingView = ViewUtils.findView(view, R.id.progress_loading);
        final int accentColor = ThemeUtils.getAccentColor(view.getContext(),
                R.attr.colorAccent, R.color.green_009688);
        mLoadingView.setIndeterminateDrawable(new CircularProgressDrawable(accentColor,
                getResources().getDimension(R.dimen.circular_progress_border)));
    }

    private void setupFileList(View view) {
        mEmptyLayout = ViewUtils.findView(view, R.id.empty_layout);
        TextView emptyText = ViewUtils.findView(view, R.id.empty_textView);
        emptyText.setText(R.string.file_empty_tips);
        // Stays hidden until notifyFileListSizeChange finds zero files after a result, so no empty
        // message shows during the first load.
        mEmptyLayout.setVisibility(View.GONE);

        mSwipeRefreshLayout = ViewUtils.findView(view, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);

        final RecyclerView fileListView = ViewUtils.findView(view, R.id.list_file_manager);
        mFileListView = fileListView;
        mFileListView.setLayoutManager(new LinearLayoutManager(mFileListView.getContext()));
        // The RecyclerView's size is declared independent of how many rows it holds.
        mFileListView.setHasFixedSize(true);
        // Removing the item animator makes list replacement and prepending redraw without
        // animation.
        mFileListView.setItemAnimator(null);
        mFileListAdapter = new MySendRecvFileListAdapter(this);
        // An empty list here makes the first FileMessagePage count as the first page and scroll to
        // the bottom.
        mFileListAdapter.setFiles(new LinkedList<FileListItem>());
        mFileListView.setAdapter(mFileListAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The inner bus is dropped before the view goes away, so no handler runs against a dying
        // view; the presenter is detached after that.
        mInnerScopeEventBus.unregister(this);
        super.onDestroyView();
        if(null != mFileListPresenter) {
            mFileListPresenter.detachView(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The guard prevents a double registration, which EventBus refuses with an exception.
        // Registering runs sticky handlers immediately, possibly before onCreateView has created
        // the adapter and views, and the handlers' null checks leave those fields alone.
        if (null != mOutterScopeEventBus && !mOutterScopeEventBus.isRegistered(this)) {
            mOutterScopeEventBus.register(this);
        }
    }

    @Override
    public void onDetach() {
        // Unregisters only an outer bus that exists and holds this fragment.
        if (null != mOutterScopeEventBus && mOutterScopeEventBus.isRegistered(this)) {
            mOutterScopeEventBus.unregister(this);
        }
        super.onDetach();
    }

    /**
     * Shows the spinner and hides the list while the first 50 sent files load; without a
     * presenter, before onCreateView, nothing happens.
     */
    @Override
    protected void onFirstUserVisible() {
        if (null != mFileListPresenter) {
            if (null != mLoadingView) {
                mLoadingView.show();
            }
            if (null != mSwipeRefreshLayout) {
                mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
            }
            mFileListPresenter.loadMore(0, 50, BaseMessage.MessageDirection.SEND);
        }
    }

    /**
     * Pull-to-refresh works only while this tab is visible, because onUserInVisible clears the
     * listener. Posting the selection again keeps the top-right control in step with this tab.
     */
    @Override
    protected void onUserVisible() {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(null != mFileListPresenter && null != mFileListAdapter) {
                        // The offset equals the files already shown: 100 present means the next 50
                        // are requested from 100.
                        mFileListPresenter.loadMore(mFileListAdapter.getFileCount(), 50, BaseMessage.MessageDirection.SEND);
                    }
                }
            });
        }
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign();
    }

    @Override
    protected void onUserInVisible() {
        if(null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
    }

    /**
     * Clears the spinner and pull indicator, shows the list again and inserts the page's files
     * above those already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MyFileListPresenter.FileMessagePage fileMsgPage) {
        if (null != mLoadingView) {
            mLoadingView.hide();
        }

        // Captured before prepending, so only a page that lands in an empty list scrolls: 30 files
        // into an empty list give newItemCount 30 and a scroll to position 29, the bottom. Pages
        // arriving later are placed above with no scrollToPosition call.
        boolean isEmtpy = false;
        if (null != mFileListAdapter) {
            isEmtpy = mFileListAdapter.getItemCount() > 0 ? false : true;
        }
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        if (null != mFileListAdapter) {
            mFileListAdapter.prependFiles(fileMsgPage.getFiles());
            int newItemCount = (null == mFileListAdapter ? 0 : mFileListAdapter.getItemCount());
            if (null != mFileListView && isEmtpy && newItemCount > 0) {
                mFileListView.scrollToPosition(newItemCount - 1);
            }
        }
        notifyFileListSizeChange();
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign();
    }

    /**
     * Swaps in the event's files as the whole list, then updates the empty message and the
     * selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MyFileListPresenter.FileListLoaded fileListLoaded) {
        if (null != mLoadingView) {
            mLoadingView.hide();
        }
        if(null != mFileListAdapter) {
            mFileListAdapter.setFiles(fileListLoaded.getFiles());
        }
        notifyFileListSizeChange();
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign();
    }

    /**
     * 通知文件列表内容变化，更新显示无聊天文件记录
     */
    private void notifyFileListSizeChange() {
        // Uses the adapter's file count; no files means the empty message shows and the list area
        // is left to it.
        if(null != mEmptyLayout && null != mFileListAdapter) {
            mEmptyLayout.setVisibility(mFileListAdapter.getFileCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Requests from offset 0 as many files as are shown, plus the added ones for ADD: with 100
     * shown and 3 added, loadAll(0, 103, SEND); DELETE, UPDATE or any other method type request
     * 100 again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MyFileListPresenter.FileEvent fileEvent) {
        if( null != mFileListPresenter && null != mFileListAdapter) {
            int loadCount = mFileListAdapter.getFileCount();
            if(QueryParamConstant.MethodType.ADD.equals(fileEvent.getMethodType())) {
                //新增
                loadCount+=fileEvent.getFiles().size();
            } else if(QueryParamConstant.MethodType.DELETE.equals(fileEvent.getMethodType())) {
                //删除
            } else if(QueryParamConstant.MethodType.UPDATE.equals(fileEvent.getMethodType())) {
                //更新
            }
            mFileListPresenter.loadAll(0, loadCount, BaseMessage.MessageDirection.SEND);
        }
    }

    /**
     * 获取当前列表显示的消息数目
     */
    private final int getVisibleItemCount() {
        int visibleItemCount = 0;
        if (null != mFileListView) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mFileListView.getLayoutManager();
            if (null != linearLayoutManager) {
                int lastItemIndex = linearLayoutManager.findLastVisibleItemPosition();
                int firstItemIndex = linearLayoutManager.findFirstVisibleItemPosition();

                if(lastItemIndex > -1 && firstItemIndex > -1) {
                    visibleItemCount = lastItemIndex - firstItemIndex + 1;
                }
            }
        }
        return visibleItemCount;
    }

    /**
     * Hands the event's sent-file list to removeFiles, then reposts the selection, since removals
     * can change it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MySwipeRefreshFileActivity.UnSelectedSomeFileEvent unSelectedSomeFileEvent) {
        if(null != mFileListAdapter) {
            mFileListAdapter.removeFiles(unSelectedSomeFileEvent.getSelectedSentFileMsgs());
        }
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign();
    }

    /**
     * Rebinds all rows to the unchanged data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(refreshListViewEvent event) {
        if(null != mFileListAdapter) {
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports the tapped item as the current selection; an unselect reports null.
     */
    @Override
    public void onFileSelected(FileListItem item, List<FileListItem> selectedItems) {
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign(item);
    }

    @Override
    public void onFileUnSelected(FileListItem item, List<FileListItem> selectedItems) {
        //通知顶部右侧批量管理界面的显示变化
        notifyTopRightSign();
    }

    /**
     * 通知顶部右侧批量管理界面
     */
    private void notifyTopRightSign() {
        notifyTopRightSign(null);
    }

    /**
     * 通知顶部右侧批量管理界面
     *
     * @param selected 本次点击选择的文件（取消或选择），若没有设置为空
     */
    private void notifyTopRightSign(FileListItem selected) {
        // Skips posting without an outer bus; with no adapter an empty list is sent instead of a
        // null one.
        if (null != mOutterScopeEventBus) {
            if (null != mFileListAdapter) {
                mOutterScopeEventBus.post(TopRightSignChangedEvent.create(
                        mFileListAdapter.getSelectedFiles(), selected));
            } else {
                mOutterScopeEventBus.post(TopRightSignChangedEvent.create(
                        new LinkedList<FileListItem>(), selected));
            }
        }
    }

    /**
     * Holds the selected files and the item just picked, which is null for unselects, refreshes
     * and removals; the one-argument create leaves it null.
     */
    public static class TopRightSignChangedEvent {
        private List<FileListItem> mSelectedFileMsgs;
        private FileListItem mCurSelected;

        private TopRightSignChangedEvent() {
        }

        public static TopRightSignChangedEvent create(List<FileListItem> selectedFileMsgs) {
            TopRightSignChangedEvent event = new TopRightSignChangedEvent();
            event.mSelectedFileMsgs = selectedFileMsgs;
            return event;
        }

        public static TopRightSignChangedEvent create(List<FileListItem> selectedFileMsgs,
                                                      FileListItem curSelected) {
            TopRightSignChangedEvent event = new TopRightSignChangedEvent();
            event.mSelectedFileMsgs = selectedFileMsgs;
            event.mCurSelected = curSelected;
            return event;
        }

        public List<FileListItem> getSelectedFileMsgs() {
            return mSelectedFileMsgs;
        }

        public FileListItem getCurrentSelected() {
            return mCurSelected;
        }
    }

    /**
     * An empty marker type distinct from the received-file fragment's class of the same name, so
     * EventBus delivers a post of it only to sent-file fragments.
     */
    public static class refreshListViewEvent {
        public refreshListViewEvent() {
        }
    }
}
