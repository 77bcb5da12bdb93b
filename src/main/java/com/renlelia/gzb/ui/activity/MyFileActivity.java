/*
 * Shows the current user's received and sent file messages as two tabs and lets the user select
 * some of them to forward or delete. Each tab is a fragment created on its first visit and then
 * shown or hidden in one shared container. The fragments report selection changes through the
 * IFileManagerListener callbacks. The activity keeps the selected message ids in one set and
 * drives the toolbar count layout and the bottom action bar from whether that set is empty.
 * Forwarding goes through a member picker and finishes in onActivityResult. Deleting asks for
 * confirmation, then deletes each message one by one.
 */
package com.renlelia.gzb.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.listener.IFileManagerInteractionListener;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.model.ManagerFile;
import com.renlelia.gzb.ui.fragment.FileReceiveManagerFragment;
import com.renlelia.gzb.ui.fragment.FileSendManagerFragment;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.GzbCheckBoxDialog;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;
import com.renlelia.gzb.view.toolbar.GzbNavigationButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class MyFileActivity extends BaseActivity implements View.OnClickListener, IFileManagerListener<BaseMessage>, GzbBottomView.onBottomViewClickListener {
    /**
     * Tag passed to Logger when the local file of a deleted message is removed.
     */
    private static final String TAG = "MyFileActivity";

    /**
     * Request code sent with the member picker intent and matched in onActivityResult to start
     * forwarding.
     */
    private static final int REQUEST_PICK_MEMBER_FORWARD = 666;

    private GzbBottomView mFileManagerBottom;
    private TextView mSelectedCountText;
    private TextView mCancelChooseText;
    private RelativeLayout mFileSelectLayout;
    private LinearLayout mTabSendFileLayout;
    private LinearLayout mTabRecvFileLayout;
    private TextView mTabSendFileText;
    private TextView mTabRecvFileText;
    private FileSendManagerFragment mFileSendManagerFragment;
    private FileReceiveManagerFragment mFileReceiveManagerFragment;
    private GzbExtToolBar mGzbToolBar;
    private GzbNavigationButton mSearchButton;

    /**
     * Ids of the selected file messages, shared by both tabs; a set, so selecting the same id
     * twice counts once, and onChooseChanged keeps it at no more than 8 entries.
     */
    private HashSet<String> mFileMsgIds = new HashSet<>();
    /**
     * Every fragment attached to this activity, filled by onAttachFragment and told to refresh its
     * selection state whenever the selection is cleared or a selection is refused.
     */
    private List<IFileManagerInteractionListener> mInteractionListenerList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setListeners uses views looked up by both initToolBar and initViews,
        // so it must run last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_file);
        initToolBar();
        initViews();
        setListeners();
    }



    @Override
    protected void initToolBar() {
        mGzbToolBar  = (GzbExtToolBar)ViewUtils.findView(this,R.id.toolbar);
        // The file-choose layout and the search button are both inflated into the toolbar's right
        // side; the count and cancel texts are looked up inside the choose layout.
        View custonView = mGzbToolBar.inflateRightView(R.layout.layout_title_file_choose);
        mSearchButton = (GzbNavigationButton) mGzbToolBar.inflateRightView(R.layout.layout_search_btn);
        mFileSelectLayout = (RelativeLayout) ViewUtils.findView(custonView, R.id.file_choose_layout);
        mSelectedCountText = (TextView) ViewUtils.findView(custonView, R.id.txt_choose_count);
        mCancelChooseText = (TextView) ViewUtils.findView(custonView, R.id.txt_cancel_choose);

        // The choose layout starts hidden and appears only through doFileChooseLayoutAnimator once
        // something is selected.
        mFileSelectLayout.setVisibility(View.GONE);
        mGzbToolBar.setTitle(R.string.my_files);
    }

    @Override
    protected void initViews() {
        mTabSendFileLayout = (LinearLayout) getViewById(R.id.tab_send_file_layout);
        mTabRecvFileLayout = (LinearLayout) getViewById(R.id.tab_recv_file_layout);
        mTabSendFileText = (TextView) getViewById(R.id.tab_send_file);
        mTabRecvFileText = (TextView) getViewById(R.id.tab_recv_file);
        mFileManagerBottom = (GzbBottomView) getViewById(R.id.file_manager_bottom);
        // The items must be set before the enable calls below, which address them by the ids
        // defined in getManagerItems.
        mFileManagerBottom.setBottomItems(getManagerItems());

        // Both actions start enabled; the bar itself is still hidden until the selection becomes
        // non-empty.
        setDeleteBtnEnable(true);
        setForwardBtnEnable(true);
        // The received-files tab is the one shown first.
        displayRecvFileFragment();
    }

    /**
     * Builds the two bottom actions, forward then delete, each with a gray default text color that
     * setForwardBtnEnable and setDeleteBtnEnable then replace.
     */
    private List<GzbBottomView.BottomViewItem> getManagerItems() {
        List<GzbBottomView.BottomViewItem> list = new ArrayList<>();
        list.add(new GzbBottomView.BottomViewItem(R.id.file_manager_txt_file_forward, R.string.forward,
                R.color.gray_c4c4c4, R.drawable.btn_resend_n));
        list.add(new GzbBottomView.BottomViewItem(R.id.file_manager_txt_file_delete, R.string.delete,
                R.color.gray_c4c4c4, R.drawable.btn_del_n));
        return list;
    }

    @Override
    protected void setListeners() {
        mTabSendFileLayout.setOnClickListener(this);
        mTabRecvFileLayout.setOnClickListener(this);
        mSelectedCountText.setOnClickListener(this);
        mCancelChooseText.setOnClickListener(this);
        mGzbToolBar.setNavigationOnClickListener(this);
        mFileManagerBottom.setOnBottomViewClickListener(this);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSearchActivity.startActivity(MyFileActivity.this, GlobalSearchActivity.TAG_SEARCH_FILE);
            }
        });

    }

    /**
     * Enabling gives the forward item blue text and the normal icon; disabling gives gray text and
     * the disabled icon.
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
     * Same pattern as the forward item, but with red text when enabled.
     */
    public void setDeleteBtnEnable(boolean enable) {
        mFileManagerBottom.setItemEnabled(R.id.file_manager_txt_file_delete, enable);
        mFileManagerBottom.setItemTextColor(R.id.file_manager_txt_file_delete, enable ? R.color.red_ff0000 : R.color.gray_c4c4c4);
        if(enable) {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_n);
        } else  {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_d);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete callbacks post their UI updates through MainThreadExecutor.newInstance(); an
        // instance from the same factory is shut down here.
        MainThreadExecutor.newInstance().shutdownNow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The system home id and the back tab both close the screen.
            case android.R.id.home:
            case R.id.tab_back:
                this.finish();
                break;
            // Highlights the received tab and greys the sent tab, hides the sent fragment
            // (hideFragment ignores null, so this is fine before that tab was ever opened), then
            // creates and adds the received fragment on the first visit, or shows it otherwise.
            case R.id.tab_recv_file_layout:
                mTabRecvFileText.setTextColor(getResources().getColor(R.color.red_ffa00000));
                mTabSendFileText.setTextColor(getResources().getColor(R.color.gray_333333));
                hideFragment(mFileSendManagerFragment);
                if (mFileReceiveManagerFragment==null) {
                    mFileReceiveManagerFragment = FileReceiveManagerFragment.newInstance(GzbIMClient.getInstance().getCurrentUserGzbId());
                    addFragment(mFileReceiveManagerFragment);
                } else {
                    showFragment(mFileReceiveManagerFragment);
                }
                break;
            // Mirror of the received-tab branch for the sent tab.
            case R.id.tab_send_file_layout:
                mTabSendFileText.setTextColor(getResources().getColor(R.color.red_ffa00000));
                mTabRecvFileText.setTextColor(getResources().getColor(R.color.gray_333333));
                hideFragment(mFileReceiveManagerFragment);
                if (mFileSendManagerFragment==null) {
                    mFileSendManagerFragment = FileSendManagerFragment.newInstance(GzbIMClient.getInstance().getCurrentUserGzbId());
                    addFragment(mFileSendManagerFragment);
                } else {
                    showFragment(mFileSendManagerFragment);
                }
                break;
            // Tapping the count or the cancel text clears the whole selection and tells every
            // attached fragment to refresh.
            case R.id.txt_choose_count:
            case R.id.txt_cancel_choose:
                mFileMsgIds.clear();
                for (IFileManagerInteractionListener listener : mInteractionListenerList) {
                    if (listener != null) {
                        listener.onChooseChanged();
                    }
                }

                // The set was just cleared, so these calls always hide the bottom bar and the
                // choose layout and set the count to "0".
                doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
                mSelectedCountText.setText(CollectionUtils.isEmpty(mFileMsgIds) ? "0" : String.valueOf(mFileMsgIds.size()));
                doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_MEMBER_FORWARD:
                if(resultCode == RESULT_OK && data != null) {
                    Bundle bundle = data.getBundleExtra("extra_data");
                    if(bundle != null) {
                        List<String> msgIdList = bundle.getStringArrayList("message_id_list");
                        List<BasePickEntity> targetList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
                        // One forward call is made per picked target, each with every picked
                        // message; with 3 message ids the forward_file_count text is formatted
                        // with "3".
                        for(BasePickEntity targetItem : targetList) {
                            ForwardMessageUtils.forwardMessages(targetItem, this, String.format(getString(R.string.forward_file_count), String.valueOf(msgIdList.size())), msgIdList);
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onChooseChanged(boolean isSelected, String msgId) {
        if (isSelected && mFileMsgIds.size() >= 8) {
            ToastUtils.showToastText(this, String.format(getResources().getString(R.string.choose_file_limit), String.valueOf(8)), Toast.LENGTH_SHORT);
            for (IFileManagerInteractionListener listener : mInteractionListenerList) {
                if (listener != null) {
                    listener.onChooseChanged();
                }
            }
        } else {
            if (isSelected) {
                mFileMsgIds.add(msgId);
            } else {
                mFileMsgIds.remove(msgId);
            }

            // After the change, a non-empty set shows the bottom bar and choose layout and an
            // empty one hides them; each animator does nothing if its view is already in that
            // state.
            doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
            mSelectedCountText.setText(CollectionUtils.isEmpty(mFileMsgIds) ? "0" : String.valueOf(mFileMsgIds.size()));
            doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
        }
    }

    @Override
    public boolean onChooseChanged(boolean isSelected, ManagerFile managerFile) {
        return false;
    }

    @Override
    public void onItemClick(BaseMessage baseMessage) {

    }

    @Override
    public void onFileMessageListChanged(List<BaseMessage> tempList) {
        if (mFileManagerBottom != null) {
            doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds) && !CollectionUtils.isEmpty(tempList));
        }
        if (mFileSelectLayout != null) {
            doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds) && !CollectionUtils.isEmpty(tempList));
        }
    }

    @Override
    public List<ManagerFile> getAllSelectedManagerFiles() {
        return new LinkedList<>();
    }

    @Override
    public boolean isFileSelected(String msgId) {
        // Lets a fragment ask whether a message is selected, so the check state it draws matches
        // the shared set.
        return mFileMsgIds.contains(msgId);
    }

    @Override
    public void notifyDataSetChanged() {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (!(fragment instanceof IFileManagerInteractionListener)) {
            throw new RuntimeException(fragment.toString() + " must implement OnListFragmentInteractionListener");
        } else {
            mInteractionListenerList.add((IFileManagerInteractionListener) fragment);
        }
    }

    @Override
    public void onDetachFragment(Fragment lastChangedFragment) {
        mInteractionListenerList.clear();
        mInteractionListenerList = null;
    }

    /**
     * Same create-or-show logic as the received-tab click, used at start-up without changing the
     * tab text colors.
     */
    private void displayRecvFileFragment(){
        if (mFileReceiveManagerFragment == null) {
            mFileReceiveManagerFragment = FileReceiveManagerFragment.newInstance(GzbIMClient.getInstance().getCurrentUserGzbId());
            addFragment(mFileReceiveManagerFragment);
        } else {
            showFragment(mFileReceiveManagerFragment);
        }
    }

    /**
     * Adds the fragment into the shared file list container with a fade; commitAllowingStateLoss
     * lets the commit go through even after the activity state was saved, at the risk that the
     * change is not kept if that state is restored.
     */
    private void addFragment(Fragment aFragment) {
        if (aFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
            transaction.add(R.id.fragment_filelist_container, aFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows an already-added fragment with the same fade used when adding it.
     */
    private void showFragment(Fragment aFragment) {
        if (aFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
            transaction.show(aFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides without custom animations; on a tab switch the hide and the show are two separate
     * transactions.
     */
    private void hideFragment(Fragment aFragment) {
        if (aFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(aFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 底部删除等相关布局的动画
     *
     * @param isVisible
     */
    void doFileOperatorLayoutAnimator(final View view, final boolean isVisible) {
        if ((view.getVisibility() == View.GONE && !isVisible)
                || (view.getVisibility() == View.VISIBLE && isVisible)) {
            return;
        }

        ObjectAnimator objectAnimator = null;
        if (isVisible) {
            objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        } else {
            objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        }

        objectAnimator.setDuration(500);
        objectAnimator.addListener(new AnimatorListenerAdapter() {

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
        objectAnimator.start();
    }

    /**
     * 文件选择布局的动画
     *
     * @param view
     * @param isVisible
     */
    void doFileChooseLayoutAnimator(final View view, final boolean isVisible) {
        if ((view.getVisibility() == View.GONE && !isVisible)
                || (view.getVisibility() == View.VISIBLE && isVisible)) {
            return;
        }

        ObjectAnimator objectAnimator = null;
        if (isVisible) {
            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 500f, 0f);
        } else {
            objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, 500f);
        }

        objectAnimator.setDuration(500);
        objectAnimator.addListener(new AnimatorListenerAdapter() {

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
        objectAnimator.start();
    }

    @Override
    public void onBottonViewClick(GzbBottomView.BottomViewItem viewItem, int position, View convertView) {
        switch (position) {
            case R.id.file_manager_txt_file_delete:
                // The confirm text is formatted with the number of selected ids, and the dialog's
                // check box decides whether the local file is deleted as well.
                GzbCheckBoxDialog.create(
                        MyFileActivity.this,
                        getResources().getString(R.string.tip),
                        String.format(getResources().getString(R.string.delete_file_confirm),
                                String.valueOf(mFileMsgIds.size())), getString(R.string.delete_local_file))
                        .setCallback(new GzbCheckBoxDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog,
                                                   final boolean isCheckedDeleteSD) {
                                dialog.dismiss();
                                // Guards against the selection having been emptied while the
                                // dialog was open.
                                if (mFileMsgIds == null || mFileMsgIds.isEmpty()) return;

                                // Iterates a copy because each successful delete removes its id
                                // from mFileMsgIds. The file path is read before the delete call
                                // so that onSuccess still has it.
                                for (final String msgId : new ArrayList<>(mFileMsgIds)) {
                                    final String filePath = FileMessageHelper.getFilePath(msgId);

                                    GzbIMClient.getInstance().chatMessageModule().deleteMessage(msgId, BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            // An id leaves the selection only on success; onError
                                            // does nothing, so a failed id stays selected.
                                            mFileMsgIds.remove(msgId);
                                            if (isCheckedDeleteSD) {
                                                Logger.d(TAG, "deleteSDFile: " + FileManageUtils.deleteSDFile(filePath) + " filePath " + filePath);
                                            }

                                            // Each success posts a UI update; with 3 ids selected
                                            // and all deletes succeeding, the first two updates
                                            // keep the bars visible and the third hides them.
                                            MainThreadExecutor.newInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mFileManagerBottom != null) {
                                                        doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
                                                    }
                                                    if (mFileSelectLayout != null) {
                                                        doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(GzbErrorCode errorCode) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.file_manager_txt_file_forward:
                // Forwarding needs at least one selected id; return leaves onBottonViewClick
                // without opening the picker.
                if (mFileMsgIds == null || mFileMsgIds.isEmpty()) return;

                // Clears the previous picks so the picked list read in onActivityResult holds only
                // the targets chosen this time.
                GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                // The selected ids are copied into a new list for the picker intent, and the
                // result comes back under REQUEST_PICK_MEMBER_FORWARD.
                Intent intent = PickMemberUtils.openPickMemberForwardMsg(this, getString(R.string.forward_pick_title), new ArrayList<>(mFileMsgIds));
                startActivityForResult(intent, REQUEST_PICK_MEMBER_FORWARD);
                break;
        }
    }
}
