/*
 * Hosts two file lists, received and sent, as fragments stacked in one container, with tab labels
 * switching which one is shown, and turns the combined selection into a toolbar counter and a
 * bottom bar for forwarding or deleting. Fragments and activity talk over a private EventBus built
 * in onCreate and passed to both fragments on creation: the fragments post
 * TopRightSignChangedEvent with their selections, and the activity answers with
 * UnSelectedSomeFileEvent and refreshListViewEvent. The static sGlobalSelectedFileMsgs list is
 * created in onCreate, pruned in the onEvent handlers, read by getMessageIdList for delete and
 * forward, and nulled when the activity finishes. Click listeners and bus registration are
 * attached in onResume and detached in onPause.
 */
package com.renlelia.gzb.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.fragment.myfile.MyRecvFileListFragment;
import com.renlelia.gzb.ui.fragment.myfile.MySentFileListFragment;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.GzbBottomView.BottomViewItem;
import com.renlelia.gzb.view.GzbCheckBoxDialog;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;
import com.renlelia.gzb.view.toolbar.GzbNavigationButton;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the bottom bar click callback, so onBottonViewClick receives taps on the forward and
 * delete items built in getManagerItems.
 */
public class MySwipeRefreshFileActivity extends BaseActivity implements GzbBottomView.onBottomViewClickListener {

    /**
     * Cap on selected files across both tabs together; the onEvent handlers compare the sum of
     * both lists against it, so 5 received plus 4 sent (9) exceeds it.
     */
    public static final int SELECTED_MAX_LIMIT = 8;

    private static final String TAG = "MySwipeRefreshFileActivity";

    /**
     * Request code for the member picker opened by the forward item; onActivityResult acts only on
     * results carrying this code.
     */
    private static final int REQUEST_PICK_MEMBER_FORWARD = 0x309;               //转发消息选择联系人


    /**
     * Toolbar area holding the selected-count text; tapping it posts an event carrying both
     * current selections, and it slides in or out as the count crosses zero.
     */
    private ViewGroup mFileSelectLayout;


    /**
     * Latest selection reported by the received-files fragment through its
     * TopRightSignChangedEvent; null until the first such event arrives.
     */
    private List<FileListItem> mSelectedRecvFileMsgs;

    /**
     * Latest selection reported by the sent-files fragment; null until that fragment has posted
     * its first TopRightSignChangedEvent.
     */
    private List<FileListItem> mSelectedSentFileMsgs;


    private MyRecvFileListFragment mMyRecvFileListFragment;

    private MySentFileListFragment mMySentFileListFragment;

    /**
     * Fragment currently shown; null only after switchFileListFragment(null) hides both lists when
     * the activity finishes.
     */
    private Fragment mCurFragment;


    private TextView mSelectedCountText;

    private GzbBottomView mFileManagerBottom;

    private GzbNavigationButton mSearchButton;

    private GzbExtToolBar mGzbToolBar;

    private TextView mTvRecvedFile;

    private TextView mTvSentFile;


    /**
     * Event bus private to this screen rather than the default bus; it must exist before
     * setupFragments hands it to the fragments.
     */
    private EventBus mScopeEventBus;


