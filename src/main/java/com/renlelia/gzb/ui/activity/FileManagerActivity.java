/*
 * Hosts a chat's file and image manager: two tab fragments share one selection list held here, and
 * a bottom bar plus a toolbar counter act on that selection. Fragments attach as
 * IFileManagerInteractionListener and call back through IFileManagerListener to add or remove
 * ManagerFile entries, ask whether a path is selected, or open an image. Each selection change
 * re-runs two show/hide animators, so the bottom bar and counter header appear while anything is
 * selected and leave when nothing is. Forwarding goes through a member-picker activity and
 * finishes in onActivityResult; deleting goes through a confirm dialog that picks one of three
 * delete paths by the types in the selection.
 */
package com.renlelia.gzb.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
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
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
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
import com.renlelia.gzb.ui.fragment.GzbFileManagerFragment;
import com.renlelia.gzb.ui.fragment.GzbImageManagerFragment;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.GzbCheckBoxDialog;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the tab and toolbar click handler, the fragments' callback target and the bottom bar's
 * click listener; all of these read or change the same mFileMsgIds list.
 */
public class FileManagerActivity extends BaseActivity implements View.OnClickListener, IFileManagerListener<BaseMessage>, GzbBottomView.onBottomViewClickListener {

    private static final String TAG = FileManagerActivity.class.getSimpleName();
    /**
     * Request codes tell onActivityResult which launched activity is answering: the picker result
     * carries ids to forward, and an OK from the image browser closes this screen.
     */
    private static final int REQUEST_PICK_MEMBER_FORWARD = 666;
    private static final int REQUEST_CODE_PHOTO_EDIT = 777;
    /**
     * Both come from the launching intent and are needed to build either fragment and the image
     * browser intent; mConversation is dereferenced without a null check.
     */
    private String mChatWithId;
    private Conversation mConversation;

    private GzbExtToolBar mGzbToolBar;
    private LinearLayout mTabFileManagerLayout;
    private LinearLayout mTabImageManagerLayout;
    private TextView mTabFileManagerText;
    private TextView mTabImageManagerText;

    /**
     * The counter and cancel text sit inside mFileSelectLayout, which starts GONE and slides in
     * once the selection is non-empty; clicking either one clears the selection.
     */
    private TextView mSelectedCountText;
    private TextView mCancelChooseText;
    private RelativeLayout mFileSelectLayout;
    /**
     * Bottom bar holding the forward and delete items; it fades in and out with the selection.
     */
    private GzbBottomView mFileManagerBottom;

    /**
     * Each fragment is created on its first tab visit and afterwards only shown or hidden, so the
     * instance survives tab switches.
     */
    private GzbImageManagerFragment mGzbImageManagerFragment;
    private GzbFileManagerFragment mGzbFileManagerFragment;

    /**
     * Current selection shared by both tabs, capped at 8 entries by onChooseChanged; getPath() of
     * each entry is used as the message id when forwarding and deleting and as the compared value
     * in isFileSelected.
     */
    private List<ManagerFile> mFileMsgIds = new LinkedList<>();

