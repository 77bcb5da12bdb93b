/*
 * Shows one tenant's organization: a department pane in a SlidingPaneLayout, a contact list, and a
 * search overlay that is shown or hidden over them. The tenant id and group id come from the
 * launching Intent, and the current user's jid comes from GzbIMClient. The toolbar title and the
 * overflow menu are filled in from background lookups. EventBus sticky events, delivered on the
 * main thread, drive the screen afterwards: sync results close the progress dialog and trigger
 * vCard sync and a department refresh, search text toggles the overlay, and invite results show a
 * toast. Menu actions open password verification or a member picker for a result, and an OK result
 * either finishes this screen or starts an invite.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.event.OrgUserRemovedEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.OrgContactPresenter;
import com.renlelia.gzb.ui.dialog.SubMenuPopupWindow;
import com.renlelia.gzb.ui.fragment.GzbDepartFragment;
import com.renlelia.gzb.ui.fragment.GzbOrgContactFragment;
import com.renlelia.gzb.ui.fragment.search.SearchOrgFragment;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.GzbClearEditText;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements DepartmentListener so the department fragment can call onChangeDepartment and close
 * the sliding pane after a department is chosen.
 */
public class OrgContactActivity extends BaseActivity implements View.OnClickListener, GzbDepartFragment.DepartmentListener{
    public static final String TAG = OrgContactActivity.class.getSimpleName();
    /**
     * These three request codes are passed to startActivityForResult and matched again in
     * onActivityResult, so each must stay distinct.
     */
    public static final int REQUEST_DESTROY_TEAM = 1;
    public static final int REQUEST_EXIT_TEAM = 2;
    public static final int REQUEST_ADD_MEMBER = 3;