    /**
     * Launches with an explicit intent and no extras, since onCreate reads nothing from the
     * intent.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, MySwipeRefreshFileActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initToolBar() {
        // Back navigation routes through onBackPressed, so it follows the same path as the system
        // back key.
        mGzbToolBar = (GzbExtToolBar) ViewUtils.findView(this, R.id.toolbar);
        mGzbToolBar.setTitle(R.string.my_files);
        mGzbToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The choose layout and the search button are both inflated into the toolbar's right side;
        // the choose layout stays hidden until a selection exists.
        View toolbarRightView = mGzbToolBar.inflateRightView(R.layout.layout_title_file_choose);
        mFileSelectLayout = (ViewGroup) ViewUtils.findView(toolbarRightView, R.id.file_choose_layout);
        mSelectedCountText = (TextView) ViewUtils.findView(toolbarRightView, R.id.txt_choose_count);

        //初始隐藏
        mFileSelectLayout.setVisibility(View.GONE);

        mSearchButton = (GzbNavigationButton) mGzbToolBar.inflateRightView(R.layout.layout_search_btn);
    }

    @Override
    protected void initViews() {

        mTvRecvedFile = (TextView) ViewUtils.findView(this, R.id.tab_recv_file);
        mTvSentFile = (TextView) ViewUtils.findView(this, R.id.tab_send_file);

        mFileManagerBottom = (GzbBottomView) ViewUtils.findView(this, R.id.file_manager_bottom);
        mFileManagerBottom = (GzbBottomView) getViewById(R.id.file_manager_bottom);

        // The enable calls below address the items by the ids set in getManagerItems, so they run
        // after setBottomItems.
        mFileManagerBottom.setBottomItems(getManagerItems());

        setDeleteBtnEnable(true);

        //开启在线预览时禁用转发按钮
        setForwardBtnEnable(!SharePreHelper.isOnlinePreviewEnabled(this));

        //初始隐藏
        mFileManagerBottom.setVisibility(View.GONE);

        mFileManagerBottom.setOnBottomViewClickListener(this);

        // Needs mScopeEventBus, which onCreate builds before calling initViews.
        setupFragments();
    }

    /**
     * Both items start gray with their normal drawables; setForwardBtnEnable and
     * setDeleteBtnEnable then decide the final colors.
     */
    private List<GzbBottomView.BottomViewItem> getManagerItems() {
        List<GzbBottomView.BottomViewItem> items = new ArrayList<GzbBottomView.BottomViewItem>();

        BottomViewItem item_forward = new BottomViewItem(R.id.file_manager_txt_file_forward, R.string.forward, R.color.gray_c4c4c4, R.drawable.btn_resend_n);
        items.add(item_forward);

        BottomViewItem item_delete = new BottomViewItem(R.id.file_manager_txt_file_delete, R.string.delete, R.color.gray_c4c4c4, R.drawable.btn_del_n);
        items.add(item_delete);
        return items;
    }