    /**
     * Filled by onAttachFragment and pruned by onDetachFragment; each entry is sent
     * onChooseChanged() when the selection is cleared from the toolbar.
     */
    private List<IFileManagerInteractionListener> mInteractionListenerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);
        // Both extras must be read before initViews runs, because displayFileManagerFragment uses
        // them to create the first fragment.
        mChatWithId = getIntent().getStringExtra("chat_with_id");
        mConversation = getIntent().getParcelableExtra("conversation");
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbExtToolBar) ViewUtils.findView(this,R.id.toolbar);
        // right view
        View rightView = mGzbToolBar.inflateRightView(R.layout.layout_title_file_choose);
        mFileSelectLayout = (RelativeLayout) ViewUtils.findView(rightView,R.id.file_choose_layout);
        mSelectedCountText = (TextView) ViewUtils.findView(rightView,R.id.txt_choose_count);
        mCancelChooseText = (TextView) ViewUtils.findView(rightView,R.id.txt_cancel_choose);
        mFileSelectLayout.setVisibility(View.GONE);
        mGzbToolBar.setTitle(R.string.file_manager);
    }

    @Override
    protected void initViews() {

        mTabFileManagerLayout = getViewById(R.id.tab_image_manager_layout);
        mTabImageManagerLayout = getViewById(R.id.tab_file_manager_layout);
        mTabFileManagerText = getViewById(R.id.tab_file_manager);
        mTabImageManagerText = getViewById(R.id.tab_image_manager);

        mFileManagerBottom = getViewById(R.id.file_manager_bottom);
        // Items are keyed by view id; setItemEnabled, the colour and drawable setters and
        // onBottonViewClick all look items up by these same ids.
        mFileManagerBottom.setBottomItems(getManagerItems());

        setDeleteBtnEnable(true);
        // Forward starts disabled whenever online preview is turned on in shared preferences;
        // delete is enabled here unconditionally.
        setForwardBtnEnable(!SharePreHelper.isOnlinePreviewEnabled(this));

        // The file tab is shown first; the image fragment is not created until its tab is clicked.
        displayFileManagerFragment();
    }

    /**
     * Both items are created with the grey look; the enable setters called from initViews then
     * recolour them.
     */
    private List<GzbBottomView.BottomViewItem> getManagerItems() {
        List<GzbBottomView.BottomViewItem> fileOperationItems = new ArrayList<>();
        fileOperationItems.add(new GzbBottomView.BottomViewItem(R.id.file_manager_txt_file_forward,
                R.string.forward, R.color.gray_c4c4c4, R.drawable.btn_resend_n));
        fileOperationItems.add(new GzbBottomView.BottomViewItem(R.id.file_manager_txt_file_delete,
                R.string.delete, R.color.gray_c4c4c4, R.drawable.btn_del_n));
        return fileOperationItems;
    }

    @Override
    protected void setListeners() {
        mTabFileManagerLayout.setOnClickListener(this);
        mTabImageManagerLayout.setOnClickListener(this);
        mSelectedCountText.setOnClickListener(this);
        mCancelChooseText.setOnClickListener(this);
        mGzbToolBar.setNavigationOnClickListener(this);
        mFileManagerBottom.setOnBottomViewClickListener(this);
    }

    /**
     * Keeps the forward item's enabled state, text colour and icon in step: enabled gives blue
     * text and the _n icon, disabled gives grey text and the _d icon.
     */
    public void setForwardBtnEnable(boolean isEnable) {
        mFileManagerBottom.setItemEnabled(R.id.file_manager_txt_file_forward, isEnable);
        mFileManagerBottom.setItemTextColor(R.id.file_manager_txt_file_forward,
                isEnable ? R.color.blue_0074ff : R.color.gray_c4c4c4);
        if (isEnable) {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_n);
        } else {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_d);
        }
    }

    /**
     * Same pattern as the forward item, with red text when enabled.
     */
    public void setDeleteBtnEnable(boolean isEnable) {
        mFileManagerBottom.setItemEnabled(R.id.file_manager_txt_file_delete, isEnable);
        mFileManagerBottom.setItemTextColor(R.id.file_manager_txt_file_delete,
                isEnable ? R.color.red_ff0000 : R.color.gray_c4c4c4);
        if (isEnable) {
            mFileManagerBottom.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_n);
        } else {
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
        // Shuts down the executor obtained from MainThreadExecutor.newInstance(), the same call
        // the delete callbacks use to run their animator updates.
        MainThreadExecutor.newInstance().shutdownNow();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.tab_file_manager_layout:
                mTabFileManagerText.setTextColor(getResources().getColor(R.color.red_ffa00000));
                mTabImageManagerText.setTextColor(getResources().getColor(R.color.gray_333333));
                // Switching tabs hides the other fragment first, then adds this one on its first
                // visit or shows the existing instance; hideFragment ignores null, so hiding a
                // fragment never created is harmless.
                hideFragment(mGzbImageManagerFragment);
                if (mGzbFileManagerFragment == null) {
                    // GzbId pairs the chat id with the conversation type, the same value
                    // displayFileManagerFragment builds.
                    mGzbFileManagerFragment = GzbFileManagerFragment.newInstance(new GzbId(mChatWithId,mConversation.getConversationType()));
                    addFragment(mGzbFileManagerFragment);
                } else {
                    showFragment(mGzbFileManagerFragment);
                }
                break;
            case R.id.tab_image_manager_layout:
                mTabImageManagerText.setTextColor(getResources().getColor(R.color.red_ffa00000));
                mTabFileManagerText.setTextColor(getResources().getColor(R.color.gray_333333));
                hideFragment(mGzbFileManagerFragment);
                if (mGzbImageManagerFragment== null) {
                    // The image fragment takes the chat id and the type as two separate arguments
                    // rather than a GzbId.
                    mGzbImageManagerFragment = GzbImageManagerFragment.newInstance(mChatWithId, mConversation.getConversationType());
                    addFragment(mGzbImageManagerFragment);
                } else {
                    showFragment(mGzbImageManagerFragment);
                }
                break;
            case R.id.tab_back:
                finish();
                break;
            // Both header views reset the selection: the list is emptied, each attached fragment
            // is told, and the bar, counter and header are then updated for an empty list, so the
            // bar fades out, the counter reads "0" and the header slides away.
            case R.id.txt_choose_count:
            case R.id.txt_cancel_choose:
                mFileMsgIds.clear();
                for (IFileManagerInteractionListener listener: mInteractionListenerList) {
                    if (listener != null) {
                        listener.onChooseChanged();
                    }
                }
                doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
                mSelectedCountText.setText(CollectionUtils.isEmpty(mFileMsgIds) ? "0" : String.valueOf(mFileMsgIds.size()));
                doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode) {
            case REQUEST_PICK_MEMBER_FORWARD:
                // Needs both an OK result and data; the bundle under extra_data supplies
                // message_id_list, the ids to forward.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extraData = data.getBundleExtra("extra_data");
                    if (extraData != null) {
                        List<String> messageIdList = extraData.getStringArrayList("message_id_list");
                        // Recipients are not in the result intent; they are read from the contact
                        // module's pick list, which onBottonViewClick cleared before launching the
                        // picker, so only this round's choices are present.
                        List<BasePickEntity> forwardList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();   //获取review界面所选人员
                        for (BasePickEntity entity : forwardList) {
                            // Each picked contact gets one forward call with the whole id list and
                            // a caption built from the id count, e.g. 4 ids fill
                            // forward_file_count with "4".
                            ForwardMessageUtils.forwardMessages(entity, this,
                                    String.format(getString(R.string.forward_file_count), String.valueOf(messageIdList.size())),
                                    messageIdList);
                        }
                    }
                }
                break;
            case REQUEST_CODE_PHOTO_EDIT:
                // An OK result from the image browser closes this screen as well.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
            default:
                break;
        }
    }

    @Override
    public void onChooseChanged(boolean isSelect, String chooseType) {

    }

    @Override
    public boolean onChooseChanged(boolean isSelect, ManagerFile msgId) {
        // The cap applies only to adding: with 8 entries already selected, a 9th select shows the
        // limit toast and returns false, while deselecting still goes through.
        if (isSelect && mFileMsgIds.size() >= 8) {
            ToastUtils.showToastText(FileManagerActivity.this, String.format(getResources().getString(R.string.choose_file_image_limit), String.valueOf(8)), Toast.LENGTH_SHORT);
            return false;
        }
        if (isSelect) {
            mFileMsgIds.add(msgId);
        } else {
            // remove matches by ManagerFile equality and leaves the list unchanged if the entry is
            // absent.
            mFileMsgIds.remove(msgId);
        }
        // All three updates read the list after it changed. Example: going from 0 to 1 entry fades
        // in the bar, sets the counter to "1" and slides in the header; going from 1 to 0 reverses
        // all three and the counter reads "0".
        doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
        mSelectedCountText.setText(CollectionUtils.isEmpty(mFileMsgIds) ? "0" : String.valueOf(mFileMsgIds.size()));
        doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
        return true;
    }

    @Override
    public void onFileMessageListChanged(List<BaseMessage> list) {
        if (mFileManagerBottom != null) {
            doFileOperatorLayoutAnimator(mFileManagerBottom, !CollectionUtils.isEmpty(mFileMsgIds));
        }
        if (mFileSelectLayout != null) {
            doFileChooseLayoutAnimator(mFileSelectLayout, !CollectionUtils.isEmpty(mFileMsgIds));
        }
    }

    @Override
    public boolean isFileSelected(String filePath) {
        List<String> managerFileList = new ArrayList<>();
        for (ManagerFile managerFile : mFileMsgIds) {
            managerFileList.add(managerFile.getPath());
        }
        return managerFileList.contains(filePath);
    }

    @Override
    public void onItemClick(BaseMessage message) {
        if (message instanceof ImageMessage) {
            Intent intent = new Intent(this, ImagePagerBrowserActivity.class);
            intent.putExtra("chat_with_id", mChatWithId);
            intent.putExtra("image_msg_id", message.getId());
            intent.putExtra("download_token", GzbIMClient.getInstance().getDownloadToken(this));
            intent.putExtra("conversation",mConversation);
            intent.putExtra("order_by", "asc");
            startActivityForResult(intent, REQUEST_CODE_PHOTO_EDIT);
        }
    }

    @Override
    public List<ManagerFile> getAllSelectedManagerFiles() {
        // Returns the live list, not a copy, so callers see and can change the activity's
        // selection directly.
        return mFileMsgIds != null ? mFileMsgIds : new LinkedList<ManagerFile>();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mGzbFileManagerFragment != null) {
            mGzbFileManagerFragment.notifyDataSetChanged();
        }
        if (mGzbImageManagerFragment != null) {
            mGzbImageManagerFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Glide's SupportRequestManagerFragment is exempt; every other attached fragment must implement
        // IFileManagerInteractionListener, or the activity throws at attach time.
        if (!(fragment instanceof SupportRequestManagerFragment))  {
            if (fragment instanceof IFileManagerInteractionListener) {
                IFileManagerInteractionListener listener = (IFileManagerInteractionListener) fragment;
                mInteractionListenerList.add(listener);
            } else {
                throw new RuntimeException(fragment.toString() + " must implement OnListFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetachFragment(Fragment fragment) {
        // remove(Object) drops the fragment if it was registered and does nothing otherwise, as
        // for Glide's fragment, which was never added.
        mInteractionListenerList.remove(fragment);
    }


    /**
     * Same add-or-show logic as the file tab click, without changing tab colours or hiding the
     * image fragment.
     */
    private void displayFileManagerFragment() {
        if (mGzbFileManagerFragment == null) {
            mGzbFileManagerFragment = GzbFileManagerFragment.newInstance(new GzbId(mChatWithId, mConversation.getConversationType()));
            addFragment(mGzbFileManagerFragment);
        } else {
            showFragment(mGzbFileManagerFragment);
        }
    }

    /**
     * The add, show and hide helpers all ignore null and commit with commitAllowingStateLoss, so a
     * transaction issued after state saving is applied instead of throwing; hide runs without the
     * fade animation.
     */
    private void addFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
        // Both fragments are added to the same container and stay added; which one is seen is
        // managed only through show and hide.
        transaction.add(R.id.fragment_filelist_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Fades the view in or out over 500 ms. The guard skips work already done: a GONE view asked
     * to hide or a VISIBLE view asked to show. Example: the bar is VISIBLE with two entries
     * selected, so isVisible is true and nothing runs; when the count drops to 0 it fades from
     * alpha 1 to 0 and becomes GONE at the end.
     */
    void doFileOperatorLayoutAnimator(final View view, final boolean isVisible) {
        if ((view.getVisibility() != View.GONE || isVisible) && (view.getVisibility() != View.VISIBLE || !isVisible)) {
            ObjectAnimator animator;

            if (isVisible) {
                animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
            } else {
                animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
            }

            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Showing sets VISIBLE at the start so the fade is seen; hiding sets GONE only
                    // at the end so the view stays on screen while it fades.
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
    }

    /**
     * Same guard and visibility handling as the fade, but slides the header vertically: showing
     * moves translationY from 500 to 0, hiding from 0 to 500 before it goes GONE.
     */
    void doFileChooseLayoutAnimator(final View view, final boolean isVisible) {
        if ((view.getVisibility() != View.GONE || isVisible) && (view.getVisibility() != View.VISIBLE || !isVisible)) {
            ObjectAnimator animator;

            if (isVisible) {
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 500, 0);
            } else {
                animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 500);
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
    }

    /**
     * Asks before forwarding messageIds to one chat. A chat id containing "jepublic" that is
     * neither the custom service account nor an interactive public account is refused with a
     * toast; any other target gets a dialog whose OK makes one forwardMessage call and shows the
     * success toast at once, with a null callback passed to the forward.
     */
    public void buildForwardConfirmDialog(final List<String> messageIds, final String chatWith, final GzbConversationType type, String displayName) {
        GzbIMClient.getInstance().publicAccountModule();
        if (!chatWith.contains(GzbPublicAccountModule.getCustomServiceId().getId()) && chatWith.contains("jepublic") && !GzbIMClient.getInstance().publicAccountModule().isPublicAccountInteractive(chatWith)) {
            ToastUtils.showToast(this, R.string.not_support_forward_public, Toast.LENGTH_SHORT);
        } else {
            new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .title(String.format(getString(R.string.forward_title), displayName))
                    .content(String.format(getString(R.string.forward_file_count), String.valueOf(messageIds.size())))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageIds, chatWith, type, null);
                            ToastUtils.showToast(FileManagerActivity.this, R.string.forward_success, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void onBottonViewClick(GzbBottomView.BottomViewItem item, int position, View view) {
        switch (position) {
            case R.id.file_manager_txt_file_delete:
                showFileDeleteDialog();
                break;
            case R.id.file_manager_txt_file_forward:
                // Forward does nothing with an empty selection; delete opens its dialog
                // regardless, and the dialog's OK handler checks for emptiness instead.
                if (mFileMsgIds == null || mFileMsgIds.isEmpty()) {
                    return;
                }
                // Clearing the shared pick list first means onActivityResult reads only contacts
                // picked in this round.
                GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                List<String> fileList = new ArrayList<>();
                for (ManagerFile managerFile : mFileMsgIds) {
                    fileList.add(managerFile.getPath());
                }
                // The ids are put into the picker intent; the chosen recipients are handled in
                // onActivityResult under REQUEST_PICK_MEMBER_FORWARD.
                startActivityForResult(PickMemberUtils.openPickMemberForwardMsg(this, getString(R.string.forward_pick_title), new ArrayList<>(fileList)), REQUEST_PICK_MEMBER_FORWARD);
                break;
            default:
                break;
        }
    }


    private void showFileDeleteDialog() {
        // The count in the message is taken when the dialog is built; the checkbox value decides
        // whether local copies of file messages are removed from storage as well.
        GzbCheckBoxDialog.create(this, getResources().getString(R.string.tip), String.format(getResources().getString(R.string.delete_file_image_confirm), String.valueOf(mFileMsgIds.size())),getString(R.string.delete_local_file))
                .setCallback(new GzbCheckBoxDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog, boolean isCheckd) {
                        dialog.dismiss();
                        if (mFileMsgIds == null || mFileMsgIds.size() <= 0) {
                            return;
                        }
                        // Dispatch by selection types: no images goes to deleteFile, no files goes
                        // to deleteImage, a mix goes to deleteBoth. Example: one FILE and two
                        // IMAGE entries fail both checks and go to deleteBoth.
                        if (isFileDelete()) {
                            deleteFile(isCheckd);
                        } else if (isImageDelete()) {
                            deleteImage();
                        } else {
                            deleteBoth(isCheckd);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Deletes each file message with its own call and removes its entry from the selection as each
     * success arrives, so the bar and header animate out only once the last entry is gone. Errors
     * are ignored and leave that entry selected.
     */
    private void deleteFile(final boolean isCheckd) {
        //删除操作
        final List<ManagerFile> list = new ArrayList<>(mFileMsgIds);

        for (final ManagerFile managerFile : list) {
            final String fileId = managerFile.getPath();
            // The local path is looked up before the message is deleted, since it is needed for
            // the storage removal in the success callback.
            final String filePath = FileMessageHelper.getFilePath(fileId);
            GzbIMClient.getInstance().chatMessageModule().deleteMessage(fileId,BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
                @Override
                public void onSuccess(Void aVoid) {
                    mFileMsgIds.remove(managerFile);

                    if (isCheckd) {
                        boolean isSuccess = FileManageUtils.deleteSDFile(filePath);
                        Logger.d(TAG,"deleteSDFile: " + isSuccess + " filePath " + filePath);
                    }
                    // The animator calls are handed to MainThreadExecutor rather than run directly
                    // in the result callback.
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
                public void onError(GzbErrorCode gzbErrorCode) {

                }
            });
        }
    }

    /**
     * Removes every selected entry in one deleteMessages call for this chat and clears the whole
     * selection on success; no local file is removed, so the dialog checkbox has no effect on this
     * path.
     */
    private void deleteImage() {
        List<String> list = new ArrayList<>();
        for (ManagerFile managerFile : mFileMsgIds) {
            list.add(managerFile.getPath());
        }
        GzbIMClient.getInstance().chatMessageModule().deleteMessages(mChatWithId, list, mConversation.getConversationType(),BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void aVoid) {
                mFileMsgIds.clear();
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
            public void onError(GzbErrorCode gzbErrorCode) {

            }
        });

    }
    /**
     * Splits the selection by type, deletes the image entries in one batch, and only after that
     * batch succeeds deletes each file message one by one, removing its local file when the
     * checkbox was ticked.
     */
    private void deleteBoth(final boolean isCheckd) {
        final List<String> fileIdList = new ArrayList<>();
        List<String> imageIdList = new ArrayList<>();
        for (ManagerFile managerFile : mFileMsgIds) {
            if (managerFile.getType() == ManagerFile.MessageType.FILE) {
                fileIdList.add(managerFile.getPath());
            } else {
                imageIdList.add(managerFile.getPath());
            }
        }
        GzbIMClient.getInstance().chatMessageModule().deleteMessages(mChatWithId, imageIdList,mConversation.getConversationType(),BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void unused) {
                for (int i = 0; i < fileIdList.size(); i++) {
                    final String messageId = fileIdList.get(i);
                    final String filePath = FileMessageHelper.getFilePath(messageId);
                    final int finalI = i;
                    GzbIMClient.getInstance().chatMessageModule().deleteMessage(messageId,BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (isCheckd) {
                                boolean isSuccess = FileManageUtils.deleteSDFile(filePath);
                                Logger.d(TAG,"deleteSDFile: " + isSuccess + " filePath " + filePath);
                            }
                            // The selection is cleared in the last index's callback only, e.g.
                            // with 3 files it is index 2's success that empties the list; the
                            // other callbacks just re-run the animators.
                            if (finalI == fileIdList.size() - 1) {
                                mFileMsgIds.clear();
                            }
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
                        public void onError(GzbErrorCode gzbErrorCode) {

                        }

                    });
                }
            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {

            }
        });

    }

    /**
     * True when no IMAGE entry is selected; an empty selection also gives true, which the dialog
     * handler rules out before calling it.
     */
    private boolean isFileDelete() {
        for (ManagerFile managerFile : mFileMsgIds) {
            if (managerFile.getType() == ManagerFile.MessageType.IMAGE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no FILE entry is selected, the mirror of isFileDelete; it is only consulted after
     * isFileDelete returned false.
     */
    private boolean isImageDelete() {
        for (ManagerFile managerFile : mFileMsgIds) {
            if (managerFile.getType() == ManagerFile.MessageType.FILE) {
                return false;
            }
        }
        return true;
    }
}