    private SearchOrgFragment    mSearchOrgFragment;
    private GzbDepartFragment    mDepartFragment;
    private GzbOrgContactFragment mOrgContactfragment;
    private FrameLayout           mSearchFrameLayout;
    private FrameLayout           mDepartFrameLayout;
    private FrameLayout           mOrgContactFrameLayout;
    private SlidingPaneLayout     mSlidingPaneLayout;
    private GzbToolBar             mToolBar;
    private Dialog mProgressDialog;
    /**
     * The tenant id keys every contact-module lookup, the presenter calls and the fragment
     * arguments. onCreate overwrites the "" initial value with the "tid" extra.
     */
    private String                mTenementId = "";
    private String                mGid="";
    private String                mJid= "";
    private OrgContactPresenter mOrgContactPresenter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_org);
        mTenementId = getIntent().getStringExtra("tid");
        mGid = getIntent().getStringExtra("gid");
        // The current user's jid is compared with the tenant's super admin jid to decide which
        // menu items appear.
        mJid =  GzbIMClient.getInstance().getCurrentUserJid();
        // org presenter
        mOrgContactPresenter = new OrgContactPresenter(this);
        // The presenter is created and starts observing before initToolBar and initViews, because
        // the menu items and the search TextWatcher set up there call into it.
        mOrgContactPresenter.startObserving(this);
        initToolBar();
        initViews();
        // 注册EventBus事件
        EventBus.getDefault().register(this);
    }


    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }


    @Override
    protected void initToolBar() {
        mToolBar = ViewUtils.findView(this, R.id.toolbar);
        // The toolbar background comes from the theme colour stored in the user preferences.
        mToolBar.setBackgroundColor(UserPreHelper.getThemeColorFromPreferece(this));
        // The tenant display name is looked up off the main thread. The title is then set inside
        // runOnWeakMainThread, because Android views may only be touched on the UI thread.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final String tenementName = GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(mTenementId);

                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolBar.setTitle(tenementName);
                    }
                });
            }
        });
        // The more icon is made visible here, but its click listener is attached only later, once
        // the super admin lookup below has finished.
        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setRightImageResource(R.drawable.tlb_more_n);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // The super admin jid is captured by the listener, so every later menu build
                // compares against this one lookup.
                final String supperAdmin = GzbIMClient.getInstance().contactModule().getTenementSupperAdminByTid(mTenementId);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolBar.setRightLayoutClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new popup is built on each tap, so its items reflect the
                                // corp.control.enabled value read at that moment.
                                SubMenuPopupWindow subMenu = new SubMenuPopupWindow(OrgContactActivity.this);

                                // The "corp.control.enabled" flag defaults to false. It gates the
                                // exit and destroy items but not the add-member item.
                                boolean enabled = SharePreHelper.getGeneralConfig(OrgContactActivity.this, "corp.control.enabled", false);
                                // 退出团队
                                if(enabled&&!supperAdmin.equals(mJid)) {
                                    // The exit item is shown only when control is enabled and the
                                    // user is not the super admin.
                                    subMenu.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_creatteam_n), getResources().getString(R.string.sub_exit_team),
                                            new SubMenuPopupWindow.SubMenuClickListener() {
                                                @Override
                                                public void onClick() {
                                                    // Type 6 is passed to VerifyPasswordActivity. An OK
                                                    // result under REQUEST_EXIT_TEAM finishes this
                                                    // activity.
                                                    Intent intent = new Intent(OrgContactActivity.this, VerifyPasswordActivity.class);
                                                    intent.putExtra("tid", mTenementId);
                                                    intent.putExtra("type", 6);
                                                    startActivityForResult(intent, REQUEST_EXIT_TEAM);
                                                }
                                            });
                                }
                                // 添加成员
                                if(supperAdmin.equals(mJid)) {
                                    // The add-member item is shown to the super admin whether or
                                    // not control is enabled.
                                    subMenu.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_addfriend), getResources().getString(R.string.sub_add_member),
                                            new SubMenuPopupWindow.SubMenuClickListener() {
                                                @Override
                                                public void onClick() {
                                                    // 先设置已有成员
                                                    GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                                                    // The shared pick list is cleared, then gets one
                                                    // PickContact per tenant vCard, built from its user
                                                    // id and work cell. The picker therefore starts out
                                                    // knowing the current members.
                                                    for(Vcard vcard:GzbIMClient.getInstance().contactModule().getVcardsByTid(mTenementId)){
                                                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(vcard.getUserId(), vcard.getWorkCell(), false));
                                                    }
                                                    // The tenant id is passed as both the last two
                                                    // arguments.
                                                    Intent intent = PickMemberUtils.openPickMemberAddOrgMember(OrgContactActivity.this,
                                                            getResources().getString(R.string.sub_add_member), mTenementId, mTenementId);
                                                    startActivityForResult(intent, REQUEST_ADD_MEMBER);
                                                }
                                            });
                                }
                                // 解散团队
                                if(enabled&&supperAdmin.equals(mJid)) {
                                    // The destroy item requires both the control flag and super
                                    // admin status.
                                    subMenu.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_creatteam_n), getResources().getString(R.string.sub_destroy_team),
                                            new SubMenuPopupWindow.SubMenuClickListener() {
                                                @Override
                                                public void onClick() {
                                                    // If DCMapsHelper counts more than one entry for
                                                    // this tenant, only an explanatory dialog is shown.
                                                    // For example, a count of 2 gives the dialog, while
                                                    // 1 or 0 opens password verification with type 5.
                                                    if (DCMapsHelper.getCountByTid(mTenementId) > 1) {
                                                        new MaterialDialog.Builder(OrgContactActivity.this).theme(Theme.LIGHT).title(R.string.tip)
                                                                .content(getString(R.string.str_tips_destroy_team_err)).cancelable(true)
                                                                .positiveText(R.string.str_btn_iknow)
                                                                .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                                                                    @Override
                                                                    public void onPositive(MaterialDialog dialog) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .show();
                                                    } else {
                                                        Intent intent = new Intent(OrgContactActivity.this, VerifyPasswordActivity.class);
                                                        intent.putExtra("tid", mTenementId);
                                                        intent.putExtra("type", 5);
                                                        startActivityForResult(intent, REQUEST_DESTROY_TEAM);
                                                    }
                                                }
                                            });
                                }
                                // The refresh item is always added, so every user sees at least
                                // this entry.
                                subMenu.addSubMenuItem(getResources().getDrawable(R.drawable.icon_contact_update), getResources().getString(R.string.sub_orgupdate),
                                        new SubMenuPopupWindow.SubMenuClickListener() {
                                            @Override
                                            public void onClick() {
                                                // This progress dialog stays up until
                                                // onUpdateOrgTaskNotifyEvent dismisses it.
                                                mProgressDialog = GzbDialogUtils.showProgressDialog(OrgContactActivity.this,
                                                        getString(R.string.checking_update), getString(R.string.sending_request));
                                                // Returning true for BACK consumes the key, so the
                                                // user cannot cancel the dialog while the refresh is
                                                // pending. Other keys return false and are handled
                                                // normally.
                                                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                    @Override
                                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                });
                                                // The refresh result comes back as a
                                                // TenementSyncEvent.
                                                mOrgContactPresenter.refreshOrg(mTenementId);
                                            }
                                        });
                                // The x offset puts the popup's right edge 10dp from the screen's
                                // right edge. For example, a 1080px screen, a 400px popup and 10dp
                                // = 30px at density 3 give an offset of 650.
                                int mScreenWidth = subMenu.getWidth();
                                DisplayMetrics metric = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metric);
                                subMenu.showAsDropDown(mToolBar, metric.widthPixels - mScreenWidth - DensityUtils.dp2px(OrgContactActivity.this, 10), 0);
                            }
                        });
                    }
                });
            }
        });
    }

    protected void initViews() {
        mSlidingPaneLayout = getViewById(R.id.slidingpanel_layout);
        mDepartFrameLayout = getViewById(R.id.department_fragment);
        mSearchFrameLayout = getViewById(R.id.search_fragment);
        mOrgContactFrameLayout = getViewById(R.id.orgcontact_fragment);
        // The department pane is the screen width minus 70dp, leaving a strip of the contact list
        // visible beside it. For example, 1080px at density 3 gives 1080 − 210 = 870px.
        ViewGroup.LayoutParams lp = mDepartFrameLayout.getLayoutParams();
        lp.width = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(this, 70);
        mDepartFrameLayout.setLayoutParams(lp);
        // A fade colour of 0 is fully transparent, so the content beside the open pane is not
        // dimmed.
        mSlidingPaneLayout.setSliderFadeColor(0);
        initFragments();

        final GzbClearEditText editQuery = getViewById(R.id.search_edit);

        // On every edit the whole current text, including an empty string after clearing, goes to
        // searchOrg for this tenant.
        editQuery.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (mOrgContactPresenter != null) {
                    mOrgContactPresenter.searchOrg(mTenementId, String.valueOf(s));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Touches act only while the field is empty, and only on ACTION_UP. They toggle the
        // overlay, and hiding it also drops focus and the keyboard. Returning false lets the
        // EditText still handle the touch for focus and the cursor.
        editQuery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (TextUtils.isEmpty(editQuery.getText())) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isSearchFragmentVisible()) {
                            hideSearchFragment();
                            editQuery.clearFocus();
                            KeyBoardUtils.hideKeyboard(OrgContactActivity.this, editQuery);
                        } else {
                            showSearchFragment();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * 更新Org部门
     */
    private void orgUpdate() {
        // The department fragment's orgUpdate runs on the background thread. Only the toolbar
        // title update is handed to runOnWeakMainThread.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                if(mDepartFragment!=null){
                    mDepartFragment.orgUpdate();
                }
                if (mToolBar != null) {
                    final String tenementName = GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(mTenementId);

                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mToolBar.setTitle(tenementName);
                        }
                    });
                }
            }
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Destroy and exit results with RESULT_OK close this screen, and an OK from the picker starts
     * an invite. Any other request code or result code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DESTROY_TEAM:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_EXIT_TEAM:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_ADD_MEMBER:
                if (resultCode == RESULT_OK) {
                    // This dialog uses the same BACK-blocking listener as the refresh dialog.
                    mProgressDialog = GzbDialogUtils.showProgressDialog(this, getString(R.string.sending_request));
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return false;
                        }
                    });
                    // inviteUsers uses the pick list filled before the picker opened; the dialog
                    // closes when InviteUsersResult arrives.
                    mOrgContactPresenter.inviteUsers(mTenementId);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregistering happens in onPause while finishing, so sticky events stop reaching this
        // activity and its search fragment as soon as it starts to close; onDestroy covers the
        // remaining cases.
        if(isFinishing()){
            EventBus.getDefault().unregister(this);
            if(mSearchOrgFragment!=null)
                EventBus.getDefault().unregister(mSearchOrgFragment);
            if(mOrgContactPresenter!=null)
                mOrgContactPresenter.stopObserving(this);
            KeyBoardUtils.hideKeyboard(this);
        }
    }


    public void onDestroy() {
        // The isRegistered check skips this cleanup when onPause already did it while finishing,
        // so stopObserving and the unregister calls run once.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
            if(mSearchOrgFragment!=null && EventBus.getDefault().isRegistered(mSearchOrgFragment))
                EventBus.getDefault().unregister(mSearchOrgFragment);
            if(mOrgContactPresenter!=null)
                mOrgContactPresenter.stopObserving(this);
        }
        super.onDestroy();
    }


    private void initFragments() {
        // All three fragments receive the same tenant id and group id.
        mDepartFragment = GzbDepartFragment.newInstance(mTenementId,mGid);
        mOrgContactfragment = GzbOrgContactFragment.newInstance(mTenementId,mGid);
        mSearchOrgFragment = SearchOrgFragment.newInstance(mTenementId,mGid);
        // The search fragment is registered here by the activity and unregistered in onPause or
        // onDestroy, so the activity owns that subscription.
        EventBus.getDefault().register(mSearchOrgFragment);
        // commitAllowingStateLoss does not throw if the state has already been saved, at the cost
        // of the transaction possibly being lost on restore.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.department_fragment, mDepartFragment, "departfragment")
                .add(R.id.orgcontact_fragment, mOrgContactfragment, "orgContactfragment")
                .add(R.id.search_fragment, mSearchOrgFragment, "SearchOrgFragment").commitAllowingStateLoss();

        // The search fragment is added but its container starts GONE, so the overlay stays hidden
        // until search is used.
        hideSearchFragment();
    }

    public void onChangeDepartment() {
        if (mSlidingPaneLayout != null) {
            // Closing the pane brings the contact list for the chosen department back into view.
            mSlidingPaneLayout.closePane();
        }
    }

    private boolean isSearchFragmentVisible() {
        // The null check lets this return false if it is called before initViews has found the
        // container.
        return mSearchFrameLayout != null && mSearchFrameLayout.getVisibility() == View.VISIBLE;
    }

    private void showSearchFragment() {
        mSearchFrameLayout.setVisibility(View.VISIBLE);
    }

    private void hideSearchFragment() {
        mSearchFrameLayout.setVisibility(View.GONE);
    }


    /**
     * Because the subscription is sticky, the last posted event is also delivered when the
     * activity registers. The isFinishing guard skips a refresh on a closing screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUserRemovedEvent(OrgUserRemovedEvent event) {
        // 页面正在关闭时不处理
        if(isFinishing()){
            return;
        }
        orgUpdate();
    }

    /**
     * Org 更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpdateOrgTaskNotifyEvent(OrgContactPresenter.TenementSyncEvent event) {
        // The dialog is dismissed for an event from any tenant, before the tenant id check.
        if(mProgressDialog!=null&&mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        // Status 1 toasts success only when needsRefresh is set, clears the selected department,
        // syncs vCards and refreshes departments. Status 2 only toasts an error when needsRefresh
        // is set. Status 3 syncs and refreshes with no toast and without clearing the department.
        // Other statuses are ignored.
        if (!TextUtils.isEmpty(event.getTenementId()) && event.getTenementId().equals(mTenementId)) {
            switch (event.getStatus()) {
                case 1:
                    if(event.isNeedsRefresh()){
                        Toast.makeText(this,R.string.update_org_success,Toast.LENGTH_SHORT).show();
                    }
                    if(mOrgContactfragment!=null){
                        mOrgContactfragment.clearDepartmentId();
                    }
                    mOrgContactPresenter.syncVCards(mTenementId);
                    orgUpdate();
                    break;
                case 2:
                    if(event.isNeedsRefresh()){
                        Toast.makeText(this,R.string.check_update_error,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    // 通讯录同步
                    mOrgContactPresenter.syncVCards(mTenementId);
                    // 同步org
                    orgUpdate();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Org 筛选
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(OrgContactPresenter.OrgSearchTextEvent event) {
        // Empty text hides the overlay and the keyboard, and any other text shows the overlay.
        if(TextUtils.isEmpty(event.text)){
            hideSearchFragment();
            KeyBoardUtils.hideKeyboard(this);
        }else{
            showSearchFragment();
        }
    }


    /**
     * 邀请成员结束
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAddOrgMemberFinishedEvent(OrgContactPresenter.InviteUsersResult event) {
        // The invite progress dialog is closed, and a non-empty description is shown as a long
        // toast.
        if(mProgressDialog!=null&&mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        if(!TextUtils.isEmpty(event.getDescription())){
            ToastUtils.showToastText(this,event.getDescription(), Toast.LENGTH_LONG);
        }
    }

    /**
     * 通讯录更新完成，刷新部门
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMainVcardUpdatedFinishEvent(OrgContactPresenter.GroupUpdateEvent event) {
        // The department fragment reloads the group named by the event. mDepartFragment is set in
        // initFragments before this activity registers with EventBus.
        mDepartFragment.refresh(event.getGroupId());
    }
}