    /**
     * Enabled forward shows blue text with the _n drawable, disabled shows gray with the _d
     * drawable.
     */
    public void setForwardBtnEnable(boolean enable) {
        mFileManagerBottom.setItemEnabled(R.id.file_manager_txt_file_forward, enable);
        mFileManagerBottom.setItemTextColor(R.id.file_manager_txt_file_forward, enable ? R.color.blue_0074ff : R.color.gray_c4c4c4);
        if (enable) {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_n);
        } else {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_d);
        }
    }

    /**
     * Enabled delete shows red text with the _n drawable, disabled shows gray with the _d
     * drawable.
     */
    public void setDeleteBtnEnable(boolean enable) {
        mFileManagerBottom.setItemEnabled(R.id.file_manager_txt_file_delete, enable);
        mFileManagerBottom.setItemTextColor(R.id.file_manager_txt_file_delete, enable ? R.color.red_ff0000 : R.color.gray_c4c4c4);
        if (enable) {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_n);
        } else {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_d);
        }
    }


    /**
     * Adds both fragments once to the same container and hides the sent list, so later tab
     * switches only show and hide them and never add them again; empty strings fill the two extra
     * newInstance arguments.
     */
    private void setupFragments() {
        mMyRecvFileListFragment = MyRecvFileListFragment.newInstance(mScopeEventBus, "", "");
        mMySentFileListFragment = MySentFileListFragment.newInstance(mScopeEventBus, "", "");
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_container, mMyRecvFileListFragment)
                .add(R.id.content_container, mMySentFileListFragment)
                .show(mMyRecvFileListFragment)
                .hide(mMySentFileListFragment)
                .commitAllowingStateLoss();
        // 默认切换到显示 收到的文件页面
        mCurFragment = mMyRecvFileListFragment;
        // setUserVisibleHint is set by hand because show and hide do not change it, keeping the
        // hint in step with which list is on screen.
        mCurFragment.setUserVisibleHint(true);

        mMySentFileListFragment.setUserVisibleHint(false);
    }


    /**
     * Three cases: a different target hides the current list and shows the target; the same target
     * changes nothing; null with a current fragment hides both lists and clears mCurFragment. In
     * every case the tab colors are redrawn, so onResume can call it with the current fragment
     * just to refresh the tabs.
     */
    private void switchFileListFragment(Fragment targetFragment) {
        if (targetFragment != null) {
            if (!targetFragment.equals(mCurFragment)) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (mCurFragment != null) {
                    transaction.hide(mCurFragment);
                    mCurFragment.setUserVisibleHint(false);
                }
                transaction.show(targetFragment).commitAllowingStateLoss();

                mCurFragment = targetFragment;
                mCurFragment.setUserVisibleHint(true);
            }
        } else if (mCurFragment != null) {
            // Hides both lists by name rather than just mCurFragment, so neither stays visible
            // whichever was shown.
            getSupportFragmentManager().beginTransaction()
                    .hide(mMyRecvFileListFragment)
                    .hide(mMySentFileListFragment)
                    .commitAllowingStateLoss();

            // targetFragment is null in this branch, so this clears the current fragment.
            mCurFragment = targetFragment;
            mMyRecvFileListFragment.setUserVisibleHint(false);
            mMySentFileListFragment.setUserVisibleHint(false);
        }

        onRefreshTabBar(mCurFragment);
    }

    /**
     * Highlights the tab matching the given fragment and grays the other; null or any other
     * fragment grays both, as after the activity finishes.
     */
    private void onRefreshTabBar(Fragment f) {
        if (mMyRecvFileListFragment.equals(f)) {
            mTvRecvedFile.setTextColor(getResources().getColor(R.color.red_ffa00000));
            mTvSentFile.setTextColor(getResources().getColor(R.color.gray_333333));
        } else if (mMySentFileListFragment.equals(f)) {
            mTvSentFile.setTextColor(getResources().getColor(R.color.red_ffa00000));
            mTvRecvedFile.setTextColor(getResources().getColor(R.color.gray_333333));
        } else {
            mTvSentFile.setTextColor(getResources().getColor(R.color.gray_333333));
            mTvRecvedFile.setTextColor(getResources().getColor(R.color.gray_333333));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bus and the static selection list are created before initToolBar and initViews,
        // because setupFragments passes the bus on and the handlers prune the list.
        setContentView(R.layout.activity_my_swipe_refresh_file);
        mScopeEventBus = EventBus.builder().build();
        // Each new instance replaces the static list with an empty one, dropping selections left
        // by an earlier instance.
        sGlobalSelectedFileMsgs = new LinkedList<>();
        initToolBar();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if a subscriber registers twice, so the check guards the register call
        // on every resume.
        if (!mScopeEventBus.isRegistered(this)) {
            mScopeEventBus.register(this);
        }

        // Posts both current selections in an UnSelectedSomeFileEvent, the same event the limit
        // check and the delete flow use to drop selections; either list can still be null if its
        // tab has not reported.
        mFileSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScopeEventBus.post(UnSelectedSomeFileEvent.create(mSelectedRecvFileMsgs, mSelectedSentFileMsgs));
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSearchActivity.startActivity(MySwipeRefreshFileActivity.this, GlobalSearchActivity.TAG_SEARCH_FILE);
            }
        });

        mTvRecvedFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFileListFragment(mMyRecvFileListFragment);
            }
        });

        mTvSentFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFileListFragment(mMySentFileListFragment);
            }
        });

        // With the current fragment as target no transaction is made; only the tab colors are
        // redrawn to match.
        switchFileListFragment(mCurFragment);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops selection events from reaching the handlers
        // while the screen is paused.
        if (mScopeEventBus.isRegistered(this)) {
            mScopeEventBus.unregister(this);
        }
        super.onPause();

        // Listeners are removed here and reattached in onResume, so no click reaches a paused
        // activity.
        mFileSelectLayout.setOnClickListener(null);
        mSearchButton.setOnClickListener(null);
        mTvRecvedFile.setOnClickListener(null);
        mTvSentFile.setOnClickListener(null);

        // Only when finishing are both lists hidden and the static selection nulled, so a plain
        // pause keeps the selection for the next resume.
        if (isFinishing()) {
            switchFileListFragment(null);
            sGlobalSelectedFileMsgs = null;
        }
    }

    /**
     * Handles a selection change from the received list: stores it, sums both lists, prunes the
     * static list, animates the count and bottom bar, enforces the limit, then asks both lists to
     * redraw. With sticky = true, a sticky event posted before registration is delivered when
     * onResume registers.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(MyRecvFileListFragment.TopRightSignChangedEvent event) {
        Logger.w(TAG, "MyRecvFileListFragment.TopRightSignChangedEvent.getSelectedFileMsgs() = " + event.getSelectedFileMsgs());
        mSelectedRecvFileMsgs = event.getSelectedFileMsgs();
        // Example: 3 received and 2 sent give 5; a null or empty list adds nothing.
        int totalSelectedCount = 0;
        if (null != mSelectedRecvFileMsgs && !mSelectedRecvFileMsgs.isEmpty()) {
            totalSelectedCount += mSelectedRecvFileMsgs.size();
        }
        if (null != mSelectedSentFileMsgs && !mSelectedSentFileMsgs.isEmpty()) {
            totalSelectedCount += mSelectedSentFileMsgs.size();
        }

        //同步全局选中列表，移除已取消选择的文件
        if (null != mSelectedRecvFileMsgs) {
            List<FileListItem> sendMsgIds = new ArrayList<FileListItem>(mSelectedRecvFileMsgs);
            if (null != mSelectedSentFileMsgs) {
                sendMsgIds.addAll(mSelectedSentFileMsgs);
            }
            if (null != sGlobalSelectedFileMsgs) {
                List<FileListItem> copyList = new ArrayList<FileListItem>(sGlobalSelectedFileMsgs);
                for (FileListItem item : copyList) {
                    if (!sendMsgIds.contains(item)) {
                        sGlobalSelectedFileMsgs.remove(item);
                    }
                }
            }
        }
        doFileChooseLayoutAnimator(totalSelectedCount);
        doFileOperatorLayoutAnimator(totalSelectedCount);

        // Example: 6 received plus 3 sent is 9, above 8, so the item just selected is posted back
        // for unselecting in the received slot with an empty sent list, and a toast names the
        // limit; nothing is undone when the event carries no current item.
        if (totalSelectedCount > SELECTED_MAX_LIMIT) {
            if (null != event.getCurrentSelected()) {
                mScopeEventBus.post(UnSelectedSomeFileEvent.create(Collections.singletonList(event.getCurrentSelected()), new LinkedList<FileListItem>()));
                showLimitToast();
            }
        }

        // Both lists are told to redraw, whichever tab reported the change.
        mScopeEventBus.post(new MyRecvFileListFragment.refreshListViewEvent());
        mScopeEventBus.post(new MySentFileListFragment.refreshListViewEvent());
    }

    /**
     * fragment通过该event将选中文件列表传递给我
     *
     * @param event
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(MySentFileListFragment.TopRightSignChangedEvent event) {
        // Mirror of the received-list handler with roles swapped: the sent selection is stored,
        // pruning runs only when it is non-null, and an over-limit item is posted back in the sent
        // slot with an empty received list.
        Logger.w(TAG, "MySentFileListFragment.TopRightSignChangedEvent.getSelectedFileMsgs() = " + event.getSelectedFileMsgs());
        mSelectedSentFileMsgs = event.getSelectedFileMsgs();
        int totalSelectedCount = 0;
        if (null != mSelectedSentFileMsgs && !mSelectedSentFileMsgs.isEmpty()) {
            totalSelectedCount += mSelectedSentFileMsgs.size();
        }
        if (null != mSelectedRecvFileMsgs && !mSelectedRecvFileMsgs.isEmpty()) {
            totalSelectedCount += mSelectedRecvFileMsgs.size();
        }

        //同步全局选中列表，移除已取消选择的文件
        if (null != mSelectedSentFileMsgs) {
            List<FileListItem> sendMsgIds = new ArrayList<FileListItem>(mSelectedSentFileMsgs);
            if (null != mSelectedRecvFileMsgs) {
                sendMsgIds.addAll(mSelectedRecvFileMsgs);
            }
            if (null != sGlobalSelectedFileMsgs) {
                List<FileListItem> copyList = new ArrayList<FileListItem>(sGlobalSelectedFileMsgs);
                for (FileListItem item : copyList) {
                    if (!sendMsgIds.contains(item)) {
                        sGlobalSelectedFileMsgs.remove(item);
                    }
                }
            }
        }

        doFileChooseLayoutAnimator(totalSelectedCount);
        doFileOperatorLayoutAnimator(totalSelectedCount);

        if (totalSelectedCount > SELECTED_MAX_LIMIT) {
            if (null != event.getCurrentSelected()) {
                //最后一条不会显示为选择
                mScopeEventBus.post(UnSelectedSomeFileEvent.create(new LinkedList<FileListItem>(), Collections.singletonList(event.getCurrentSelected())));
                showLimitToast();
            }
        }

        // Redraw order is sent first here and received first in the other handler; both lists get
        // the event either way.
        mScopeEventBus.post(new MySentFileListFragment.refreshListViewEvent());
        mScopeEventBus.post(new MyRecvFileListFragment.refreshListViewEvent());
    }

    private void showLimitToast() {
        // Fills the max placeholder in the limit string with SELECTED_MAX_LIMIT, so the message
        // shows 8.
        ToastUtils.showToastText(this, Strings.format(getString(R.string.my_files_selected_max_limit)).with("max", String.valueOf(SELECTED_MAX_LIMIT)).build(), Toast.LENGTH_SHORT);
    }


    /**
     * 动画显示或者隐藏已选文件数布局
     *
     * @param messageSelectedCount
     */
    private void doFileChooseLayoutAnimator(int messageSelectedCount) {
        // The count text is updated before the early return, so it stays current even when no
        // animation runs.
        mSelectedCountText.setText(String.valueOf(messageSelectedCount));
        final View view = mFileSelectLayout;
        final boolean isVisible = messageSelectedCount > 0;
        // Returns when the layout already matches the target state, hidden with zero selected or
        // visible with some selected; only crossing between zero and nonzero animates.
        if ((view.getVisibility() == View.GONE && !isVisible) || (view.getVisibility() == View.VISIBLE && isVisible)) {
            return;
        }
        ObjectAnimator animator;
        if (isVisible) {
            // Showing slides up from 500 pixels below to its place over 500 ms; hiding slides the
            // same distance the other way.
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 500.0f, 0.0f);
        } else {
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0.0f, 500.0f);
        }
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Visibility turns VISIBLE at the start of a show and GONE at the end of a hide,
                // so the view is on screen for the whole slide.
                if (isVisible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isVisible) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    /**
     * Same gating as the count layout, but the bottom bar fades through alpha instead of sliding;
     * a count going from 0 to 1 fades it from alpha 0 to 1 over 500 ms.
     */
    private void doFileOperatorLayoutAnimator(int messageSelectedCount) {
        final View view = mFileManagerBottom;
        final boolean isVisible = messageSelectedCount > 0;
        if ((view.getVisibility() == View.GONE && !isVisible) || (view.getVisibility() == View.VISIBLE && isVisible)) {
            return;
        }
        ObjectAnimator animator;
        if (isVisible) {
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        }
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (isVisible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isVisible) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    @Override
    public void onBottonViewClick(BottomViewItem item, int id, View v) {
        // The ids come from the static selection list, so both tabs' selections are acted on
        // together.
        final List<String> fileMsgIds = getMessageIdList();

        switch (id) {
            case R.id.file_manager_txt_file_delete:

                // The dialog message shows the number of ids, and its checkbox value, passed as
                // isCheck, decides whether the local file is also removed from storage.
                GzbCheckBoxDialog.create(this,
                        getResources().getString(R.string.tip),
                        String.format(getResources().getString(R.string.delete_file_confirm), String.valueOf(fileMsgIds.size())),
                        getString(R.string.delete_local_file)).setCallback(new GzbCheckBoxDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog, final boolean isCheck) {
                        dialog.dismiss();

                        if (fileMsgIds != null && !fileMsgIds.isEmpty()) {

                            final Iterator<String> it = fileMsgIds.iterator();

                            while (it.hasNext()) {
                                final String msgId = it.next();
                                // The path is read before deleteMessage runs, so the success
                                // callback can still remove the file afterwards.
                                final String filePath = FileMessageHelper.getFilePath(msgId);

                                // Each deletion is asynchronous; on success the id is removed
                                // through the shared iterator and, if the box was checked, the
                                // file at the saved path is deleted; errors are ignored.
                                GzbIMClient.getInstance().chatMessageModule().deleteMessage(msgId, BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {

                                    @Override
                                    public void onSuccess(Void v) {
                                        it.remove();
                                        if (isCheck) {
                                            Logger.d(TAG, "deleteSDFile: " + FileManageUtils.deleteSDFile(filePath) + " filePath " + filePath);
                                        }
                                    }

                                    @Override
                                    public void onError(GzbErrorCode errorCode) {
                                    }
                                });

                            }
                        }

                        // Posted right after the deletions are started, without waiting for their
                        // callbacks, carrying both current selections to clear them.
                        mScopeEventBus.post(UnSelectedSomeFileEvent.create(mSelectedRecvFileMsgs, mSelectedSentFileMsgs));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

                break;
            case R.id.file_manager_txt_file_forward:
                // 转发消息到某个联系人或者群组
                if (fileMsgIds != null && !fileMsgIds.isEmpty()) {
                    // The shared pick list is cleared first, so getPickedList in onActivityResult
                    // starts from no earlier picks.
                    GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                    // A copy of the ids goes into the picker intent; onActivityResult reads ids
                    // back from the result bundle rather than from the current selection.
                    Intent intent = PickMemberUtils.openPickMemberForwardMsg(this, getString(R.string.forward_pick_title), new ArrayList<String>(fileMsgIds));
                    startActivityForResult(intent, REQUEST_PICK_MEMBER_FORWARD);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 转发消息
            case REQUEST_PICK_MEMBER_FORWARD:
                // Acts only on a confirmed pick with data; each picked contact or group gets the
                // whole set of ids with a label giving the file count. Example: 3 ids and 2 picked
                // entries call forwardMessages twice, each labelled with 3.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle resultBundle = data.getBundleExtra("extra_data");
                    if (resultBundle != null) {
                        List<String> fileMsgIds = resultBundle.getStringArrayList("message_id_list");
                        List<BasePickEntity> pickedEntities = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
                        for (BasePickEntity pickedEntity : pickedEntities) {
                            ForwardMessageUtils.forwardMessages(pickedEntity, this, String.format(getString(R.string.forward_file_count), String.valueOf(fileMsgIds.size())), fileMsgIds);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps each entry of the static selection to its message id in list order; a null or empty
     * static list yields an empty list, so callers always get a non-null list.
     */
    private final List<String> getMessageIdList() {
        List<String> messageIdList = new LinkedList<>();
        // 收集所有选中文件的消息id
        if (null != sGlobalSelectedFileMsgs && !sGlobalSelectedFileMsgs.isEmpty()) {
            for (FileListItem item : sGlobalSelectedFileMsgs) {
                messageIdList.add(item.getMessage().getId());
            }
        }
        return messageIdList;
    }

    /**
     * Combined selection shared across both tabs and reachable without an activity reference; this
     * class only reads, prunes and resets it, and it is null once the activity has finished.
     */
    public static List<FileListItem> sGlobalSelectedFileMsgs;

    /**
     * Carries items to unselect, one list per tab; create stores the given references without
     * copying, and the lists passed from the click and delete paths can be null before a tab has
     * reported.
     */
    public static class UnSelectedSomeFileEvent {
        private List<FileListItem> mSelectedRecvFileMsgs;

        private List<FileListItem> mSelectedSentFileMsgs;

        private UnSelectedSomeFileEvent() {
        }

        /**
         * Private constructor plus create sets both fields together in one call.
         */
        public static UnSelectedSomeFileEvent create(List<FileListItem> selectedRecvFileMsgs, List<FileListItem> selectedSentFileMsgs) {
            UnSelectedSomeFileEvent event = new UnSelectedSomeFileEvent();
            event.mSelectedRecvFileMsgs = selectedRecvFileMsgs;
            event.mSelectedSentFileMsgs = selectedSentFileMsgs;
            return event;
        }

        public List<FileListItem> getSelectedRecvFileMsgs() {
            return mSelectedRecvFileMsgs;
        }

        public List<FileListItem> getSelectedSentFileMsgs() {
            return mSelectedSentFileMsgs;
        }
    }
}
